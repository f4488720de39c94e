/*
 * Acts as the registry of per-instance in-app parts. Each getter asks its InstanceCache for the
 * part under the instance id and passes a builder for when the part is created. Several getters
 * are aliases that forward to the same cache. The controller and the one-argument
 * getRepositoryForInstance build from the module-level context, which must be set before either of
 * them creates a part. Otherwise the lateinit read throws. clearInstance removes the id from every
 * cache.
 */
package inapp

import android.content.Context
import cache.InstanceCache
import inapp.cache.CampaignRepository
import inapp.cache.InAppCache
import model.SdkInstance

/**
 * The in-app module's per-instance parts: controller, repository, cache, loggers, meta sync and
 * test in-app manager, each created once per instance on first use.
 */
internal object InAppModule {

    /**
     * The application context, kept when the module is set up for an instance.
     */
    @Volatile
    lateinit var context: Context

    /**
     * There is one cache per part type, all keyed by the same instance id, so a whole instance can
     * be dropped by removing that id from each cache.
     */
    private val controllers = InstanceCache<InAppController>()
    private val repositories = InstanceCache<CampaignRepository>()
    private val caches = InstanceCache<InAppCache>()
    private val statsLoggers = InstanceCache<CampaignLogger>()
    private val metaSyncManagers = InstanceCache<MetaSyncManager>()
    private val triggerHandlers = InstanceCache<TriggerHandler>()
    private val testInAppManagers = InstanceCache<TestInAppManager>()
    private val viewHandlers = InstanceCache<InAppViewHandler>()

    fun getController(sdkInstance: SdkInstance): InAppController =
        controllers.getOrCreate(sdkInstance.instanceMeta.instanceId) { InAppController(context, sdkInstance) }

    fun getControllerForInstance(sdkInstance: SdkInstance) = getController(sdkInstance)

    fun inAppController(sdkInstance: SdkInstance) = getController(sdkInstance)

    /**
     * The application context is taken so that the repository holds no activity.
     */
    fun campaignRepository(context: Context, sdkInstance: SdkInstance): CampaignRepository =
        repositories.getOrCreate(sdkInstance.instanceMeta.instanceId) { CampaignRepository(context.applicationContext, sdkInstance) }

    fun getRepository(context: Context, sdkInstance: SdkInstance) = campaignRepository(context, sdkInstance)

    fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance) = campaignRepository(context, sdkInstance)

    /**
     * This overload uses the module-level context, so that context must already be set if the
     * repository is not yet created.
     */
    fun getRepositoryForInstance(sdkInstance: SdkInstance) = campaignRepository(context, sdkInstance)

    fun getCache(sdkInstance: SdkInstance): InAppCache =
        caches.getOrCreate(sdkInstance.instanceMeta.instanceId) { InAppCache(sdkInstance) }

    fun getStatsLogger(sdkInstance: SdkInstance): CampaignLogger =
        statsLoggers.getOrCreate(sdkInstance.instanceMeta.instanceId) { CampaignLogger(sdkInstance) }

    fun getDeliveryLogger(sdkInstance: SdkInstance) = getStatsLogger(sdkInstance)

    fun getMetaSyncManager(sdkInstance: SdkInstance): MetaSyncManager =
        metaSyncManagers.getOrCreate(sdkInstance.instanceMeta.instanceId) { MetaSyncManager(sdkInstance) }

    fun getTriggerHandlerForInstance(context: Context, sdkInstance: SdkInstance): TriggerHandler =
        triggerHandlers.getOrCreate(sdkInstance.instanceMeta.instanceId) { TriggerHandler(context.applicationContext, sdkInstance) }

    fun getSyncListener(context: Context, sdkInstance: SdkInstance) = getTriggerHandlerForInstance(context, sdkInstance)

    fun getCacheForInstance(sdkInstance: SdkInstance) = getCache(sdkInstance)

    /**
     * The view layer of the instance: it shows its in-apps and keeps their pending auto-dismisses.
     */
    fun getViewHandler(sdkInstance: SdkInstance): InAppViewHandler =
        viewHandlers.getOrCreate(sdkInstance.instanceMeta.instanceId) { InAppViewHandler(sdkInstance) }

    fun getTestInAppManager(sdkInstance: SdkInstance): TestInAppManager =
        testInAppManagers.getOrCreate(sdkInstance.instanceMeta.instanceId) { TestInAppManager(sdkInstance) }

    fun getTestInAppHelper(sdkInstance: SdkInstance) = getTestInAppManager(sdkInstance)

    /**
     * Drops every part kept for the instance.
     */
    fun clearInstance(instanceId: String) {
        // All eight caches declared above are listed here. A cache missing from this list would
        // keep its parts after the clear.
        listOf(controllers, repositories, caches, statsLoggers, metaSyncManagers, triggerHandlers, testInAppManagers, viewHandlers)
            .forEach { it.remove(instanceId) }
    }
}

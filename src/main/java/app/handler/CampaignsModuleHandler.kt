/*
 * One handler exists per instance id, kept in an InstanceCache until deInitialise removes it.
 * Every entry point builds a fresh local repository, and clicks pass through ClickMetaMapper on
 * their way into and out of storage. sendClicks is synchronized, so a new-click, foreground and
 * background send on the same handler cannot walk the stored clicks at once. Each click's request
 * is built by ClickTrackingRequestBuilder, made into a POST by RestUtils and run by RestClient.
 */
package app.handler

import android.content.Context
import android.content.pm.PackageInfo
import app.clickmeta.ClickMetaMapper
import app.clickmeta.ClickTrackingRequestBuilder
import app.intent.ActivityIntentData
import app.network.HttpMethod
import app.network.RestClient
import app.network.SuccessResponse
import app.sdk.AppMeta
import app.utils.RestUtils
import app.utils.JsonProvider
import cache.InstanceCache
import campaign.ulink.UniversalLinkClickMeta
import campaign.ulink.UniversalLinkClickMetaData
import campaign.ulink.UniversalLinkClickDebugMetaData
import campaigns.universallink.UniversalLinkLocalRepositoryImpl
import core.storage.StorageFactory
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import model.SdkInstance
import utils.Clock
import utils.getRequestId

/**
 * The campaigns module's work for an instance: a link the app is opened with is stored as a click
 * and sent to the backend's v1/universalLinkClick. Sent clicks are deleted; a click that fails
 * stays stored with its retry count and reason, and is sent again with the next click or when the
 * app comes to the foreground or goes to the background.
 */
internal class CampaignsModuleHandler private constructor(private val sdkInstance: SdkInstance) {
    private val tag = "CAMPAIGNS_CORE_1.6.0_CampaignsModuleHandler"
    private val mapper = ClickMetaMapper()

    private fun repository(context: Context) = UniversalLinkLocalRepositoryImpl(
        context, StorageFactory.getInstanceComponents(context, sdkInstance), sdkInstance
    )

    fun handleActivityIntent(context: Context, intentData: ActivityIntentData) {
        // An intent without a link is ignored.
        val uri = intentData.uri ?: return
        val repository = repository(context)
        // Nothing is stored or sent while universal links are disabled for the instance.
        if (!repository.isUniversalLinkEnabled()) return
        sdkInstance.logger.log { "$tag handleActivityIntent() : storing click $uri" }
        // A new click starts without debug data, so its retry count starts from zero.
        val click = UniversalLinkClickMeta(
            campaignInfo = uri.toString(),
            clickTimestamp = Clock.currentMillis(),
            debugMeta = null,
            metaData = UniversalLinkClickMetaData(getRequestId(sdkInstance))
        )
        repository.addUniversalLinkClick(mapper.toEntity(click))
        // The new click is sent in the same pass as any older unsent ones.
        sendClicks(context)
    }

    fun onAppForeground(context: Context) = sendClicks(context)

    fun clearData(context: Context) = repository(context).clearData()

    fun onAppBackground(context: Context) = sendClicks(context)

    @Synchronized
    private fun sendClicks(context: Context) {
        val repository = repository(context)
        for (entity in repository.getUniversalLinkClicks(100)) {
            val click = mapper.toClickMeta(entity)
            // failure is null on success and otherwise the text of the response or of the thrown
            // error; it alone decides between delete and retry.
            val failure = try {
                val request = ClickTrackingRequestBuilder(sdkInstance).build(
                    repository.getUniversalLinkClickData(),
                    click,
                    AppMeta(appVersion(context)),
                    repository.getSdkIdentifier(),
                    repository.getAppIdentifier()
                )
                val uri = RestUtils.baseUriBuilder(sdkInstance).appendEncodedPath("v1/universalLinkClick").build()
                val response = RestUtils.buildRequest(uri, HttpMethod.POST, sdkInstance, request.headers, mutableMapOf())
                    .addBody(JsonProvider.getRequestJson().encodeToJsonElement(request.payload) as JsonObject)
                    .build()
                    .let { RestClient(it, sdkInstance).execute() }
                // Any response other than SuccessResponse counts as a failure, recorded by its
                // toString().
                if (response is SuccessResponse) null else response.toString()
            } catch (t: Throwable) {
                // Any throwable, including one raised while building the request, is logged and
                // kept as the reason, so the loop goes on to the next click.
                sdkInstance.logger.log(1, t) { "$tag sendClicks() : " }
                t.toString()
            }
            if (failure == null) {
                repository.deleteUniversalLinkClick(entity.id)
            } else {
                // Each failed send raises the retry count by one, e.g. a click stored with
                // retryCount 2 is written back with 3 and the latest reason.
                val retry = UniversalLinkClickDebugMetaData((click.debugMeta?.retryCount ?: 0) + 1, failure)
                repository.updateUniversalLinkClick(mapper.toEntity(click.copy(debugMeta = retry)))
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun appVersion(context: Context): Int {
        // versionCode is deprecated, hence the suppression; its integer is what AppMeta receives.
        val info: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return info.versionCode
    }

    companion object {
        private val handlers = InstanceCache<CampaignsModuleHandler>()

        /**
         * getOrCreate keys by instance id, so repeated calls for one instance return the same
         * handler and thus the same lock on sendClicks.
         */
        fun getInstance(sdkInstance: SdkInstance): CampaignsModuleHandler =
            handlers.getOrCreate(sdkInstance.instanceMeta.instanceId) { CampaignsModuleHandler(sdkInstance) }

        fun deInitialise(instanceId: String) = handlers.remove(instanceId)
    }
}

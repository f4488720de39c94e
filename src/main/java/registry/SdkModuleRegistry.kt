package registry

import android.content.Context
import app.core.common.ClassNotFoundMessage
import app.handler.CampaignsModuleHandler
import app.interceptors.Interceptor
import app.interceptors.addPrimaryInterceptor
import app.interceptors.addSecondaryInterceptor
import app.interceptors.isEnabledForContext
import app.logger.Logger
import cache.InstanceCache
import campaignscore.CampaignsCoreHandler
import model.ModuleInfo
import model.SdkInstance

/**
 * An instance's modules and the interceptor chain of its requests.
 */
class SdkModuleRegistry private constructor(private val sdkInstance: SdkInstance) {

    @Volatile
    var modules: List<ModuleInfo> = emptyList()
        private set

    @Volatile
    var interceptors: List<Interceptor> = emptyList()
        private set

    private var context: Context? = null

    /**
     * Sets up the modules found by their class names, and joins the primary and secondary
     * interceptors to the chain when their feature is enabled for the context.
     */
    fun setup(context: Context) {
        this.context = context.applicationContext
        modules = loadCampaignsCore()?.let { handler ->
            handler.setup(context.applicationContext, sdkInstance)
            handler.getModuleInfo()
        }.orEmpty()
        val isEnabled = isEnabledForContext(context, sdkInstance, true)
        interceptors = addSecondaryInterceptor(sdkInstance, isEnabled, addPrimaryInterceptor(sdkInstance, isEnabled, mutableListOf()))
    }

    /**
     * The modules' user data goes: the campaigns module's clicks and identities.
     */
    fun clearUserData() {
        val context = context ?: return
        if (modules.any { it.name == "campaigns-core" }) {
            CampaignsModuleHandler.getInstance(sdkInstance).clearData(context)
        }
    }

    // Looked up by name, as the module is optional
    private fun loadCampaignsCore(): CampaignsCoreHandler? = try {
        Class.forName("com.moengage.campaigns.core.internal.CampaignsCoreHandlerImpl")
            .getDeclaredConstructor()
            .newInstance() as CampaignsCoreHandler
    } catch (t: Throwable) {
        Logger.logWithData(logLevel = 3, message = ClassNotFoundMessage("com.moengage.campaigns.core.internal.CampaignsCoreHandlerImpl"))
        null
    }

    companion object {
        private val registries = InstanceCache<SdkModuleRegistry>()

        fun getInstance(sdkInstance: SdkInstance): SdkModuleRegistry =
            registries.getOrCreate(sdkInstance.instanceMeta.instanceId) { SdkModuleRegistry(sdkInstance) }
    }
}

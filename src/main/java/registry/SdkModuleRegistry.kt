package registry

import android.content.Context
import app.interceptors.Interceptor
import app.interceptors.addPrimaryInterceptor
import app.interceptors.addSecondaryInterceptor
import app.interceptors.isEnabledForContext
import cache.InstanceCache
import model.ModuleInfo
import model.SdkInstance
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An instance's modules and the interceptor chain of its requests.
 */
class SdkModuleRegistry private constructor(private val sdkInstance: SdkInstance) {

    val modules: MutableList<ModuleInfo> = CopyOnWriteArrayList()

    @Volatile
    var interceptors: List<Interceptor> = emptyList()
        private set

    /**
     * Joins the primary and secondary interceptors to the chain when their feature is enabled for
     * the context.
     */
    fun setup(context: Context) {
        val isEnabled = isEnabledForContext(context, sdkInstance, true)
        interceptors = addSecondaryInterceptor(sdkInstance, isEnabled, addPrimaryInterceptor(sdkInstance, isEnabled, mutableListOf()))
    }

    companion object {
        private val registries = InstanceCache<SdkModuleRegistry>()

        fun getInstance(sdkInstance: SdkInstance): SdkModuleRegistry =
            registries.getOrCreate(sdkInstance.instanceMeta.instanceId) { SdkModuleRegistry(sdkInstance) }
    }
}

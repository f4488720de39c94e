package app.core

import model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

/**
 * Every SDK instance, by app id.
 */
object InstanceRegistry {
    private val instances = ConcurrentHashMap<String, SdkInstance>()

    @Volatile
    private var defaultInstance: SdkInstance? = null

    fun addInstance(sdkInstance: SdkInstance) {
        instances[sdkInstance.instanceMeta.instanceId] = sdkInstance
        if (sdkInstance.instanceMeta.isDefaultInstance) defaultInstance = sdkInstance
    }

    fun getAllInstances(): Map<String, SdkInstance> = instances.toMap()

    fun getInstanceForAppId(appId: String): SdkInstance? = instances[appId]

    fun getDefaultInstance(): SdkInstance? = defaultInstance

    /**
     * The instance for the app id, or the default instance when none is given.
     */
    fun getInstance(appId: String?): SdkInstance? =
        if (appId == null) defaultInstance else getInstanceForAppId(appId)
}

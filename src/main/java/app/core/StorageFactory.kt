package app.core

import cache.InstanceCache
import model.SdkInstance

/**
 * Whether the SDK is enabled for an instance.
 */
data class SdkStatus(val isEnabled: Boolean = true)

/**
 * An instance's core state.
 */
class CoreRepository {
    @Volatile
    var config: SdkStatus = SdkStatus()
}

/**
 * Hands out each instance's repository.
 */
object StorageFactory {
    private val repositories = InstanceCache<CoreRepository>()

    fun storageFor(sdkInstance: SdkInstance): CoreRepository =
        repositories.getOrCreate(sdkInstance.instanceMeta.instanceId) { CoreRepository() }
}

package core

import android.content.Context
import core.storage.StorageFactory
import model.SdkInstance

/**
 * The device's identifiers as an instance keeps them.
 */
internal object DeviceIdProvider {
    fun getIdentifiers(context: Context, sdkInstance: SdkInstance) =
        DeviceIdentifiers(StorageFactory.getDeviceRepository(context, sdkInstance).getDeviceUniqueId())

    fun getDeviceIdentifier(context: Context, sdkInstance: SdkInstance): String =
        StorageFactory.getDeviceRepository(context, sdkInstance).getDeviceUniqueId()

    /**
     * The user's identities and unique id, as the instance's user repository holds them.
     */
    fun getUserIdentities(context: Context, sdkInstance: SdkInstance): Map<String, Any>? =
        StorageFactory.getRepository(context, sdkInstance).getUserIdentifiers()

    fun getUid(context: Context, sdkInstance: SdkInstance): String? = StorageFactory.getRepository(context, sdkInstance).getUserUniqueId()
}

internal class DeviceIdentifiers(private val deviceId: String) {
    fun getDeviceId(): String = deviceId
}

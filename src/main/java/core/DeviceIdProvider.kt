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
}

internal class DeviceIdentifiers(private val deviceId: String) {
    fun getDeviceId(): String = deviceId
}

package device

import android.content.Context
import core.storage.StorageFactory
import model.SdkInstance

/**
 * The user's and the device's identifiers, as the instance's storage holds them.
 */
object DeviceIdProvider {
    fun getUserIdentities(context: Context, sdkInstance: SdkInstance): Map<String, Any>? =
        StorageFactory.getRepository(context, sdkInstance).getUserIdentifiers()

    fun getUid(context: Context, sdkInstance: SdkInstance): String? = StorageFactory.getRepository(context, sdkInstance).getUserUniqueId()

    fun getDeviceIdentifier(context: Context, sdkInstance: SdkInstance): String =
        StorageFactory.getDeviceRepository(context, sdkInstance).getDeviceUniqueId()
}

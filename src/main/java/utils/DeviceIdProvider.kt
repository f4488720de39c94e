package utils

import android.content.Context
import app.core.InstanceRegistry
import core.storage.StorageFactory
import model.SdkInstance

/**
 * The ids an instance's requests carry, from its storage.
 */
object DeviceIdProvider {
    /** The SDK's id of the user, kept once made. */
    fun getSdkIdentifier(context: Context, sdkInstance: SdkInstance): String =
        StorageFactory.getRepository(context, sdkInstance).getAppUuid()

    /** The device's id, kept once made. */
    fun getAppIdentifier(context: Context, sdkInstance: SdkInstance): String =
        core.DeviceIdProvider.getIdentifiers(context, sdkInstance).getDeviceId()

    /** Links are tracked for an instance while the SDK is enabled for it. */
    fun isUniversalLinkEnabled(context: Context, instanceId: String): Boolean =
        InstanceRegistry.getInstanceForAppId(instanceId)?.let { isSdkEnabled(it) } ?: false
}

package utils

import core.storage.StorageFactory
import model.SdkInstance
import java.util.UUID

/**
 * Whether the SDK is enabled for the instance.
 */
fun isSdkEnabled(sdkInstance: SdkInstance): Boolean = StorageFactory.storageFor(sdkInstance).config.isEnabled

/**
 * A new id for a request of the instance.
 */
fun getRequestId(sdkInstance: SdkInstance): String = UUID.randomUUID().toString()

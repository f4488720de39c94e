package utils

import core.storage.StorageFactory
import model.SdkInstance

/**
 * Whether the SDK is enabled for the instance.
 */
fun isSdkEnabled(sdkInstance: SdkInstance): Boolean = StorageFactory.storageFor(sdkInstance).config.isEnabled

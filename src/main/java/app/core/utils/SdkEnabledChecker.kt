package app.core.utils

import core.storage.StorageFactory
import model.SdkInstance

object SdkEnabledChecker {
    fun isSdkEnabled(sdkInstance: SdkInstance): Boolean = StorageFactory.storageFor(sdkInstance).config.isEnabled
}

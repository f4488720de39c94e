package utils

import android.content.Context
import core.storage.StorageFactory
import model.SdkInstance
import repository.PreferenceStorage

/**
 * Hands out an instance's storage as StorageFactory builds it.
 */
internal object StorageProvider {
    fun getCoreStorage(sdkInstance: SdkInstance, context: Context): PreferenceStorage =
        StorageFactory.getInstanceComponents(context, sdkInstance).getPreferenceStorage()
}

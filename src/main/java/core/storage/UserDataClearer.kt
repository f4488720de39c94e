package core.storage

import android.content.Context
import model.SdkInstance

/**
 * Clears what an instance keeps of its user: the tracked events and attributes not yet sent, and
 * the user's ids and identities in its preferences.
 */
internal class UserDataClearer(private val context: Context, private val sdkInstance: SdkInstance) {
    fun clearAll() {
        val dbAdapter = StorageFactory.getInstanceComponents(context, sdkInstance).dbAdapter
        dbAdapter.deleteAll("DATAPOINTS")
        dbAdapter.deleteAll("ATTRIBUTE_CACHE")
        StorageFactory.getRepository(context, sdkInstance).run {
            clearUserConfigurationOnLogout()
            clearPreviousUserIdentifiers()
        }
    }
}

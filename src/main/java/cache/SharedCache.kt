/*
 * Reads and writes app-wide values in the common preferences: the first-open flag, and each
 * instance's storage-encryption and shared-preference states under keys ending in the instance
 * name.
 */
package cache

import android.content.Context
import app.storage.InitialisationState
import core.storage.StorageUtils
import state.SharedPrefState

/**
 * State shared by all instances, kept in the common preferences; storage states are kept per
 * instance name.
 */
class SharedCache {
    private fun preferences(context: Context) = StorageUtils.getCommonPreferences(context)

    /**
     * True until false is stored, so a fresh install counts as a first open.
     */
    fun isFirstOpen(context: Context): Boolean =
        preferences(context).getBoolean("is_first_app_open", true)

    fun setFirstOpen(context: Context, firstOpen: Boolean) {
        // apply writes in the background, while the state setters below use commit, which writes
        // before returning.
        preferences(context).edit().putBoolean("is_first_app_open", firstOpen).apply()
    }

    /**
     * Null when nothing is stored; valueOf throws if the stored name matches no constant.
     */
    fun getStorageEncryptionState(context: Context, instanceName: String): InitialisationState? =
        preferences(context).getString("storage_encryption_state_$instanceName", null)
            ?.let { InitialisationState.valueOf(it) }

    fun getSharedPrefState(context: Context, instanceName: String): SharedPrefState? =
        preferences(context).getString("shared_pref_state_$instanceName", null)?.let { SharedPrefState.valueOf(it) }

    fun storeStorageEncryptionState(context: Context, instanceName: String, state: InitialisationState) {
        preferences(context).edit().putString("storage_encryption_state_$instanceName", state.name).commit()
    }

    fun storeSharedPrefState(context: Context, instanceName: String, state: SharedPrefState) {
        preferences(context).edit().putString("shared_pref_state_$instanceName", state.name).commit()
    }
}

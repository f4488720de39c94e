/*
 * Declares the entry of the encrypted-storage module: an instance's encrypted preferences, which
 * may be null, and the module's info.
 */
package com.moengage.core.internal.storage.encrypted

import android.content.Context
import android.content.SharedPreferences
import model.InstanceMeta
import model.ModuleInfo

/**
 * The encrypted-storage module, loaded by name (EncryptedStorageLoader).
 */
interface EncryptedStorageHandler {
    /**
     * The implementation in this program never returns null.
     */
    fun getEncryptedSharedPreference(context: Context, instanceMeta: InstanceMeta): SharedPreferences?

    fun getModuleInfo(): List<ModuleInfo>
}

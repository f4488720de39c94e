package com.moengage.core.storage.encrypted.internal

import android.content.Context
import android.content.SharedPreferences
import com.moengage.core.internal.storage.encrypted.EncryptedStorageHandler
import core.storage.StorageUtils
import model.InstanceMeta
import model.ModuleInfo

/**
 * The encrypted-storage module: an instance's first-version (ENCRYPTED_V1) encrypted preferences,
 * which the storage set-up moves to the current version.
 */
class EncryptedStorageHandlerImpl : EncryptedStorageHandler {
    override fun getEncryptedSharedPreference(context: Context, instanceMeta: InstanceMeta): SharedPreferences =
        StorageUtils.openPreferences(context, StorageUtils.encryptedPrefName(instanceMeta))

    override fun getModuleInfo() = listOf(ModuleInfo("encrypted-storage", "1", true))
}

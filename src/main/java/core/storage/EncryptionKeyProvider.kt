package core.storage

import android.content.Context
import android.util.Base64
import model.SdkInstance
import java.security.SecureRandom

/**
 * The AES-256 key an instance's stored values are encrypted with: 32 characters, made once and kept
 * in the instance's key preferences (StorageUtils.sdkPrefName).
 */
class EncryptionKeyProvider {

    fun getKey(context: Context, sdkInstance: SdkInstance): String = synchronized(EncryptionKeyProvider::class.java) {
        val preferences = StorageUtils.openPreferences(context, StorageUtils.sdkPrefName(sdkInstance))
        preferences.getString(KEY, null) ?: Base64.encodeToString(
            ByteArray(24).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP
        ).also { preferences.edit().putString(KEY, it).commit() }
    }

    private companion object {
        const val KEY = "storage_encryption_key"
    }
}

/*
 * Wraps shared preferences so that each value is turned to text, encrypted and stored as a string.
 * Reads fetch that string, decrypt it and parse it back to the requested type. When the key is
 * absent, the default is returned.
 */
package preference

import android.content.Context
import android.content.SharedPreferences
import core.storage.StorageUtils
import model.SdkInstance

/**
 * Preferences whose every value is kept as its text encrypted with AES-256-GCM under the instance's
 * key (StorageUtils.encryptData); reads decrypt it.
 */
class EncryptedStorage(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val prefs: SharedPreferences
) : Storage {
    /**
     * Every type is stored through toString, so an Int 5 is kept as the encrypted text "5".
     */
    private fun encrypt(value: Any) = StorageUtils.encryptData(context, sdkInstance, value.toString())

    private fun read(key: String): String? =
        prefs.getString(key, null)?.let { StorageUtils.decryptData(context, sdkInstance, it) }

    override fun putString(key: String, value: String) = prefs.edit().putString(key, encrypt(value)).apply()
    /**
     * Each element of the set is encrypted on its own.
     */
    override fun putStringSet(key: String, value: Set<String>) =
        prefs.edit().putStringSet(key, value.map { encrypt(it) }.toSet()).apply()
    override fun putInt(key: String, value: Int) = prefs.edit().putString(key, encrypt(value)).apply()
    override fun putLong(key: String, value: Long) = prefs.edit().putString(key, encrypt(value)).apply()
    override fun putFloat(key: String, value: Float) = prefs.edit().putString(key, encrypt(value)).apply()
    override fun putBoolean(key: String, value: Boolean) = prefs.edit().putString(key, encrypt(value)).apply()
    override fun getString(key: String, defaultValue: String?): String? = read(key) ?: defaultValue
    /**
     * A stored value that is not a number makes toInt throw rather than return the default.
     */
    override fun getInt(key: String, defaultValue: Int): Int = read(key)?.toInt() ?: defaultValue
    override fun getLong(key: String, defaultValue: Long): Long = read(key)?.toLong() ?: defaultValue
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = read(key)?.toBoolean() ?: defaultValue
    override fun remove(key: String) = prefs.edit().remove(key).apply()
}

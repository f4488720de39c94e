/*
 * Stores each value in shared preferences under its native type, without changing it; every write
 * goes through apply.
 */
package preference

import android.content.SharedPreferences

/**
 * Preferences kept as they are given.
 */
class NonEncryptedStorage(private val prefs: SharedPreferences) : Storage {
    /**
     * apply updates memory at once and disk in the background, so a read right after sees the new
     * value.
     */
    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    override fun putStringSet(key: String, value: Set<String>) = prefs.edit().putStringSet(key, value).apply()
    override fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    override fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    override fun putFloat(key: String, value: Float) = prefs.edit().putFloat(key, value).apply()
    override fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    override fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)
    /**
     * Reading a key that holds a String, as EncryptedStorage writes, throws ClassCastException.
     */
    override fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)
    override fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)
    override fun remove(key: String) = prefs.edit().remove(key).apply()
}

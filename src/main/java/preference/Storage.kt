/*
 * Defines the typed get and put calls an instance's preferences offer, implemented both plainly
 * and encrypted; every getter takes the value to return when the key is missing.
 */
package preference

/**
 * An instance's preferences.
 */
interface Storage {
    fun putString(key: String, value: String)
    fun putStringSet(key: String, value: Set<String>)
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun putFloat(key: String, value: Float)
    fun putBoolean(key: String, value: Boolean)
    fun getString(key: String, defaultValue: String?): String?
    fun getInt(key: String, defaultValue: Int): Int
    fun getLong(key: String, defaultValue: Long): Long
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun remove(key: String)
}

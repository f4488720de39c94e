/*
 * Keeps key/value data in an in-memory mutable map seeded with a copy of the constructor's
 * entries, so later puts leave the caller's map untouched. Typed getters return null or the given
 * default when a key is absent and throw ClassCastException when the stored value has another
 * type, while getValue returns the raw value unchecked. Equality compares the stored entries with
 * any DataMap's getAll().
 */
package app.storage.map

import app.data.DataMap
import kotlinx.serialization.json.JsonObject

//common map based data storage
internal class MapDataStore internal constructor(initialData: Map<String, Any> = mapOf()) :
    DataMap {
    private val data: MutableMap<String, Any> = mutableMapOf()

    init {
        data.putAll(initialData)
    }

    /**
     * Only checks that the value is some Map; its key and value types are not checked, so wrong
     * element types surface later, when they are used.
     */
    override operator fun get(key: String): Map<String, Any>? {
        val value = data[key] ?: return null
        if (value !is Map<*, *>) throw ClassCastException("$key is not of type Map<String, Any>")
        return value as Map<String, Any>
    }

    override fun put(key: String, value: Any) {
        data[key] = value
    }

    override fun getValue(key: String): Any? {
        return data[key]
    }

    override fun getBooleanOrNull(key: String): Boolean? {
        val value = data[key] ?: return null
        if (value !is Boolean) throw ClassCastException("$key is not of type Boolean")
        return value
    }

    override fun getJsonObject(key: String, defaultValue: JsonObject): JsonObject {
        val value = data[key] ?: return defaultValue
        // Unlike the other getters there is no type check first, so a non-JsonObject value fails
        // at the cast itself.
        return value as JsonObject
    }

    override fun equals(other: Any?): Boolean {
        if (other !is DataMap) return false
        return data == other.getAll()
    }

    override fun getString(key: String): String? {
        val value = data[key] ?: return null
        if (value !is String) throw ClassCastException("$key is not of type String")
        return value
    }

    /**
     * Returns the backing map itself, not a copy, so it reflects later puts.
     */
    override fun getAll(): Map<String, Any> {
        return data
    }

    override fun getBoolean(key: String, default: Boolean): Boolean {
        val value = data[key] ?: return default
        if (value !is Boolean) throw ClassCastException("$key is not of type Boolean")
        return value
    }

    override fun getLong(key: String, default: Long): Long {
        val value = data[key] ?: return default
        if (value !is Long) throw ClassCastException("$key is not of type Long")
        return value
    }

    override fun toString(): String {
        return data.toString()
    }
}

package app.data

import app.storage.map.MapDataStore
import kotlinx.serialization.json.JsonObject

/**
 * A string-keyed map of payload values; [MapDataStore] holds it.
 */
interface DataMap {
    operator fun get(key: String): Map<String, Any>?
    fun put(key: String, value: Any)
    fun getValue(key: String): Any?
    fun getBooleanOrNull(key: String): Boolean?
    fun getJsonObject(key: String, defaultValue: JsonObject): JsonObject
    fun getString(key: String): String?
    fun getAll(): Map<String, Any>
    fun getBoolean(key: String, default: Boolean): Boolean
    fun getLong(key: String, default: Long): Long

    /** The value under the key, of any type. */
    fun getObject(key: String): Any? = getValue(key)
}

fun buildDataMap(block: DataMap.() -> Unit): DataMap = MapDataStore().apply(block)

fun emptyDataMap(): DataMap = MapDataStore()

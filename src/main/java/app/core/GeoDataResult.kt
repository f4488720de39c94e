package app.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds a JSON object, such as a request's query parameters, one entry at a time.
 */
class GeoDataResult {
    private val content = LinkedHashMap<String, JsonElement>()

    fun putString(key: String, value: String) = apply { content[key] = JsonPrimitive(value) }

    fun putJsonArray(key: String, value: JsonArray) = apply { content[key] = value }

    fun putJsonObject(key: String, value: JsonObject) = apply { content[key] = value }

    fun build() = JsonObject(content.toMap())
}

fun defaultJsonArray() = JsonArray(emptyList())

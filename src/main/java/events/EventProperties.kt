/*
 * Collects event attributes in insertion order and turns them into one JSON object.
 */
package events

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The attributes of an event to track, and whether the event is non-interactive.
 */
class EventProperties {
    private val attributes = LinkedHashMap<String, JsonElement>()

    var isNonInteractive: Boolean = false
        private set

    fun addAttribute(attributeName: String, attributeValue: Any?): EventProperties = apply {
        // Booleans and numbers keep their JSON type, other values are stored as their string, and
        // null becomes JSON null. Re-adding a name replaces its value but keeps its first
        // position.
        attributes[attributeName] = when (attributeValue) {
            is Boolean -> JsonPrimitive(attributeValue)
            is Number -> JsonPrimitive(attributeValue)
            else -> JsonPrimitive(attributeValue?.toString())
        }
    }

    fun setNonInteractive(): EventProperties = apply { isNonInteractive = true }

    fun toJson() = JsonObject(attributes)
}

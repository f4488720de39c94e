package model

import kotlinx.serialization.json.JsonObject

/**
 * An event that was tracked.
 */
data class Event(val name: String, val attributes: JsonObject, val datapoint: String, val time: Long)

package app.inapp.stats

import kotlinx.serialization.json.JsonObject

/**
 * A batch of delivery stats as uploaded: its time, request id and stats.
 */
class StatData(val timestamp: Long, val requestId: String, val payload: JsonObject)

package app.geofence.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

class FetchGeofenceRequest(val headers: Map<String, String>, val body: JsonObject)

class GeofenceHitRequest(
    val headers: Map<String, String>,
    val body: JsonObject,
    val campaignAttributes: JsonObject?
)

/**
 * One fence of the backend's answer; status 4 with error code -1 marks a fence that is dropped.
 */
@Serializable
data class GeofenceFence(val geoId: String, val status: Int = 0, val errorCode: Int = 0)

data class GeofenceFencesResponse(val fences: List<GeofenceFence>)

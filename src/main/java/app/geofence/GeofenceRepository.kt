/*
 * Declares the two geofence calls, a hit report and a fence fetch, each answering with a Result.
 */
package app.geofence

import app.geofence.model.FetchGeofenceRequest
import app.geofence.model.GeofenceFencesResponse
import app.geofence.model.GeofenceHitRequest
import app.model.Result

interface GeofenceRepository {
    fun sendGeofenceHit(request: GeofenceHitRequest): Result<Boolean>

    fun fetchGeofences(request: FetchGeofenceRequest): Result<GeofenceFencesResponse>
}

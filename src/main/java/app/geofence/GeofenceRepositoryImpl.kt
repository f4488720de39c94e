/*
 * Implements GeofenceRepository by passing each request to GeofenceApiManager and turning the raw
 * ApiResponse into a typed Result through one GeofenceResponseParser built for the same SDK
 * instance. Network and parsing errors come back as FailureResult rather than exceptions.
 */
package app.geofence

import app.geofence.model.FetchGeofenceRequest
import app.geofence.model.GeofenceFencesResponse
import app.geofence.model.GeofenceHitRequest
import app.model.Result
import model.SdkInstance

class GeofenceRepositoryImpl(
    private val sdkInstance: SdkInstance,
    private val apiManager: GeofenceApiManager,
) : GeofenceRepository {

    private val responseParser = GeofenceResponseParser(sdkInstance)

    override fun sendGeofenceHit(request: GeofenceHitRequest): Result<Boolean> {
        return responseParser.parseHitResponse(apiManager.sendGeofenceHit(request))
    }

    override fun fetchGeofences(request: FetchGeofenceRequest): Result<GeofenceFencesResponse> {
        return responseParser.parseFetchResponse(apiManager.fetchGeofences(request))
    }
}

/*
 * Sends the two geofence network calls, fetching fences and reporting a fence hit, as POST
 * requests with JSON bodies. Both methods follow the same chain. It starts from the instance's
 * base URI plus an endpoint path. It builds a request with the caller's headers and the shared
 * interceptor map, encodes the body to a JsonObject, then executes it with a RestClient. Any throw
 * along that chain is logged and turned into an ErrorResponse, so callers receive an ApiResponse
 * instead of an exception, which GeofenceResponseParser then reads.
 */
package app.geofence

import app.geofence.model.FetchGeofenceRequest
import app.geofence.model.GeofenceHitRequest
import model.SdkInstance
import app.network.ApiResponse
import app.network.ErrorResponse
import app.network.HttpMethod
import app.network.RestClient
import app.utils.RestUtils
import app.utils.JsonProvider
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

class GeofenceApiManager(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: MutableMap<ApiRequestType, InterceptorHandler>,
) {
    private val tag = "Geofence_5.4.0_ApiManager"

    fun fetchGeofences(request: FetchGeofenceRequest): ApiResponse {
        return try {
            return RestUtils
                .baseUriBuilder(sdkInstance)
                .appendEncodedPath("v1/geoFences")
                .build()
                .let {
                    RestUtils.buildRequest(
                        it,
                        HttpMethod.POST,
                        sdkInstance,
                        request.headers,
                        interceptorRequestHandlers
                    )
                }
                .addBody(JsonProvider.getRequestJson().encodeToJsonElement(request.body) as JsonObject)
                .build()
                .let { RestClient(it, sdkInstance).execute() }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag fetchGeofence() : " }
            return ErrorResponse(-100, "")
        }
    }

    /**
     * Uses the same chain as fetchGeofences against the hit endpoint, and also adds the request's
     * campaign attributes before the request is built.
     */
    fun sendGeofenceHit(request: GeofenceHitRequest): ApiResponse {
        return try {
            return RestUtils
                .baseUriBuilder(sdkInstance)
                .appendEncodedPath("v1/geoFenceHit")
                .build()
                .let {
                    RestUtils.buildRequest(
                        it, HttpMethod.POST, sdkInstance,
                        request.headers, interceptorRequestHandlers
                    )
                }
                .addBody(JsonProvider.getRequestJson().encodeToJsonElement(request.body) as JsonObject)
                .addCampaignAttributes(request.campaignAttributes)
                .build()
                .let { RestClient(it, sdkInstance).execute() }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag geofenceHit() : " }
            return ErrorResponse(-100, "")
        }
    }
}

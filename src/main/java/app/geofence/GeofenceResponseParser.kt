/*
 * Turns the ApiResponse values produced by GeofenceApiManager into Result objects. Both parse
 * methods first require a SuccessResponse whose body has a top-level "result" equal to "OK"; an
 * ErrorResponse becomes a bare FailureResult. The fetch path then decodes the "fencesInfo" array
 * into GeofenceFence values, while the hit path only reports success. Exceptions are caught in the
 * calling method, logged and returned as a FailureResult without a message, and that includes
 * those isSuccessResponse throws on purpose.
 */
package app.geofence

import app.geofence.model.GeofenceFence
import app.geofence.model.GeofenceFencesResponse
import app.model.FailureResult
import app.model.Result
import model.SdkInstance
import app.model.SuccessResult
import app.network.ApiResponse
import app.network.ErrorResponse
import app.network.SuccessResponse
import app.utils.JsonProvider
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GeofenceResponseParser(private val sdkInstance: SdkInstance) {

    private val tag = "Geofence_5.4.0_ResponseParser"

    fun parseFetchResponse(response: ApiResponse): Result<GeofenceFencesResponse> {
        return try {
            when (response) {
                is SuccessResponse -> {
                    if (!isSuccessResponse(response.body)) {
                        FailureResult("Invalid API response")
                    } else {
                        val json = JsonProvider.getResponseJson().decodeFromString<JsonObject>(response.body)

                        // If fencesInfo is present but not an array, including JSON null,
                        // jsonArray throws and the whole fetch ends in FailureResult.
                        val fencesInfo = json["fencesInfo"]?.jsonArray

                        // If missing → return empty success
                        if (fencesInfo == null) {
                            return SuccessResult(GeofenceFencesResponse(emptyList()))
                        }

                        // Parse each fence; a fence that fails to decode is skipped
                        val parsed = fencesInfo.mapNotNull { jsonElement ->
                            val fenceObj = jsonElement as? JsonObject
                                ?: throw IllegalArgumentException("Structural JSON error: fence item is not an object")

                            // A non-object item throws outside this try and fails the whole fetch,
                            // but a decoding error here only drops this one fence.
                            try {
                                val fence = JsonProvider.getResponseJson()
                                    .decodeFromJsonElement(GeofenceFence.serializer(), fenceObj)

                                // Fences with status 4 and error code -1 are dropped
                                if (fence.status == 4 &&
                                    fence.errorCode == -1
                                ) {
                                    // Both conditions must hold, so a fence with status 4 and any
                                    // other errorCode is kept.
                                    return@mapNotNull null // skip
                                }

                                fence

                            } catch (e: Throwable) {
                                sdkInstance.logger.log(1, e) {
                                    "$tag Failed to parse fence item"
                                }
                                null
                            }
                        }

                        // Example: three items where one fails to decode and one has status 4 with
                        // errorCode -1 yield a list with a single fence.
                        SuccessResult(GeofenceFencesResponse(parsed))
                    }
                }

                is ErrorResponse -> FailureResult()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag parseFetchResponse() : " }
            FailureResult()
        }
    }

    fun parseHitResponse(response: ApiResponse): Result<Boolean> {
        return try {
            when (response) {
                is SuccessResponse -> {
                    if (!isSuccessResponse(response.body)) {
                        FailureResult("Invalid API response")
                    } else {
                        SuccessResult(true)
                    }
                }

                is ErrorResponse -> FailureResult()
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag parseHitResponse() : " }
            FailureResult()
        }
    }

    /**
     * Throws rather than returning false when the body is not a JSON object, or when "result" is
     * missing, null or not a primitive; callers rely on their own catch to map that to
     * FailureResult. Example: {"result":"OK"} gives true, {"result":"FAILED"} gives false, and {}
     * throws.
     */
    fun isSuccessResponse(responseBody: String?): Boolean {
        if (responseBody.isNullOrBlank()) {
            return false
        }
        val responseJson = Json.parseToJsonElement(responseBody).jsonObject
        if (!responseJson.containsKey("result")) {
            throw IllegalArgumentException("Key 'result' is missing in JsonObject.")
        }
        val result = responseJson["result"]
        if (result == null || result is JsonNull) {
            throw NullPointerException("null cannot be cast to non-null type kotlin.String")
        }
        return result.jsonPrimitive.content == "OK"
    }
}

package app.network

import android.net.Uri
import app.geofence.ApiRequestType
import app.geofence.InterceptorHandler
import app.interceptors.Interceptor
import kotlinx.serialization.json.JsonObject

/**
 * A request to the SDK's backend; [interceptors] is its chain, run by [RestClient] before sending.
 */
data class Request(
    val uri: Uri,
    val method: HttpMethod,
    val headers: Map<String, String>,
    val body: JsonObject?,
    val interceptorRequestHandlers: Map<ApiRequestType, InterceptorHandler>,
    val interceptors: List<Interceptor>
)

class RequestBuilder(
    private val uri: Uri,
    private val method: HttpMethod,
    private val headers: Map<String, String>,
    private val interceptorRequestHandlers: Map<ApiRequestType, InterceptorHandler>,
    private val interceptors: List<Interceptor>
) {
    private var body: JsonObject? = null

    fun addBody(body: JsonObject): RequestBuilder = apply { this.body = body }

    /**
     * The attributes go into the body under "campaign_attributes"; null adds nothing.
     */
    fun addCampaignAttributes(attributes: JsonObject?): RequestBuilder = apply {
        if (attributes != null) body = JsonObject((body ?: JsonObject(emptyMap())) + ("campaign_attributes" to attributes))
    }

    fun build() = Request(uri, method, headers, body, interceptorRequestHandlers, interceptors)
}

package app.utils

import android.net.Uri
import app.geofence.ApiRequestType
import app.geofence.InterceptorHandler
import app.network.HttpMethod
import app.network.RequestBuilder
import model.SdkInstance
import registry.SdkModuleRegistry

/**
 * Builds the parts of the SDK's requests: the base address and the request.
 */
object RestUtils {

    /**
     * The instance's base address, DomainConfig's custom base domain.
     */
    fun baseUriBuilder(sdkInstance: SdkInstance): Uri.Builder =
        Uri.parse(sdkInstance.initConfig.domain.customBaseDomain).buildUpon()

    /**
     * Every request names its app in the "App-Id" header and runs the instance's interceptor chain.
     */
    fun buildRequest(
        uri: Uri,
        method: HttpMethod,
        sdkInstance: SdkInstance,
        headers: Map<String, String>,
        interceptorRequestHandlers: Map<ApiRequestType, InterceptorHandler>
    ) = RequestBuilder(
        uri,
        method,
        headers + ("App-Id" to sdkInstance.initConfig.appId),
        interceptorRequestHandlers,
        SdkModuleRegistry.getInstance(sdkInstance).interceptors
    )
}

package network

import app.geofence.ApiRequestType
import app.interceptors.Interceptor
import app.network.Request
import registry.SdkModuleRegistry

/**
 * Runs the caller's SECONDARY handler, after the primary step.
 */
class SecondaryInterceptor(private val registry: SdkModuleRegistry) : Interceptor {
    override fun intercept(request: Request): Request =
        request.interceptorRequestHandlers[ApiRequestType.SECONDARY]?.handle(request) ?: request
}

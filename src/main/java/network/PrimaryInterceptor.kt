package network

import app.geofence.ApiRequestType
import app.interceptors.Interceptor
import app.network.Request
import registry.SdkModuleRegistry

/**
 * Names the instance's modules, name:version, in the "Sdk-Modules" header, then runs the caller's
 * PRIMARY handler.
 */
class PrimaryInterceptor(private val registry: SdkModuleRegistry) : Interceptor {
    override fun intercept(request: Request): Request {
        val modules = registry.modules.joinToString(",") { "${it.name}:${it.version}" }
        val named = request.copy(headers = request.headers + ("Sdk-Modules" to modules))
        return request.interceptorRequestHandlers[ApiRequestType.PRIMARY]?.handle(named) ?: named
    }
}

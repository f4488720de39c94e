package app.geofence

import app.network.Request

/**
 * The interceptor step a caller's [InterceptorHandler] runs in.
 */
enum class ApiRequestType {
    PRIMARY,
    SECONDARY
}

/**
 * A caller's change to its requests, run by the interceptor of its [ApiRequestType].
 */
fun interface InterceptorHandler {
    fun handle(request: Request): Request
}

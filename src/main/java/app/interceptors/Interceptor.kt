package app.interceptors

import app.network.Request

/**
 * One step of a request's chain: it may change the request before it is sent.
 */
interface Interceptor {
    fun intercept(request: Request): Request
}

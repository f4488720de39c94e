/*
 * Each call folds the request through its interceptors in list order, each one receiving the
 * previous one's output. It then opens a single connection, writes the JSON body if there is one,
 * and reads the whole answer body. The connection is disconnected in every case, failures
 * included.
 */
package app.network

import model.SdkInstance
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends a request over HttpURLConnection after its interceptor chain has run. A 2xx status gives
 * [SuccessResponse], any other status [ErrorResponse]; a transport failure throws to the caller.
 */
class RestClient(private val request: Request, private val sdkInstance: SdkInstance) {

    fun execute(): ApiResponse {
        val request = request.interceptors.fold(request) { request, interceptor -> interceptor.intercept(request) }
        sdkInstance.logger.log { "Core_RestClient execute() : ${request.method} ${request.uri}" }
        val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method.name
            // Connecting and reading each give up after 10 seconds, and the timeout reaches the
            // caller as an exception.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            request.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            request.body?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val isSuccess = code in 200..299
            // A non-2xx answer's body comes from the error stream, which may be null; a missing
            // stream reads as an empty body.
            val body = (if (isSuccess) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            sdkInstance.logger.log { "Core_RestClient execute() : ${request.uri} answered $code" }
            return if (isSuccess) SuccessResponse(body) else ErrorResponse(code, body)
        } finally {
            connection.disconnect()
        }
    }
}

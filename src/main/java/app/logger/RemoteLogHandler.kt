/*
 * Buffers each log line as a JSON object in a synchronized list and posts all buffered lines in
 * one body under "logs". log may be called from any thread; flush is serialized by @Synchronized
 * and copies the list first, so the network call runs without holding the list's lock and log is
 * never blocked by it.
 */
package app.logger

import app.model.logging.LogData
import app.network.HttpMethod
import app.network.RestClient
import app.network.SuccessResponse
import app.utils.RestUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import model.SdkInstance
import java.util.Collections

/**
 * Keeps an instance's remote log lines and sends them to the backend's v1/sdkLogs on [flush]; lines
 * the backend accepts are dropped, the others kept for the next flush.
 */
class RemoteLogHandler(private val sdkInstance: SdkInstance) {
    private val pending: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    fun log(level: Int, message: String, logData: List<LogData>, throwable: Throwable?) {
        pending.add(
            JsonObject(
                mapOf(
                    "level" to JsonPrimitive(level),
                    "message" to JsonPrimitive(message),
                    "data" to JsonObject(logData.associate { it.key to JsonPrimitive(it.value.toString()) }),
                    "stackTrace" to JsonPrimitive(LogUtils.stackTraceToString(throwable))
                )
            )
        )
    }

    @Synchronized
    fun flush() {
        val lines = synchronized(pending) { pending.toList() }
        if (lines.isEmpty()) return
        try {
            val uri = RestUtils.baseUriBuilder(sdkInstance).appendEncodedPath("v1/sdkLogs").build()
            val request = RestUtils.buildRequest(uri, HttpMethod.POST, sdkInstance, emptyMap(), emptyMap())
                .addBody(JsonObject(mapOf("logs" to JsonArray(lines))))
                .build()
            if (RestClient(request, sdkInstance).execute() is SuccessResponse) {
                // Removes exactly as many lines from the head as were sent, so lines that log
                // added during the request sit after them and stay. Example: 3 lines sent and 2
                // added meanwhile leaves those 2.
                synchronized(pending) { repeat(lines.size) { pending.removeAt(0) } }
            }
        } catch (t: Throwable) {
            // A thrown failure, including a transport error from RestClient, removes nothing, so
            // every line waits for the next flush.
            sdkInstance.logger.log(1, t) { "Core_RemoteLogHandler flush() : " }
        }
    }
}

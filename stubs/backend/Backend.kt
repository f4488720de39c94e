/*
 * Stand-in for the SDK's backend, which is not on these machines: a small HTTP server on the JDK's
 * own com.sun.net.httpserver, on a free port of this machine. It keeps each request it receives
 * (path, headers, body) and answers each path from the data it holds: one handler per path, added
 * with Backend.handle(path) { request -> Answer(...) }.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

object Backend {

    /** A request: its path, its headers (looked up in any case) and its JSON body. */
    class Received(val path: String, val headers: Map<String, String>, val body: JsonObject) {
        override fun toString() = "$path\n  headers: $headers\n  body: $body"
    }

    class Answer(val code: Int, val body: JsonObject)

    /** Every request received, in order. */
    val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())

    /** The geofences a run gives, by app id: objects with at least "geoId". */
    val geofences = ConcurrentHashMap<String, MutableList<JsonObject>>()

    /** Files served as they are, by path: e.g. a push's image. */
    val files = ConcurrentHashMap<String, ByteArray>()

    private val handlers = ConcurrentHashMap<String, (Received) -> Answer>()

    /** The users whose data was received, by the query_params that name them. */
    private val users = ConcurrentHashMap.newKeySet<JsonObject>()
    private var server: HttpServer? = null

    fun ok(vararg entries: Pair<String, Any>) = Answer(200, json("OK", *entries))

    fun error(code: Int, message: String) = Answer(code, json("ERROR", "message" to message))

    private fun json(result: String, vararg entries: Pair<String, Any>) = JsonObject(
        mapOf("result" to JsonPrimitive(result)) + entries.associate { (key, value) ->
            key to (value as? kotlinx.serialization.json.JsonElement ?: JsonPrimitive(value.toString()))
        }
    )

    fun handle(path: String, handler: (Received) -> Answer) {
        handlers[path] = handler
    }

    init {
        reset()
    }

    /**
     * Forgets what was received and given, and answers each path as at the start.
     */
    fun reset() {
        received.clear()
        geofences.clear()
        users.clear()
        // The fences held for the request's app
        handle("v1/geoFences") { request ->
            ok("fencesInfo" to JsonArray(geofences[request.headers["App-Id"]].orEmpty().toList()))
        }
        // A hit is recorded (it stays in received) when it names a fence held for the app
        handle("v1/geoFenceHit") { request ->
            val geoId = request.body["geoId"]?.jsonPrimitive?.content
            if (geofences[request.headers["App-Id"]].orEmpty().any { it["geoId"]?.jsonPrimitive?.content == geoId }) {
                ok()
            } else {
                error(404, "no fence $geoId")
            }
        }
        // A link click is accepted when its header carries the request id its body gives, and it
        // names its link
        handle("v1/universalLinkClick") { request ->
            val requestId = (request.body["meta_data"] as? JsonObject)?.get("request_id")?.jsonPrimitive?.content
            val link = (request.body["tracking_data"] as? JsonObject)?.get("moeq")
            if (requestId != null && requestId == request.headers["MOE-REQUEST-ID"] && link != null) {
                ok("request_id" to requestId)
            } else {
                error(400, "a click needs its request id and link")
            }
        }
        // An instance's events and attributes are accepted, and their user is known from then on
        handle("v1/sdkData") { request ->
            val user = request.body["query_params"] as? JsonObject
            if (user == null) {
                error(400, "data without its user")
            } else {
                users.add(user)
                ok("events" to ((request.body["events"] as? JsonArray)?.size ?: 0))
            }
        }
        // A user is deleted when the backend holds data of that user
        handle("v1/deleteUser") { request ->
            if (users.remove(request.body["query_params"])) ok() else error(404, "no data of this user")
        }
        // The SDK's log lines are accepted and counted; they stay in received
        handle("v1/sdkLogs") { request -> ok("accepted" to ((request.body["logs"] as? JsonArray)?.size ?: 0)) }
        InAppBackend.reset()
    }

    /**
     * Starts the server once, on a free port of this machine, and gives its base address.
     */
    @Synchronized
    fun start(): String {
        val server = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> serve(exchange) }
            start()
        }
        this.server = server
        return "http://localhost:${server.address.port}/"
    }

    private fun serve(exchange: HttpExchange) {
        files[exchange.requestURI.path.trimStart('/')]?.let { file ->
            exchange.sendResponseHeaders(200, file.size.toLong())
            exchange.responseBody.use { it.write(file) }
            return
        }
        val answer = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val request = Received(
                exchange.requestURI.path.trimStart('/'),
                exchange.requestHeaders.entries.associateTo(java.util.TreeMap(String.CASE_INSENSITIVE_ORDER)) { (key, values) ->
                    key to values.joinToString(",")
                },
                if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            )
            received.add(request)
            handlers[request.path]?.invoke(request) ?: error(404, "no such path")
        } catch (t: Throwable) {
            error(400, t.toString())
        }
        val bytes = answer.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Prints what the backend received: path, headers and body of each request. */
    fun printReceived() {
        synchronized(received) { received.forEach { println("backend received $it") } }
    }
}

/*
 * A single scheduler thread runs the debounced sends. waiting holds each instance's scheduled send
 * and held holds its postponed call, both keyed by instance id. Direct and scheduled sends both go
 * through send, which is @Synchronized on this object so only one runs at a time. Each round reads
 * up to BATCH_SIZE rows from DATAPOINTS and from ATTRIBUTE_CACHE, posts them together, and deletes
 * them by the keys it read once the backend accepts.
 */
package app.sync

import android.content.Context
import android.database.Cursor
import app.logger.Logger
import app.network.HttpMethod
import app.network.RestClient
import app.network.SuccessResponse
import app.thread.NamedThreadFactory
import app.thread.ThreadNames
import app.utils.RestUtils
import core.storage.StorageFactory
import core.storage.StorageUtils
import database.DbAdapter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import mapper.AttributeMapper
import model.SdkInstance
import schema.AttributeCacheColumns
import storage.QueryParams
import storage.WhereClause
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Sends what an instance has stored, its tracked events and attributes, to the backend's
 * v1/sdkData in batches; each batch is deleted once the backend accepts it, and sending stops at
 * the first batch it does not. A debounced sync waits [DEBOUNCE_MILLIS], a later one for the same
 * instance taking its place; while the app is in the background (pause) debounced syncs are held,
 * and resume sends them.
 */
object RequestDispatcher {
    /**
     * Rows read per table in each round, so one request carries at most 100 events and 100
     * attributes.
     */
    private const val BATCH_SIZE = 100
    internal const val DEBOUNCE_MILLIS = 2000L

    private val scheduler = Executors.newSingleThreadScheduledExecutor(
        NamedThreadFactory.create(ThreadNames.buildSdkTag("RequestDispatcher"))
    )
    private val waiting = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private val held = ConcurrentHashMap<String, Runnable>()

    @Volatile
    private var isPaused = false

    fun resume(context: Context) {
        Logger.log { "Core_RequestDispatcher resume() : " }
        isPaused = false
        // Replays each held sync with debounce still on, so it is scheduled rather than sent at
        // once. The keys are copied first, and because remove returns null for a key already
        // taken, each runnable runs once.
        held.keys.toList().forEach { held.remove(it)?.run() }
    }

    fun pause(context: Context) {
        Logger.log { "Core_RequestDispatcher pause() : " }
        // Only debounced syncs check this flag; a call with debounce false still sends at once.
        isPaused = true
    }

    /**
     * True when the data was sent now and all of it accepted.
     */
    fun syncData(context: Context, sdkInstance: SdkInstance, type: UserRequestType, debounce: Boolean): Boolean {
        val instanceId = sdkInstance.instanceMeta.instanceId
        when {
            // An undebounced call sends on the caller's thread and blocks on the network and on
            // send's lock.
            !debounce -> return send(context, sdkInstance, type)
            // While paused, only the latest request per instance is kept, replacing any earlier
            // held one.
            isPaused -> held[instanceId] = Runnable { syncData(context, sdkInstance, type, true) }
            else -> {
                // Cancelling without interrupting drops a send that has not started, while one
                // already running finishes. Example: calls at 0 ms and 1500 ms give a single send
                // at 3500 ms.
                waiting.remove(instanceId)?.cancel(false)
                waiting[instanceId] = scheduler.schedule({ send(context, sdkInstance, type) }, DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS)
            }
        }
        // Debounced and held requests return false because nothing has been sent yet.
        return false
    }

    /**
     * True when everything stored has been accepted.
     */
    @Synchronized
    private fun send(context: Context, sdkInstance: SdkInstance, type: UserRequestType): Boolean {
        val tag = "Core_RequestDispatcher send()"
        return try {
            val dbAdapter = StorageFactory.getInstanceComponents(context, sdkInstance).dbAdapter
            val mapper = AttributeMapper(context, sdkInstance)
            var accepted = true
            // Each accepted round deletes its rows, so the next round reads the following batch.
            while (accepted) {
                val events = dbAdapter.rows("DATAPOINTS", arrayOf("_id", "details")) {
                    Json.parseToJsonElement(StorageUtils.decryptIfEnabled(context, sdkInstance, it.getString(1)))
                }
                val attributes = dbAdapter.rows("ATTRIBUTE_CACHE", AttributeCacheColumns.columns()) { cursor ->
                    val attribute = mapper.toAttribute(cursor)
                    JsonObject(mapOf(
                        "name" to JsonPrimitive(attribute.name), "value" to JsonPrimitive(attribute.value),
                        "time" to JsonPrimitive(attribute.time), "datatype" to JsonPrimitive(attribute.dataType),
                        "level" to JsonPrimitive(attribute.level.name)
                    ))
                }
                // Empty tables end the loop with accepted still true, so a sync with nothing
                // stored returns true.
                if (events.isEmpty() && attributes.isEmpty()) break
                sdkInstance.logger.log { "$tag : $type, ${events.size} events, ${attributes.size} attributes" }
                val uri = RestUtils.baseUriBuilder(sdkInstance).appendEncodedPath("v1/sdkData").build()
                val body = JsonObject(mapOf(
                    "trigger" to JsonPrimitive(type.name),
                    "query_params" to util.BaseRequestHelper.buildQueryParams(context, sdkInstance).build(),
                    "events" to JsonArray(events.values.toList()),
                    "attributes" to JsonArray(attributes.values.toList())
                ))
                val request = RestUtils.buildRequest(uri, HttpMethod.POST, sdkInstance, emptyMap(), emptyMap()).addBody(body).build()
                // A non-2xx answer ends the loop and leaves this batch stored for a later sync.
                accepted = RestClient(request, sdkInstance).execute() is SuccessResponse
                if (accepted) {
                    dbAdapter.deleteRows("DATAPOINTS", events.keys)
                    dbAdapter.deleteRows("ATTRIBUTE_CACHE", attributes.keys)
                }
            }
            accepted
        } catch (t: Throwable) {
            // A failure while reading, parsing or sending returns false, and rows not yet deleted
            // stay stored.
            sdkInstance.logger.log(1, t) { "$tag : " }
            false
        }
    }

    /** The first rows of a table by id, each read by [read]. */
    private fun DbAdapter.rows(table: String, columns: Array<String>, read: (Cursor) -> JsonElement): Map<String, JsonElement> =
        query(table, QueryParams(columns, null, "_id ASC", BATCH_SIZE))?.use { cursor ->
            buildMap { while (cursor.moveToNext()) put(cursor.getString(0), read(cursor)) }
        }.orEmpty()

    private fun DbAdapter.deleteRows(table: String, ids: Collection<String>) {
        // Builds one placeholder per id and binds the ids as arguments; an empty collection issues
        // no delete.
        if (ids.isNotEmpty()) delete(table, WhereClause("_id IN (${ids.joinToString(",") { "?" }})", ids.toTypedArray()))
    }
}

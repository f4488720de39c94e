/*
 * Keeps an instance's in-app campaigns, delivery stats and sync values in local storage, and
 * exchanges them with the backend over POST requests. A meta sync must run in order: fetchMeta
 * posts the device and user details and keeps the parsed answer in fetchedMeta, processFetchedMeta
 * writes that answer to the campaigns table and the key/value store, and updateMetaSyncAttributes
 * stamps the sync time and drops the kept answer. The read methods stack filters on
 * getAllCampaigns, so each one reads the whole table again. Every request goes through send, which
 * turns a thrown failure into an error answer.
 */
package inapp.cache

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.core.model.DeviceType
import app.identity.UserIdentifiers
import app.inapp.config.InAppConfig
import app.inapp.model.CampaignDetailRequest
import app.inapp.model.CampaignError
import app.inapp.model.InAppMetaResponse
import app.inapp.model.ScreenCampaignsRequest
import app.network.ApiResponse
import app.network.ErrorResponse
import app.network.HttpMethod
import app.network.RestClient
import app.network.SuccessResponse
import app.testinapp.InAppStore
import app.utils.RestUtils
import campaign.Campaign
import campaign.CampaignContext
import campaign.CampaignMeta
import core.storage.StorageFactory
import entity.CampaignEntity
import entity.CampaignState
import exceptions.NetworkException
import exceptions.SyncApiException
import inapp.CampaignResponseHandler
import inapp.ImageNudgeUtils
import inapp.InAppModule
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import model.CampaignType
import model.CampaignsPayload
import model.FailedCampaign
import model.SdkInstance
import payload.CampaignPayload
import payload.HtmlCampaignPayload
import payload.NativeCampaignPayload
import payload.NudgeCampaignPayload
import payload.StatsUploadRequest
import position.InAppPosition
import storage.QueryParams
import storage.WhereClause
import utils.Clock
import app.utils.JsonProvider
import utils.ThreadUtils

/**
 * An instance's campaigns: kept in its database (INAPP_CAMPAIGNS, with the delivery stats in
 * INAPP_STATS and the sync values in its key/value store) and fetched from the backend.
 */
internal class CampaignRepository(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_10.2.0_CampaignRepository"

    /**
     * Resolved on each access, so every use asks StorageFactory again for the instance's
     * components; db and preferences are resolved the same way.
     */
    private val accessor get() = StorageFactory.getInstanceComponents(context, sdkInstance)

    private val db get() = accessor.getDbAdapter()

    private val preferences get() = accessor.getPreferenceStorage()

    /**
     * A new handler is made on each access, and it is given this repository.
     */
    private val responseHandler get() = CampaignResponseHandler(sdkInstance, this)

    /**
     * The last meta answer, kept between fetchMeta and processFetchedMeta.
     */
    private var fetchedMeta: InAppMetaResponse? = null

    //region local campaigns

    fun getAllCampaigns(): List<CampaignEntity> =
        db.query(CAMPAIGNS, QueryParams(null, null))?.use { cursor -> generateSequence { if (cursor.moveToNext()) toEntity(cursor) else null }.toList() }
            ?: emptyList()

    /**
     * Columns are looked up by name, so a missing column throws from getColumnIndexOrThrow; the
     * three state columns become a CampaignState in the order count, last show time, last update,
     * the same columns updateCampaignState writes.
     */
    private fun toEntity(cursor: Cursor) = CampaignEntity(
        cursor.getString(cursor.getColumnIndexOrThrow("campaign_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("status")),
        CampaignState(
            cursor.getInt(cursor.getColumnIndexOrThrow("shown_count")),
            cursor.getLong(cursor.getColumnIndexOrThrow("last_show_time")),
            cursor.getLong(cursor.getColumnIndexOrThrow("last_update")),
        ),
        cursor.getString(cursor.getColumnIndexOrThrow("meta")),
    )

    /**
     * Only rows whose status is exactly ACTIVE; processFetchedMeta writes that status for every
     * campaign it stores.
     */
    fun getCampaigns(): List<CampaignEntity> = getAllCampaigns().filter { it.status == "ACTIVE" }

    fun getActiveCampaigns(): List<CampaignEntity> {
        val now = Clock.currentTime()
        // Each row's meta is decoded to read its expiry, and the test is >=, so a campaign still
        // counts at the instant it expires: with expiryTime 1000, now 1000 keeps it and now 1001
        // drops it.
        return getCampaigns().filter { CampaignListMapper().toCampaign(it).campaignMeta.expiryTime >= now }
    }

    /**
     * Unexpired active campaigns that were never shown, that is, with shown_count 0.
     */
    fun getPendingCampaigns(): List<CampaignEntity> = getActiveCampaigns().filter { it.state.count == 0 }

    /**
     * Any status, expired or not, counts here as long as shown_count is above 0.
     */
    fun getViewedCampaigns(): List<CampaignEntity> = getAllCampaigns().filter { it.state.count > 0 }

    /**
     * The campaigns shown since the process started.
     */
    fun getSessionCampaigns(): List<CampaignEntity> = getViewedCampaigns().filter { it.state.lastShowTime >= sessionStart }

    /**
     * Only the first matching row is read; the result is null when no row matches or the query
     * gives no cursor.
     */
    fun getCampaign(campaignId: String): CampaignEntity? =
        db.query(CAMPAIGNS, QueryParams(null, WhereClause("campaign_id = ?", arrayOf(campaignId))))
            ?.use { cursor -> if (cursor.moveToFirst()) toEntity(cursor) else null }

    /**
     * Null when no row holds the id; a row with unreadable meta throws from the decode.
     */
    fun getCampaignById(campaignId: String): Campaign? = getCampaign(campaignId)?.let { CampaignListMapper().toCampaign(it) }

    /**
     * Returns the number of rows changed, which is 0 when no row holds the id.
     */
    fun updateCampaignStatus(campaignId: String, state: String): Int =
        db.update(CAMPAIGNS, ContentValues().apply { put("status", state) }, WhereClause("campaign_id = ?", arrayOf(campaignId)))

    /**
     * Writes only the three display-state columns; status and meta stay as they are.
     */
    fun updateCampaignState(state: CampaignState, campaignId: String): Int = db.update(
        CAMPAIGNS,
        ContentValues().apply {
            put("shown_count", state.count)
            put("last_show_time", state.lastShowTime)
            put("last_update", state.lastUpdate)
        },
        WhereClause("campaign_id = ?", arrayOf(campaignId))
    )

    /**
     * The row count that updateCampaignState returns is dropped here.
     */
    fun saveCampaignState(state: CampaignState, campaignId: String) {
        updateCampaignState(state, campaignId)
    }

    /**
     * The cache reads the campaigns' state again from storage.
     */
    fun syncInMemoryCampaignState() = InAppModule.getCache(sdkInstance).updateCache(this)

    /**
     * Only reloads the cache; each write already reached the database when it was made.
     */
    fun commit() = syncInMemoryCampaignState()

    /**
     * Null until processFetchedMeta stores settings, which it does only when the meta answer
     * carries frequency capping settings.
     */
    fun getInAppConfig(): InAppConfig? =
        preferences.get(KEY_FC_SETTINGS)?.let { JsonProvider.json().decodeFromString(InAppConfig.serializer(), it.getValue()) }

    /**
     * A missing key and a value that isn't a whole number both read as 0, so before the first sync
     * every time and interval is 0.
     */
    private fun getLong(key: String) = preferences.get(key)?.getValue()?.toLongOrNull() ?: 0L

    /**
     * Values are stored as decimal strings, for example 3600 as "3600".
     */
    private fun putLong(key: String, value: Long) = preferences.put(key, value.toString())

    fun updateLastUpdateTime(time: Long) = putLong(KEY_LAST_STATE_UPDATE, time)

    /**
     * The app-open handler's last run, in milliseconds.
     */
    fun updateSyncTime(time: Long) = putLong(KEY_APP_OPEN_SYNC, time)

    /**
     * Reads back what updateSyncTime stored, or 0 before the first write.
     */
    fun lastSyncTime(): Long = getLong(KEY_APP_OPEN_SYNC)

    /**
     * The last meta sync, in seconds, and the interval the backend asked for, in seconds.
     */
    fun getLastSyncTime(): Long = getLong(KEY_META_SYNC)

    fun getSyncInterval(): Long = getLong(KEY_SYNC_INTERVAL)

    /**
     * The backend's minimum delay between two in-apps, in seconds, and when one was last shown.
     */
    fun getGlobalDelay(): Long = getLong(KEY_GLOBAL_DELAY)

    /**
     * The show time is stored and read back as given; no unit conversion happens here.
     */
    fun getLastShowTime(): Long = getLong(KEY_LAST_SHOW_TIME)

    fun updateLastShowTime(time: Long) = putLong(KEY_LAST_SHOW_TIME, time)

    /**
     * ImageNudgeUtils builds the store from this repository; fetchMeta sends the campaign ids of
     * the store it is given.
     */
    fun getLocalStoreMeta(): InAppStore? = ImageNudgeUtils.buildInAppStore(this)

    /**
     * Deletes the instance's campaigns, stats and sync values.
     */
    fun clearData(context: Context) {
        sdkInstance.logger.log { "$tag clearData() : " }
        // A null where clause deletes every row of each table.
        db.delete(CAMPAIGNS, null)
        db.delete(STATS, null)
        // The list holds each key this repository writes, so after a clear every sync value reads
        // 0 and the settings read null.
        listOf(KEY_META_SYNC, KEY_SYNC_INTERVAL, KEY_GLOBAL_DELAY, KEY_LAST_SHOW_TIME, KEY_APP_OPEN_SYNC, KEY_FC_SETTINGS, KEY_LAST_STATE_UPDATE)
            .forEach { preferences.delete(it) }
    }

    //endregion

    //region meta sync

    /**
     * Asks the backend for the campaigns' meta; the answer is kept for [processFetchedMeta].
     */
    fun fetchMeta(
        deviceType: DeviceType,
        appVersion: String,
        deviceIdentifier: String,
        userIdentifiers: UserIdentifiers,
        inAppStore: InAppStore?
    ) {
        // The body carries the device type, app version, device id and identifiers, plus the ids
        // in the local store; a null store sends an empty campaign_ids array.
        val body = buildJsonObject {
            put("device_type", deviceType.name)
            put("app_version", appVersion)
            put("device_id", deviceIdentifier)
            put("identifiers", JsonProvider.json().encodeToJsonElement(UserIdentifiers.serializer(), userIdentifiers))
            putJsonArray("campaign_ids") { inAppStore?.campaignIds?.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
        }
        // post throws on an error answer, so when the request fails fetchedMeta is not replaced.
        val answer = post("v1/inapp/meta", body)
        // A body that doesn't match InAppMetaResponse makes this decode throw, which also leaves
        // fetchedMeta as it was.
        fetchedMeta = JsonProvider.json().decodeFromJsonElement<InAppMetaResponse>(answer)
    }

    /**
     * Stores the fetched campaigns: new ones are added, held ones keep their display state, and
     * those the backend no longer holds are deleted.
     */
    fun processFetchedMeta() {
        // Once updateMetaSyncAttributes has cleared the kept answer, calling this again writes
        // nothing.
        val meta = fetchedMeta ?: return
        val now = Clock.currentMillis()
        // Each campaign is decoded only to learn its id; what gets stored is its raw JSON text, so
        // fields CampaignMeta doesn't declare are kept in storage.
        val metas = meta.campaigns.map { JsonProvider.json().decodeFromJsonElement(CampaignMeta.serializer(), it) to it.toString() }
        val ids = metas.map { it.first.campaignId }.toSet()
        // Deletion runs first, against the ids in the answer, so an answer with an empty campaign
        // list deletes every stored campaign.
        getAllCampaigns().filter { it.campaignId !in ids }.forEach {
            sdkInstance.logger.log { "$tag processFetchedMeta() : ${it.campaignId} deleted at the backend" }
            db.delete(CAMPAIGNS, WhereClause("campaign_id = ?", arrayOf(it.campaignId)))
        }
        metas.forEach { (campaignMeta, json) ->
            val values = ContentValues().apply {
                put("campaign_id", campaignMeta.campaignId)
                put("status", "ACTIVE")
                put("meta", json)
                put("last_update", now)
            }
            // The update comes first, and values has no count or show time, so a stored campaign
            // keeps both: one shown twice still has count 2 after the sync. Only when no row
            // matched is the row inserted, with both set to 0.
            if (db.update(CAMPAIGNS, values, WhereClause("campaign_id = ?", arrayOf(campaignMeta.campaignId))) == 0) {
                db.insert(CAMPAIGNS, values.apply { put("shown_count", 0); put("last_show_time", 0L) })
            }
        }
        // A negative interval leaves the stored one in place, but the global delay is overwritten
        // on every call.
        if (meta.syncInterval >= 0) putLong(KEY_SYNC_INTERVAL, meta.syncInterval)
        putLong(KEY_GLOBAL_DELAY, meta.globalDelay)
        // When the answer has no settings, the stored ones stay untouched.
        meta.frequencyCappingSettings?.let { preferences.put(KEY_FC_SETTINGS, JsonProvider.json().encodeToString(InAppConfig.serializer(), it)) }
    }

    /**
     * Runs after processFetchedMeta: it stamps the sync time with Clock.currentTime and drops the
     * kept answer so it can't be applied twice.
     */
    fun updateMetaSyncAttributes() {
        putLong(KEY_META_SYNC, Clock.currentTime())
        fetchedMeta = null
    }

    //endregion

    //region campaign payloads

    /**
     * Asks the backend which of the campaigns it serves for the screen; its failures are handled
     * and logged.
     */
    fun fetchScreenCampaigns(campaigns: List<Campaign>, screenName: String): CampaignsPayload? {
        // This request object is not sent; it only gives the response handler the details it needs
        // when campaigns fail.
        val request = ScreenCampaignsRequest(
            util.BaseRequestHelper.buildBaseRequest(context, sdkInstance), campaigns, screenName, emptySet(),
            ThreadUtils.getDeviceType(context), JsonObject(emptyMap()), util.BaseRequestHelper.buildQueryParams(context, sdkInstance)
        )
        // Each campaign goes with its id, shown count and last show time.
        val body = buildJsonObject {
            put("screen_name", screenName)
            putJsonArray("campaigns") {
                campaigns.forEach {
                    addJsonObject {
                        put("campaign_id", it.campaignMeta.campaignId)
                        put("shown_count", it.state.count)
                        put("last_show_time", it.state.lastShowTime)
                    }
                }
            }
        }
        return when (val answer = send("v1/inapp/campaigns", body)) {
            is SuccessResponse -> {
                // A body that isn't a JSON object, or a failed entry without campaign_id or
                // status_code, throws here; this path has no catch.
                val json = JsonProvider.json().parseToJsonElement(answer.body).jsonObject
                val payload = CampaignsPayload(
                    json["failed_campaigns"]?.jsonArray.orEmpty().map {
                        val failed = it.jsonObject
                        FailedCampaign(
                            failed.getValue("campaign_id").jsonPrimitive.content,
                            failed.getValue("status_code").jsonPrimitive.int,
                            failed["error_code"]?.jsonPrimitive?.content
                        )
                    },
                    json["eligible_campaign_count"]?.jsonPrimitive?.int ?: campaigns.size
                )
                // The failed campaigns are handed on before the payload is returned.
                responseHandler.handleFailedCampaigns(payload, request, context)
                payload
            }
            is ErrorResponse -> {
                // The error is handed on and the caller gets null.
                responseHandler.handleCampaignsPayloadError(CampaignError(answer.code, answer.body, false), request)
                null
            }
        }
    }

    /**
     * The campaign's payload, or null once the backend's error is handled and logged.
     */
    fun fetchCampaignPayload(campaign: Campaign, screenName: String?): CampaignPayload? {
        val meta = campaign.campaignMeta
        val request = CampaignDetailRequest(
            util.BaseRequestHelper.buildBaseRequest(context, sdkInstance), meta.campaignId, screenName, null, meta, meta.campaignContext,
            ThreadUtils.getDeviceType(context), meta.campaignType, JsonObject(emptyMap()), util.BaseRequestHelper.buildQueryParams(context, sdkInstance)
        )
        // screen_name is left out of the body when screenName is null.
        val answer = send("v1/inapp/campaign", buildJsonObject {
            put("campaign_id", meta.campaignId)
            screenName?.let { put("screen_name", it) }
        })
        // Any error answer, including the -100 that send makes from a thrown failure, is handed to
        // the handler and gives null.
        if (answer is ErrorResponse) {
            responseHandler.handleCampaignPayloadError(CampaignError(answer.code, answer.body, false), request, context)
            return null
        }
        // When a successful answer can't be parsed, it is logged and reported as a code-200 error
        // whose third CampaignError argument is true.
        return try {
            toPayload(JsonProvider.json().parseToJsonElement((answer as SuccessResponse).body).jsonObject)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag fetchCampaignPayload() : " }
            responseHandler.handleCampaignPayloadError(CampaignError(200, answer.toString(), true), request, context)
            null
        }
    }

    /**
     * A test campaign's payload, fetched by id.
     */
    fun fetchTestCampaign(campaignId: String): CampaignPayload? {
        // An error answer returns null here without going to any handler, and a body that can't be
        // parsed throws out of this method.
        val answer = send("v1/inapp/test", buildJsonObject { put("campaign_id", campaignId) })
        return (answer as? SuccessResponse)?.let { toPayload(JsonProvider.json().parseToJsonElement(it.body).jsonObject) }
    }

    /**
     * The payload answered for a campaign, typed by its template: a non-intrusive nudge, an HTML or a
     * native in-app.
     */
    private fun toPayload(json: JsonObject): CampaignPayload {
        // Defaults for absent fields are template POP_UP, type NATIVE, PORTRAIT as the only
        // orientation and a dismiss interval of -1. campaign_id, campaign_name and
        // campaign_context are required and throw when missing, and an inapp_type that names no
        // CampaignType throws from valueOf. The whole JSON is kept as the last argument.
        val base = CampaignPayload(
            json.getValue("campaign_id").jsonPrimitive.content,
            json.getValue("campaign_name").jsonPrimitive.content,
            JsonProvider.json().decodeFromJsonElement(CampaignContext.serializer(), json.getValue("campaign_context")),
            json["template_type"]?.jsonPrimitive?.content ?: "POP_UP",
            CampaignType.valueOf(json["inapp_type"]?.jsonPrimitive?.content ?: "NATIVE"),
            json["orientations"]?.jsonArray?.map { it.jsonPrimitive.content }?.toSet() ?: setOf("PORTRAIT"),
            json["dismiss_interval"]?.jsonPrimitive?.long ?: -1L,
            json,
        )
        // A missing position means ANY; a name that isn't an InAppPosition constant throws from
        // valueOf.
        val position = InAppPosition.valueOf(json["position"]?.jsonPrimitive?.content ?: "ANY")
        // The order matters, because the plain HTML case would also match a nudge: HTML with
        // NON_INTRUSIVE gives a nudge, HTML with any other template gives an HTML payload, and
        // every other type gives a native one.
        return when {
            base.inAppType == CampaignType.HTML && base.templateType == "NON_INTRUSIVE" -> NudgeCampaignPayload(base, position)
            base.inAppType == CampaignType.HTML -> HtmlCampaignPayload(base)
            else -> NativeCampaignPayload(base, position)
        }
    }

    //endregion

    //region stats

    fun writeStats(request: StatsUploadRequest) {
        // Each request becomes one row holding its end time, its identifier and a JSON payload of
        // stats, source and version.
        db.insert(STATS, ContentValues().apply {
            put("timestamp", request.endTime)
            put("request_id", request.identifier)
            put("payload", buildJsonObject {
                put("stats", request.attributes)
                put("source", request.source)
                put("version", request.version)
            }.toString())
        })
    }

    /**
     * Sends every stored stats batch in one request; they are deleted once the backend accepts them.
     */
    fun uploadStats() {
        // Columns are read by index in the projection's order: _id, request_id, payload.
        val batches = db.query(STATS, QueryParams(arrayOf("_id", "request_id", "payload"), null))?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) Triple(cursor.getLong(0), cursor.getString(1), cursor.getString(2)) else null }.toList()
        }.orEmpty()
        // Nothing is sent when no batch is stored.
        if (batches.isEmpty()) return
        val body = buildJsonObject {
            putJsonArray("batches") {
                batches.forEach { (_, requestId, payload) ->
                    addJsonObject {
                        put("request_id", requestId)
                        // The stored text is parsed back so the payload goes out as JSON, not as a
                        // quoted string.
                        put("payload", JsonProvider.json().parseToJsonElement(payload))
                    }
                }
            }
        }
        // Rows are deleted by their _id only after a success, so a failed upload keeps every batch
        // for the next try, and rows written after the read are never deleted here.
        if (send("v1/inapp/stats", body) is SuccessResponse) {
            batches.forEach { (id, _, _) -> db.delete(STATS, WhereClause("_id = ?", arrayOf(id.toString()))) }
        }
    }

    /**
     * Sends a test in-app session's batch of events.
     */
    fun sendTestEvents(body: JsonObject): Boolean = send("v1/inapp/test/events", body) is SuccessResponse

    //endregion

    /** The backend's answer; an unreachable backend answers ErrorResponse(-100, ""), as in the geofence requests. */
    private fun send(path: String, body: JsonObject): ApiResponse = try {
        // A POST to the instance's base URI, with the path appended as already encoded and the
        // JSON object as its body.
        RestClient(
            RestUtils.buildRequest(
                RestUtils.baseUriBuilder(sdkInstance).appendEncodedPath(path).build(),
                HttpMethod.POST, sdkInstance, emptyMap(), emptyMap()
            ).addBody(body).build(),
            sdkInstance
        ).execute()
    } catch (t: Throwable) {
        // Any throwable is logged with its path before it becomes the error answer.
        sdkInstance.logger.log(1, t) { "$tag send() : $path" }
        ErrorResponse(-100, "")
    }

    /**
     * A meta sync's answer: an error answer fails the sync, and a disabled account stops it.
     */
    private fun post(path: String, body: JsonObject): JsonObject = when (val answer = send(path, body)) {
        is SuccessResponse -> JsonProvider.json().parseToJsonElement(answer.body).jsonObject
        is ErrorResponse -> if (answer.code == 403) throw NetworkException(answer.body) else throw SyncApiException("${answer.code} ${answer.body}")
    }

    /**
     * The table names are public; the preference keys stay private to this class.
     */
    companion object {
        const val CAMPAIGNS = "INAPP_CAMPAIGNS"
        const val STATS = "INAPP_STATS"
        private const val KEY_META_SYNC = "inapp_last_meta_sync"
        private const val KEY_SYNC_INTERVAL = "inapp_sync_interval"
        private const val KEY_GLOBAL_DELAY = "inapp_global_delay"
        private const val KEY_LAST_SHOW_TIME = "inapp_last_show_time"
        private const val KEY_APP_OPEN_SYNC = "inapp_app_open_sync_time"
        private const val KEY_FC_SETTINGS = "inapp_fc_settings"
        private const val KEY_LAST_STATE_UPDATE = "inapp_last_state_update"
        /**
         * Read once and shared by every repository instance, so getSessionCampaigns compares
         * against the same start time on each call.
         */
        private val sessionStart = Clock.currentMillis()
    }
}

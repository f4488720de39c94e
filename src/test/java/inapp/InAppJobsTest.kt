/*
 * Exercises the in-app module's background jobs against a local test backend. Each test registers
 * a non-default instance, sets it up and announces it as initialised. Tests trigger work through
 * core notifications and controller calls, then wait with drain. drain repeats until neither logs
 * nor backend requests grow, idling the main looper while the instance's task queue catches up.
 * Results are read from the module's cache and campaign repository, from log lines that record
 * hand-offs to the view handler, and from the requests the backend recorded, told apart by path
 * and App-Id header.
 */
package inapp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import app.config.DomainConfig
import app.core.InstanceRegistry
import app.inapp.loader.InAppHandlerLoader
import app.model.config.RemoteInAppConfig
import app.notifier.CoreNotifier
import app.storage.InitialisationState
import backend.Backend
import backend.InAppBackend
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import core.storage.StorageFactory
import database.DbAdapter
import inapp.cache.CampaignRepository
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import model.Attribute
import model.DataType
import model.Event
import model.InstanceMeta
import model.SdkConfig
import model.SdkInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import storage.QueryParams
import tracking.TrackingData
import tracking.TrackingObserver
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The in-app jobs, each on an instance of its own, joined to the SDK as the start joins the
 * default one.
 */
@RunWith(RobolectricTestRunner::class)
class InAppJobsTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    /**
     * Requests recorded by Backend are read through the shared received list, so every test uses
     * its own instance id to keep its requests apart.
     */
    private val backend = Backend.start()

    /**
     * Builds the campaign JSON the test backend serves. extra is spliced into the top level after
     * campaign_context and payload into the payload object, so both must begin with a comma. For
     * example, campaign("a") gives campaign_id a, name "Name a" and cid a_cid.
     */
    private fun campaign(id: String, extra: String = "", payload: String = "") = Json.parseToJsonElement(
        """{"campaign_id":"$id","campaign_name":"Name $id","campaign_context":{"cid":"${id}_cid"}$extra,"payload":{"template_type":"POP_UP"$payload}}"""
    ).jsonObject

    /**
     * The backend's list is stored under the id first, so any sync the setup or initialised
     * notification starts already finds the campaigns.
     */
    private fun instance(id: String, vararg campaigns: JsonObject): SdkInstance {
        InAppBackend.campaigns[id] = campaigns.toMutableList()
        return SdkInstance(InstanceMeta(id, isDefaultInstance = false), SdkConfig(id).apply { domain = DomainConfig(backend) }).also {
            InstanceRegistry.addInstance(it)
            InAppHandlerLoader.handler!!.setup(context, it)
            CoreNotifier.notifySdkInitialised(it)
        }
    }

    /** Waits until the instance's work settles: its queue has run and nothing new is logged or sent. */
    private fun SdkInstance.drain() {
        // Starts at -1, so the loop body runs at least once.
        var seen = -1
        // Ends only after a full round adds no log line and no backend request. Each round sleeps
        // 150 ms, then posts a marker to the task queue and waits for it, so everything queued
        // before it has run.
        while (seen != ShadowLog.getLogs().size + Backend.received.size) {
            seen = ShadowLog.getLogs().size + Backend.received.size
            Thread.sleep(150)
            val latch = CountDownLatch(1)
            taskHandler.execute(Runnable { latch.countDown() })
            // The main thread runs meanwhile, as on a device: the in-app views are made there
            while (!latch.await(20, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Polls every 50 ms for up to 10 seconds. On timeout it returns quietly and the caller's
     * assertion fails instead.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** The app comes to the foreground for the instance, as the lifecycle tells it. */
    private fun SdkInstance.openApp() {
        // drain lets the sync and any showing that the start sets off finish before the caller
        // checks.
        CoreNotifier.notifyAppStarted(this)
        drain()
    }

    /**
     * The " (" after the id keeps a short id such as t from matching log lines for longer ids that
     * begin with it.
     */
    private fun handedOff(id: String) =
        ShadowLog.getLogs().count { "campaign $id (" in it.msg && "handed to InAppViewHandler" in it.msg }

    /**
     * Backend requests from all instances land in one list, so both path and App-Id header must
     * match.
     */
    private fun received(appId: String, path: String) = Backend.received.filter { it.path == path && it.headers["App-Id"] == appId }

    private fun SdkInstance.repository() = InAppModule.campaignRepository(context, this)

    private fun SdkInstance.controller() = InAppModule.getController(this)

    /** The reasons the uploaded stats hold, by formatted campaign id. */
    private fun statsSent(appId: String) = received(appId, "v1/inapp/stats").flatMap { request ->
        request.body["batches"].toString().let { Json.parseToJsonElement(it) as kotlinx.serialization.json.JsonArray }
            .flatMap { it.jsonObject["payload"]!!.jsonObject["stats"]!!.jsonObject.entries }
            .flatMap { (cid, stat) -> stat.jsonObject["reasons"]!!.jsonObject.keys.map { "$cid:$it" } }
    }

    @Test
    fun metaSyncKeepsTheBackendsCampaignsAndRetriesAFailedSync() {
        // a and b are served, but the domain is then moved to an address where the sync fails, as
        // the next assertion checks.
        val sdk = instance("SYNC", campaign("a"), campaign("b"))
        sdk.initConfig.domain = DomainConfig("http://localhost:1/")
        sdk.openApp()
        assertTrue(InAppModule.getMetaSyncManager(sdk).isSyncFailed())
        // A failed sync stores no campaigns.
        assertTrue(sdk.repository().getAllCampaigns().isEmpty())

        // Back on the test backend, the next app open syncs again and the cache keeps the
        // backend's order.
        sdk.initConfig.domain = DomainConfig(backend)
        sdk.openApp()
        assertEquals(listOf("a", "b"), InAppModule.getCache(sdk).campaigns.map { it.campaignMeta.campaignId })
        assertTrue(InAppModule.getMetaSyncManager(sdk).isSyncSuccessful())

        // Deleted at the backend: removed on the next sync
        InAppBackend.campaigns["SYNC"] = mutableListOf(campaign("a"))
        sdk.openApp()
        assertEquals(listOf("a"), sdk.repository().getAllCampaigns().map { it.campaignId })
    }

    @Test
    fun unchangedUserIdentifiersCancelAnImmediateSync() {
        // Stored before the first sync, so the baseline meta request already carries these
        // identifiers.
        val sdk = instance("IDS", campaign("a"))
        StorageFactory.getRepository(context, sdk).setUserUniqueId("user-1")
        StorageFactory.getRepository(context, sdk).setUserIdentifiers(mapOf("email" to "a@b"))
        sdk.openApp()
        // Meta requests so far form the baseline the later counts compare against.
        val syncs = received("IDS", "v1/inapp/meta").size
        // The core's user calls tell the in-app module, which syncs only when they change its identifiers
        val core = StorageFactory.getController(sdk)
        // The same email as stored, so no new meta request may follow.
        core.setUserIdentities(context, mapOf("email" to "a@b"))
        sdk.drain()
        assertEquals(syncs, received("IDS", "v1/inapp/meta").size)
        // A changed unique id must cause exactly one more meta request, carrying user-2 as uid.
        core.setUniqueId(context, Attribute("USER_ATTRIBUTE_UNIQUE_ID", "user-2", DataType.STRING))
        sdk.drain()
        assertEquals(syncs + 1, received("IDS", "v1/inapp/meta").size)
        assertEquals("user-2", received("IDS", "v1/inapp/meta").last().body["identifiers"]!!.jsonObject["uid"]!!.jsonPrimitive.content)
        // A different set keeps the stored one as the previous identities, which the meta request carries
        core.setUserIdentities(context, mapOf("phone" to "+15550100"))
        sdk.drain()
        assertEquals(mapOf("email" to "a@b"), StorageFactory.getRepository(context, sdk).getPreviousUserIdentifiers())
        assertEquals("{\"email\":\"a@b\"}", received("IDS", "v1/inapp/meta").last().body["identifiers"]!!.jsonObject["previous_identities"].toString())
    }

    @Test
    fun campaignApiErrorsUpdateStateResyncAndAreLogged() {
        // Priorities order the campaigns 9, 8, 7, 6, 1. The first three carry error or failure
        // fields that the test backend answers with.
        val sdk = instance(
            "ERRORS",
            campaign("control", ""","priority":9,"error":{"status":410,"code":"E001"}"""),
            campaign("mandatory", ""","priority":8,"failure":{"status_code":2001}"""),
            campaign("api", ""","priority":7,"failure":{"status_code":500}"""),
            campaign("shown", ""","priority":6"""),
            campaign("lower", ""","priority":1"""),
        )
        // Set to 4. The stats check below expects lower, fifth by priority, to be logged at the
        // priority stage.
        InAppBackend.eligibleCount = 4
        sdk.openApp()
        // The control group's count and time move on; the next eligible campaign is shown
        val control = sdk.repository().getCampaignById("control")!!
        assertEquals(1, control.state.count)
        assertTrue(control.state.lastShowTime > 0)
        // shown, priority 6, is the first campaign without an error or failure field and is handed
        // off once.
        assertEquals(1, handedOff("shown"))

        // A segment re-evaluation answer resyncs
        InAppBackend.campaigns["ERRORS"] = mutableListOf(campaign("segment", payload = ""","x":1""").let {
            // The error object goes at the top level of the campaign, beside its payload.
            JsonObject(it + ("error" to Json.parseToJsonElement("""{"status":412,"code":"E002"}""")))
        })
        val syncs = received("ERRORS", "v1/inapp/meta").size
        // Zero state, with the same id and cid as the served campaign, so the payload request
        // targets it.
        val segment = campaign.Campaign(
            campaign.CampaignMeta("segment", "Name segment", campaignContext = campaign.CampaignContext("segment_cid")),
            entity.CampaignState(0, 0, 0)
        )
        sdk.repository().fetchCampaignPayload(segment, null)
        // The count is taken with no drain after the fetch returns.
        assertEquals(syncs + 1, received("ERRORS", "v1/inapp/meta").size)

        // Uploads the stats logged so far; statsSent then lists them as cid:reason pairs.
        InAppModule.getStatsLogger(sdk).uploadStats(context)
        val stats = statsSent("ERRORS")
        assertTrue(stats.toString(), "mandatory_cid:DLV_MAND_PARM_MIS" in stats)
        assertTrue(stats.toString(), "api_cid:DLV_API_FLR" in stats)
        // Beyond the four eligible ones: the priority stage
        assertTrue(stats.toString(), "lower_cid:PRT_HIGH_PRT_CMP_AVL" in stats)
    }

    @Test
    fun deliveryStatsAreStoredUploadedInOneRequestAndCleared() {
        // capped may be shown zero times and other only on a screen named Elsewhere, so the app
        // open logs a reason for each.
        val sdk = instance("STATS", campaign("capped", ""","max_times":0"""), campaign("other", ""","screen_name":"Elsewhere""""))
        sdk.openApp()
        // An impression-stage failure is logged by hand for capped, on top of the reasons the app
        // open logged.
        InAppModule.getStatsLogger(sdk).logImpressionStageFailure(sdk.repository().fetchCampaignPayload(
            sdk.repository().getCampaignById("capped")!!, null)!!, status.StatusCode.ORIENTATION_NOT_SUPPORTED)
        // Going to the background uploads the stored stats; drain waits for the request.
        sdk.controller().onAppBackground(context)
        sdk.drain()
        assertEquals(1, received("STATS", "v1/inapp/stats").size)
        // All three reasons come in one request, sorted so the comparison does not depend on
        // order.
        assertEquals(listOf("capped_cid:IMP_ORT_UNSPP", "capped_cid:PRT_MAX_COUNT", "other_cid:EVL_SCRN_MISMATCH"), statsSent("STATS").sorted())
        // After the upload the stats table is empty.
        assertTrue(StorageFactory.getInstanceComponents(context, sdk).getDbAdapter()
            .query(CampaignRepository.STATS, QueryParams(null, null))!!.use { it.count == 0 })

        // With stats logging off nothing is written
        sdk.configureInstance(sdk.remoteConfig.copy(inAppConfig = RemoteInAppConfig(isStatsEnabled = false)))
        // With stats off, showing and going to the background again must not add a second stats
        // request.
        sdk.controller().showInApp()
        sdk.controller().onAppBackground(context)
        sdk.drain()
        assertEquals(1, received("STATS", "v1/inapp/stats").size)
    }

    @Test
    fun evaluationRulesOutExpiredDelayedAndGloballyDelayedCampaigns() {
        // Priorities 10, 9, 8, 1 set the order in which the campaigns are evaluated.
        val sdk = instance(
            "RULES",
            // A campaign without a context goes unlogged, and the ones after it are still logged
            Json.parseToJsonElement("""{"campaign_id":"bare","campaign_name":"Bare","expiry_time":1,"priority":10,"payload":{}}""").jsonObject,
            campaign("expired", ""","expiry_time":1,"priority":9"""),
            campaign("recent", ""","min_delay":3600,"priority":8"""),
            campaign("next", ""","priority":1"""),
        )
        sdk.controller().syncCampaigns(context, model.CampaignEvent.APP_OPEN)
        // Marks recent as shown just now with count 1, so its min_delay rules it out.
        sdk.repository().updateCampaignState(entity.CampaignState(1, utils.Clock.currentMillis(), 0), "recent")
        sdk.repository().commit()
        // Of the four, only next passes: bare and expired have expiry_time 1, and recent was just
        // shown.
        assertEquals(listOf("next"), sdk.controller().evaluate(InAppModule.getCache(sdk).campaigns).map { it.campaignMeta.campaignId })

        // The backend's minimum delay between in-apps holds every campaign back after one was shown
        InAppBackend.globalDelay = 3600
        // The delay lives on the shared backend object, so finally puts it back to 0 even if the
        // sync throws.
        try {
            sdk.controller().syncCampaigns(context, model.CampaignEvent.APP_OPEN)
        } finally {
            InAppBackend.globalDelay = 0
        }
        // Records next as just shown on the device, so the global delay now holds back every
        // campaign.
        DeviceFrequencyUpdater.updateFrequencyData(context, sdk, frequency.FrequencyData("next"), utils.Clock.currentMillis())
        assertTrue(sdk.controller().evaluate(InAppModule.getCache(sdk).campaigns).isEmpty())
        InAppModule.getStatsLogger(sdk).uploadStats(context)
        // containsAll, since the upload can hold reasons beyond these three.
        assertTrue(statsSent("RULES").containsAll(listOf("expired_cid:EVL_EXPIRED", "recent_cid:PRT_MIN_DELAY", "next_cid:PRT_GLOBAL_DELAY")))
    }

    @Test
    fun inAppEventsAreTrackedWithTheCampaign() {
        val sdk = instance("EVENTS", campaign("e"))
        sdk.openApp()
        val events = mutableListOf<TrackingData>()
        // Added after the app open, so only the four tracking calls below are collected.
        CoreNotifier.addTrackingObserver(sdk, object : TrackingObserver {
            override fun onAction(data: TrackingData) { events.add(data) }
        })
        val meta = InAppModule.getCache(sdk).campaigns.single().campaignMeta
        trackShown(context, sdk, meta)
        trackClicked(context, sdk, meta, 7)
        trackDismissed(context, sdk, meta)
        val payload = sdk.repository().fetchCampaignPayload(sdk.repository().getCampaignById("e")!!, null)!!
        // Auto-dismiss takes config meta built from the fetched payload, plus a source string that
        // comes back as the source attribute.
        trackAutoDismiss(context, sdk, payload.toInAppConfigMeta(sdk), "auto_dismiss")
        sdk.drain()
        // Waits up to 10 seconds for all four events before their order is checked.
        waitFor { events.size == 4 }
        assertEquals(
            listOf("MOE_IN_APP_SHOWN", "MOE_IN_APP_CLICKED", "MOE_IN_APP_DISMISSED", "MOE_IN_APP_AUTO_DISMISS"),
            events.map { it.payload.getString("eventName") }
        )
        // The click carries the campaign's id, name and cid, with the widget id 7 as a string.
        val clicked = events[1].payload.getJsonObject("eventAttributes", JsonObject(emptyMap()))
        assertEquals(
            mapOf("campaign_id" to "e", "campaign_name" to "Name e", "cid" to "e_cid", "widget_id" to "7"),
            clicked.mapValues { it.value.jsonPrimitive.content }
        )
        assertEquals("auto_dismiss", events[3].payload.getJsonObject("eventAttributes", JsonObject(emptyMap()))["source"]!!.jsonPrimitive.content)
    }

    @Test
    fun showingACampaignCountsItAndItsDisplayLimitHolds() {
        // max_times 1 allows a single show, and the HTML type is what the asset folder check below
        // relies on.
        val sdk = instance("STATE", campaign("once", ""","max_times":1,"inapp_type":"HTML""""))
        sdk.controller().syncCampaigns(context, model.CampaignEvent.APP_OPEN)
        // One folder for a campaign still held (once) and one for a campaign not held (gone), made
        // before the app open.
        val htmlFolder = File(context.filesDir, "inapp/html/STATE").apply { File(this, "gone").mkdirs(); File(this, "once").mkdirs() }
        sdk.openApp()
        assertEquals(1, handedOff("once"))
        // HTML assets of campaigns no longer held are cleared, once in 15 minutes
        assertEquals(listOf("once"), htmlFolder.list()!!.toList())

        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val payload = sdk.repository().fetchCampaignPayload(sdk.repository().getCampaignById("once")!!, null)!!
        // Reports the show as the view layer would, which must move the count to 1 and set the
        // show time.
        sdk.controller().onInAppShown(activity, payload)
        sdk.drain()
        val state = InAppModule.getCache(sdk).campaigns.single().state
        assertEquals(1, state.count)
        assertTrue(state.lastShowTime > 0)
        // A new folder for an unknown campaign, made after the cleanup ran.
        File(htmlFolder, "later").mkdirs()
        // A second open soon after: once has reached its limit and is not handed off again, and
        // later survives because the cleanup does not run again.
        sdk.openApp()
        assertEquals(1, handedOff("once"))
        assertEquals(setOf("once", "later"), htmlFolder.list()!!.toSet())
    }

    @Test
    fun moduleStateFollowsTheSdkAndTheUser() {
        val sdk = instance("MODULE", campaign("m"))
        sdk.openApp()
        // Deleting the user must empty both the stored campaigns and the cache.
        CoreNotifier.notifyUserDeletionCompleted(sdk)
        waitFor { InAppModule.getCache(sdk).campaigns.isEmpty() }
        assertTrue(sdk.repository().getAllCampaigns().isEmpty())
        assertTrue(InAppModule.getCache(sdk).campaigns.isEmpty())

        // An encryption change moves the tables to the other database
        sdk.openApp()
        // The instance's current database, and a second adapter under another instance name that
        // receives the tables.
        val plain = StorageFactory.getInstanceComponents(context, sdk).getDbAdapter()
        val encrypted = DbAdapter(context, SdkInstance(InstanceMeta("MODULE_ENC", isDefaultInstance = false), SdkConfig("MODULE_ENC")))
        // Reports a change from plain to encrypted storage, passing both adapters; the one
        // campaign, m, must end up in the encrypted one.
        CoreNotifier.notifyStorageStateChanged(sdk, InitialisationState.NON_ENCRYPTED, InitialisationState.ENCRYPTED, sdk, plain, encrypted)
        waitFor { encrypted.query(CampaignRepository.CAMPAIGNS, QueryParams(null, null))!!.use { it.count } == 1 }
        assertEquals(0, plain.query(CampaignRepository.CAMPAIGNS, QueryParams(null, null))!!.use { it.count })

        // De-initialised: the module's parts for the instance are dropped
        assertEquals(1, InAppModule.getCache(sdk).campaigns.size)
        // Asserted with no wait, right after the notification returns.
        CoreNotifier.notifySdkDeInitialised(sdk, false)
        assertTrue(InAppModule.getCache(sdk).campaigns.isEmpty())
    }

    @Test
    fun aTestCampaignIsShownAndItsSessionEventsAreSent() {
        // Both trigger on an event this test never tracks, so they show only as test in-apps.
        val sdk = instance("TEST", campaign("t", ""","trigger_event":"never""""), campaign("u", ""","trigger_event":"never""""))
        // A push naming a test in-app, through the SDK's messaging service
        fun testPush(id: String) = FirebaseMessaging.deliver(context, RemoteMessage(Bundle().apply {
            putString("test_inapp_campaign_id", id)
            putString("tester", "qa")
            // The app id matches the instance id, TEST, so the requests that follow are recorded
            // under it.
            putString("moe_app_id", "TEST")
        }))
        testPush("t")
        sdk.drain()
        assertEquals(1, handedOff("t"))
        // Showing the test campaign sends one request to the test path.
        assertEquals(1, received("TEST", "v1/inapp/test").size)
        // Tracked while t's session runs, so it is kept among the cache's test events.
        CoreNotifier.notifyEventTracked(sdk, Event("purchase", JsonObject(mapOf("amount" to JsonPrimitive(3))), "{}", 1L))
        waitFor { InAppModule.getCache(sdk).testEvents.isNotEmpty() }
        // Going to the background sends the kept events, with the campaign id and the tester
        // attribute from the push.
        sdk.controller().onAppBackground(context)
        sdk.drain()
        val sent = received("TEST", "v1/inapp/test/events").single().body
        assertEquals("t", sent["campaignId"]!!.jsonPrimitive.content)
        assertEquals("qa", sent["moe_cid_attr"]!!.jsonObject["tester"]!!.jsonPrimitive.content)
        assertEquals("purchase", sent["events"].toString().let { Json.parseToJsonElement(it) as kotlinx.serialization.json.JsonArray }
            .single().jsonObject["name"]!!.jsonPrimitive.content)

        // A new test session ends the running one: what is left of its events is sent, then dropped
        CoreNotifier.notifyEventTracked(sdk, Event("share", JsonObject(emptyMap()), "{}", 2L))
        waitFor { InAppModule.getCache(sdk).testEvents.isNotEmpty() }
        // Pushed while t's session still holds the unsent share event.
        testPush("u")
        sdk.drain()
        assertEquals("t", received("TEST", "v1/inapp/test/events").last().body["campaignId"]!!.jsonPrimitive.content)
        // Two event uploads in all, both for t, and the session now belongs to u.
        assertEquals(2, received("TEST", "v1/inapp/test/events").size)
        assertEquals("u", InAppModule.getCache(sdk).sessionData!!.campaignData.campaignId)
    }

    @Test
    fun triggersHandTheMatchingCampaignToTheViews() {
        // open shows on app open at priority 1, bought on a purchase event, and screen on the
        // screen named after the Activity class at priority 5.
        val sdk = instance(
            "TRIGGERS",
            campaign("open", ""","priority":1"""),
            campaign("bought", ""","trigger_event":"purchase""""),
            campaign("screen", ""","priority":5,"screen_name":"android.app.Activity""""),
        )
        // Reset before the app open, so no activity left from another test counts as current.
        ActivityStateHolder.reset()
        sdk.openApp()
        assertEquals(1, handedOff("open"))
        CoreNotifier.notifyEventTracked(sdk, Event("purchase", JsonObject(emptyMap()), "{}", 1L))
        waitFor { handedOff("bought") == 1 }
        assertEquals(1, handedOff("bought"))

        // A resumed plain Activity makes android.app.Activity the current screen, which the screen
        // campaign names.
        Robolectric.buildActivity(Activity::class.java).create().start().resume()
        sdk.controller().showInApp()
        assertEquals(1, handedOff("screen"))

        // Once this screen is opted out, the count stays at 1, and open is not handed off again
        // either.
        sdk.initConfig.inApp.optOutSet.add("android.app.Activity")
        sdk.controller().showInApp()
        assertEquals(1, handedOff("screen"))
        assertFalse(handedOff("open") > 1)
    }
}

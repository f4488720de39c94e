/*
 * Checks the default instance's data sync against the Backend test server, which records every
 * request. Tracked events and attributes must reach v1/sdkData when the app goes to the background
 * and then leave storage. A server error must leave them stored. Debounced syncs must be held
 * while paused and become one request after resume. The app close sync must be enqueued in
 * WorkManager when it is not instant, and the periodic sync only once it is enabled.
 */
package app.sync

import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.analytics.AnalyticsHelper
import com.moengage.core.internal.data.reports.work.DataSyncWorker
import app.model.config.DataSyncConfig
import app.model.config.RemoteConfig
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import app.config.DomainConfig
import app.core.InstanceRegistry
import app.lifecycle.LifecycleManager
import backend.Backend
import core.storage.StorageFactory
import events.EventProperties
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.QueryParams

@RunWith(RobolectricTestRunner::class)
class DataSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test object for each test, so these initialisers run before every test.
     * They point the domain at the URL Backend.start returns and reset what the backend recorded.
     */
    private val sdkInstance = InstanceRegistry.getDefaultInstance()!!.apply {
        initConfig.domain = DomainConfig(Backend.start())
        Backend.reset()
    }
    /**
     * Every row of the instance database is deleted here, so each test starts with empty tables.
     */
    private val appId = sdkInstance.initConfig.appId.also {
        StorageFactory.getInstanceComponents(context, sdkInstance).dbAdapter.deleteAll()
    }

    /**
     * Polls until the condition holds or five seconds pass. It does not fail on timeout, so
     * callers assert afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // WorkManager's scheduler posts on the main thread
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun stored(table: String) = StorageFactory.getInstanceComponents(context, sdkInstance).dbAdapter
        .query(table, QueryParams(arrayOf("_id"), null))!!.use { it.count }

    private fun sent() = Backend.received.filter { it.path == "v1/sdkData" }

    /**
     * Writes one event and one user attribute, then waits until both tables have a row because the
     * writes finish on another thread.
     */
    private fun track(event: String) {
        AnalyticsHelper.trackEventForApp(context, event, EventProperties().addAttribute("size", 3), appId)
        AnalyticsHelper.updateUserAttribute(context, "plan", "gold", appId)
        waitFor { stored("DATAPOINTS") > 0 && stored("ATTRIBUTE_CACHE") > 0 }
    }

    @Test
    fun trackedEventsAndAttributesReachTheBackendWhenTheAppGoesToTheBackgroundAndLeaveStorage() {
        track("purchase")
        LifecycleManager.onAppBackground(context)
        // An empty DATAPOINTS table marks that the upload finished and its rows were removed.
        waitFor { stored("DATAPOINTS") == 0 }

        val body = sent().single().body
        assertEquals("APP_BACKGROUND", body["trigger"]!!.jsonPrimitive.content)
        assertEquals("purchase", body["events"]!!.jsonArray.single().jsonObject["name"]!!.jsonPrimitive.content)
        assertTrue(body["attributes"]!!.jsonArray.any { it.jsonObject["name"]!!.jsonPrimitive.content == "plan" })
        assertEquals(appId, body["query_params"]!!.jsonObject["app_id"]!!.jsonPrimitive.content)
        assertEquals(0, stored("ATTRIBUTE_CACHE"))
    }

    @Test
    fun dataTheBackendRefusesStaysStored() {
        Backend.handle("v1/sdkData") { Backend.error(500, "down") }
        track("refused")
        // The sync is called directly, without the lifecycle. false means it failed, and both
        // tables keep their rows.
        assertFalse(RequestDispatcher.syncData(context, sdkInstance, UserRequestType.APP_BACKGROUND, false))
        assertEquals(1, stored("DATAPOINTS"))
        assertTrue(stored("ATTRIBUTE_CACHE") > 0)
    }

    @Test
    fun debouncedSyncsBecomeOneAndWaitWhileTheAppIsInTheBackground() {
        track("first")
        // While paused, a debounced sync sends nothing even after the debounce window plus half a
        // second.
        RequestDispatcher.pause(context)
        RequestDispatcher.syncData(context, sdkInstance, UserRequestType.APP_BACKGROUND, true)
        Thread.sleep(RequestDispatcher.DEBOUNCE_MILLIS + 500)
        assertEquals(0, sent().size)

        RequestDispatcher.resume(context)
        // After resume a second debounced request is made. Only one upload is recorded even after
        // waiting past the window again, and that upload empties DATAPOINTS.
        RequestDispatcher.syncData(context, sdkInstance, UserRequestType.APP_BACKGROUND, true)
        waitFor { sent().isNotEmpty() }
        Thread.sleep(RequestDispatcher.DEBOUNCE_MILLIS + 500)
        assertEquals(1, sent().size)
        assertEquals(0, stored("DATAPOINTS"))
    }

    @Test
    fun theAppCloseSyncIsScheduledWhenNotInstantAndThePeriodicSyncOnlyWhenEnabled() {
        // Starting the androidx startup provider initialises WorkManager, so getInstance below has
        // one to return.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brinenix.androidx-startup")
        val workManager = WorkManager.getInstance(context)
        fun works(name: String) = workManager.getWorkInfosForUniqueWork(name).get()

        // With instant sync off and an interval of 60, onAppClose enqueues unique work for the
        // background sync, tagged with the worker class. Periodic sync is not enabled in this
        // config, so no periodic work appears.
        sdkInstance.configureInstance(RemoteConfig(syncConfig = DataSyncConfig(isInstantAppCloseSyncEnabled = false, appCloseSyncInterval = 60)))
        SyncHandler().onAppClose(context)
        val appClose = works("SYNC_TYPE_APP_BACKGROUND_SYNC").single()
        assertEquals(WorkInfo.State.ENQUEUED, appClose.state)
        assertTrue(appClose.tags.contains(DataSyncWorker::class.java.name))
        assertEquals(emptyList<WorkInfo>(), works("SYNC_TYPE_PERIODIC_BACKGROUND_SYNC"))

        // A new RemoteConfig enabling periodic sync with an interval of 900 makes the next
        // onAppClose enqueue the periodic work as well.
        sdkInstance.configureInstance(RemoteConfig(syncConfig = DataSyncConfig(isPeriodicSyncEnabled = true, periodicSyncInterval = 900)))
        SyncHandler().onAppClose(context)
        assertEquals(WorkInfo.State.ENQUEUED, works("SYNC_TYPE_PERIODIC_BACKGROUND_SYNC").single().state)
    }
}

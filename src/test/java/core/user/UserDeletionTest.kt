/*
 * Tests user deletion against Backend. The default instance is pointed at Backend, whose record is
 * reset when each test object is made. An observer records the user-state changes, and deleteUser
 * records each response together with whether its listener ran on the main thread. Each test first
 * tracks an event, so there is pending data, then checks the requests Backend received, the
 * callbacks, the states and the app uuid.
 */
package core.user

import android.os.Looper
import app.analytics.AnalyticsHelper
import app.config.DomainConfig
import app.core.InstanceRegistry
import app.notifier.CoreNotifier
import app.user.state.UserObserver
import app.user.state.UserStateData
import app.user.state.UserStateType
import backend.Backend
import core.storage.StorageFactory
import events.EventProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import response.DeletionResponse
import storage.QueryParams

@RunWith(RobolectricTestRunner::class)
class UserDeletionTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Runs during construction, which happens once per test, so each test starts with Backend
     * freshly started and reset.
     */
    private val sdkInstance = InstanceRegistry.getDefaultInstance()!!.apply {
        initConfig.domain = DomainConfig(Backend.start())
        Backend.reset()
    }
    private val results = mutableListOf<Pair<DeletionResponse, Boolean>>()
    private val states = mutableListOf<UserStateType>()

    /**
     * Gets the details column of every DATAPOINTS row, which holds the events not yet sent.
     */
    private fun events() = StorageFactory.getInstanceComponents(context, sdkInstance).dbAdapter
        .query("DATAPOINTS", QueryParams(arrayOf("details"), null))!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    private fun deleteUser(handler: UserDeletionHandler = UserDeletionHandler(sdkInstance)) {
        // The listener's responses are posted to the main looper, so idling it delivers them
        // before the test asserts.
        handler.deleteUser(context) { results.add(it to (Looper.myLooper() == Looper.getMainLooper())) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Tracking is asynchronous, so the method polls for up to 5 seconds until a row appears. On
     * timeout it returns anyway, and the checks that follow then fail.
     */
    private fun trackEvent() {
        AnalyticsHelper.sendTrackEventTask(context, "viewed", EventProperties(), sdkInstance)
        val deadline = System.currentTimeMillis() + 5000
        while (events().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /**
     * Runs after the property initialisers above, so sdkInstance is already set when the observer
     * is added.
     */
    init {
        CoreNotifier.addUserObserver(sdkInstance, object : UserObserver {
            override fun onStateChange(data: UserStateData) {
                states.add(data.state)
            }
        })
    }

    @Test
    fun deletingAUserFlushesItsDataThenClearsLocalDataOnceTheBackendDeletesIt() {
        trackEvent()
        val uuid = StorageFactory.getRepository(context, sdkInstance).getAppUuid()
        deleteUser()

        // The pending event went first, so the backend knew the user
        assertEquals(listOf("v1/sdkData", "v1/deleteUser"), Backend.received.map { it.path })
        assertEquals(1, results.size)
        assertTrue(results.single().first.isSuccess)
        assertTrue("the listener runs on the main thread", results.single().second)
        // The listener's response carries the same request id that Backend received in the
        // MOE-REQUEST-ID header.
        assertEquals(Backend.received.last().headers["MOE-REQUEST-ID"], results.single().first.requestId)
        assertEquals(listOf(UserStateType.USER_DELETION_STARTED, UserStateType.USER_DELETION_COMPLETED, UserStateType.SESSION_CHANGED), states)
        // The flushed event is gone; the token registration that follows a deletion may track its own at any time
        assertFalse(events().any { "\"viewed\"" in it })
        // A completed deletion gives the app a new uuid.
        assertNotEquals(uuid, StorageFactory.getRepository(context, sdkInstance).getAppUuid())
    }

    @Test
    fun aDeletionTheBackendRefusesKeepsLocalDataAndASecondRequestIsDiscardedWhileOneRuns() {
        trackEvent()
        val uuid = StorageFactory.getRepository(context, sdkInstance).getAppUuid()
        // The deleteUser endpoint answers 500, so the result is a failure. Only
        // USER_DELETION_STARTED is reported, and the uuid stays the same.
        Backend.handle("v1/deleteUser") { Backend.error(500, "down") }
        deleteUser()
        assertFalse(results.single().first.isSuccess)
        assertEquals(listOf(UserStateType.USER_DELETION_STARTED), states)
        assertEquals(uuid, StorageFactory.getRepository(context, sdkInstance).getAppUuid())

        // A handler already marked in progress discards the request: no response is recorded and
        // Backend receives no second deleteUser.
        val busy = UserDeletionHandler(sdkInstance).apply { updateUserDeletionInProgressState(true) }
        deleteUser(busy)
        assertEquals(1, results.size)
        assertEquals(1, Backend.received.count { it.path == "v1/deleteUser" })
    }
}

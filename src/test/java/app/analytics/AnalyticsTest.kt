/*
 * Checks, under Robolectric, that the analytics helper stores user attributes and events for the
 * instance registered for the test app id and reports them to tracking observers. It also checks
 * that an unknown app id or a malformed ISO date stores and reports nothing. Before each test,
 * newStart resets the storage for the app id and adds an observer that appends to tracked. Work
 * queued on the instance's executor is awaited with awaitTasks before storedEvents reads the
 * events table, so the checks depend on that order.
 */
package app.analytics

import app.core.InstanceRegistry
import app.notifier.CoreNotifier
import attribute.AttributeLevel
import core.storage.StorageFactory
import entity.AppStatus
import entity.Gender
import events.EventProperties
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import storage.QueryParams
import tracking.TrackingData
import tracking.TrackingEventType
import tracking.TrackingObserver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val appId = "BRINENIX01"
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The !! makes construction of the test class fail when no instance is registered for the app
     * id, and with it every test.
     */
    private val instance = InstanceRegistry.getInstanceForAppId(appId)!!
    /**
     * Filled from observer callbacks, which may come on another thread, so the writes and the main
     * assertions lock on the list itself.
     */
    private val tracked = mutableListOf<TrackingData>()

    @Before
    fun newStart() {
        StorageFactory.removeInstance(appId)
        CoreNotifier.addTrackingObserver(instance, object : TrackingObserver {
            override fun onAction(data: TrackingData) {
                synchronized(tracked) { tracked += data }
            }
        })
    }

    /** Waits for the tasks queued on the instance's executor. */
    private fun awaitTasks() {
        // A marker task queued behind the earlier ones. When it counts down, the tasks queued
        // before it have run, provided the executor takes them in order on one thread, as
        // SdkCoreTest expects. The wait fails the test after 10 seconds.
        val done = CountDownLatch(1)
        instance.taskHandler.execute(Runnable { done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    /**
     * Reads the details column of every DATAPOINTS row and parses each as a JSON object. The
     * cursor is moved once per index up to its count and closed by use; a null cursor fails
     * through !!.
     */
    private fun storedEvents() = StorageFactory.getInstanceComponents(context, instance).getDbAdapter()
        .query("DATAPOINTS", QueryParams(arrayOf("details"), null))!!
        .use { c -> List(c.count) { c.moveToNext(); Json.parseToJsonElement(c.getString(0)).jsonObject } }

    @Test
    fun attributesAndEventsAreStoredForTheInstanceOfTheAppId() {
        AnalyticsHelper.setUserEmail(context, "a@b.c", appId)
        AnalyticsHelper.setUserFirstName(context, "Ann", appId)
        AnalyticsHelper.setUserLastName(context, "Lee", appId)
        AnalyticsHelper.setUserGender(context, Gender.FEMALE, appId)
        AnalyticsHelper.setUserMobile(context, "12345", appId)
        AnalyticsHelper.setUserName(context, "ann", appId)
        AnalyticsHelper.updateUserAttribute(context, "plan", 3, appId)
        AnalyticsHelper.setUserAttributeISODate(context, "joined", "2024-05-01T10:15:30.000Z", appId)
        AnalyticsHelper.setLastKnownLocation(context, 1.5, 2.5, appId)
        AnalyticsHelper.setUniqueId(context, "u-1", appId)
        val user = StorageFactory.getRepository(context, instance)
        // Listed in the order of the setters above, so the mapped values line up one for one with
        // the expected list. For example, Gender.FEMALE reads back as female, the number 3 as 3,
        // and the location 1.5, 2.5 as 1.5,2.5.
        val names = listOf("USER_ATTRIBUTE_USER_EMAIL", "USER_ATTRIBUTE_USER_FIRST_NAME", "USER_ATTRIBUTE_USER_LAST_NAME",
            "USER_ATTRIBUTE_USER_GENDER", "USER_ATTRIBUTE_USER_MOBILE", "USER_ATTRIBUTE_USER_NAME", "plan", "joined",
            "last_known_location", "USER_ATTRIBUTE_UNIQUE_ID")
        assertEquals(
            listOf("a@b.c", "Ann", "Lee", "female", "12345", "ann", "3", "2024-05-01T10:15:30.000Z", "1.5,2.5", "u-1"),
            names.map { user.getAttribute(it, AttributeLevel.PROJECT)?.value }
        )
        assertEquals(listOf("NUMBER", "TIMESTAMP", "LOCATION"),
            listOf("plan", "joined", "last_known_location").map { user.getAttribute(it, AttributeLevel.PROJECT)?.dataType })
        // The alias replaces the unique id u-1 set earlier, so getUserUniqueId gives u-2.
        AnalyticsHelper.setUserAlias(context, "u-2", appId)
        assertEquals("u-2", user.getUserUniqueId())

        AnalyticsHelper.setUserIdentity(context, mapOf("email" to "a@b.c"), appId)
        AnalyticsHelper.trackEventForApp(context, "purchase", EventProperties().addAttribute("amount", 10), appId)
        // No app id is passed here, yet viewed is expected among this instance's events, so the
        // call reaches the same instance.
        AnalyticsHelper.trackEvent(context, "viewed", EventProperties().setNonInteractive())
        AnalyticsHelper.setAppStatus(context, AppStatus.INSTALL, appId)
        // Events are stored on the executor, so reading the table before this wait could miss
        // them.
        awaitTasks()
        assertEquals(mapOf("email" to "a@b.c"), AnalyticsHelper.getUserIdentities(context, appId))
        val events = storedEvents()
        assertEquals(listOf("purchase", "viewed", "INSTALL"), events.map { it["name"]!!.jsonPrimitive.content })
        assertEquals("10", events[0]["attributes"]!!.jsonObject["amount"]!!.jsonPrimitive.content)
        // setNonInteractive shows in the stored JSON as nonInteractive set to true.
        assertEquals("true", events[1]["nonInteractive"]!!.jsonPrimitive.content)
        assertTrue(StorageFactory.getDeviceRepository(context, instance).isInstalled())
        synchronized(tracked) {
            assertEquals(listOf("purchase", "viewed", "INSTALL"),
                tracked.filter { it.action == TrackingEventType.EVENT_TRACKED }.map { it.data.getString("eventName") })
            // Eleven names: the ten set above, plus USER_ATTRIBUTE_UNIQUE_ID a second time for the
            // alias.
            assertEquals(names + "USER_ATTRIBUTE_UNIQUE_ID",
                tracked.filter { it.action == TrackingEventType.USER_ATTRIBUTE_TRACKED }.map { it.data.getString("name") })
        }
    }

    @Test
    fun anUnknownAppIdOrAMalformedDateStoresNothing() {
        // Cleared first so the log checks below see only this test's messages.
        ShadowLog.clear()
        AnalyticsHelper.setAppStatus(context, AppStatus.UPDATE, "UNKNOWN")
        AnalyticsHelper.setUserEmail(context, "a@b.c", "UNKNOWN")
        AnalyticsHelper.trackEventForApp(context, "purchase", EventProperties(), "UNKNOWN")
        // Only the setAppStatus message is checked here. The other two calls with an unknown id
        // are checked through the empty storage and tracked list at the end.
        assertTrue(ShadowLog.getLogs().any { "setAppStatus() : Instance not found" in it.msg })

        // Month 13 and day 45 fail parsing, and the failure is expected to be logged with its
        // throwable rather than thrown.
        AnalyticsHelper.setUserAttributeISODate(context, "joined", "2024-13-45T10:00:00Z", appId)
        assertTrue(ShadowLog.getLogs().any { "setUserAttributeISODate()" in it.msg && it.throwable != null })
        // A word instead of a date. Only its effect is checked: no joined attribute is stored.
        AnalyticsHelper.setUserAttributeISODate(context, "joined", "yesterday", appId)
        awaitTasks()
        val user = StorageFactory.getRepository(context, instance)
        assertNull(user.getAttribute("USER_ATTRIBUTE_USER_EMAIL", AttributeLevel.PROJECT))
        assertNull(user.getAttribute("joined", AttributeLevel.PROJECT))
        // Nothing reaches the events table or the observer from any of the calls above.
        assertEquals(0, storedEvents().size)
        assertEquals(emptyList<TrackingData>(), tracked)
    }
}

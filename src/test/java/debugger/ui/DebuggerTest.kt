/*
 * Drives the debugger screen under Robolectric and checks it against the debugger settings kept in
 * the default instance's storage. Each test starts with no stored settings and launches the
 * activity with a log level in its intent. It then polls the screen's text views, idling the main
 * looper, until the view model's background work has shown the expected text. It reads back the
 * stored settings and the session id in preferences. This shows that opening starts a two-hour
 * window, extending renews it under a new session, and disabling resets it. An already running
 * window is shown as it is, while an expired or never-expiring one is replaced.
 */
package debugger.ui

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.core.InstanceRegistry
import app.model.logging.DebuggerSettings
import app.testinapp.TestInAppEvent
import com.brinenix.R
import core.storage.StorageFactory
import inapp.InAppModule
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebuggerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sdkInstance = InstanceRegistry.getDefaultInstance()!!
    /**
     * A getter, so each use asks the factory again for the default instance's repository instead
     * of holding one.
     */
    private val stored get() = StorageFactory.getRepository(context, sdkInstance)
    /**
     * Read fresh on each use. The tests expect it set while a window the screen started or
     * extended is running, and null after disabling or when a stored window is only shown.
     */
    private val sessionId get() = StorageFactory.getInstanceComponents(context, sdkInstance).getPreferences().getString("debugger_session_id", null)
    /**
     * Two hours in milliseconds, 7,200,000, used with a 5-second slack in the expiry checks.
     */
    private val twoHours = 2 * 60 * 60 * 1000L

    /**
     * Runs before each test, so every test starts with no stored debugger window.
     */
    @Before
    fun noWindow() = stored.clearDebuggerSettings()

    /**
     * Takes the activity through setup, which runs create, start and resume, with the log level as
     * an intent extra.
     */
    private fun open(logLevel: Int) = Robolectric.buildActivity(
        DebuggerActivity::class.java,
        Intent(context, DebuggerActivity::class.java).putExtra(DebuggerActivity.EXTRA_LOG_LEVEL, logLevel)
    ).setup().get()

    /** The screen's text once the view model's background work has shown [expected]. */
    private fun DebuggerActivity.waitFor(id: Int, expected: (String) -> Boolean): String {
        // Up to 100 rounds about 20 ms apart, so the wait is bounded near two seconds. On timeout
        // the current text is returned and the caller's assertion reports the mismatch.
        repeat(100) {
            // Runs the tasks posted to the main thread, so results the background work delivers
            // reach the views.
            shadowOf(Looper.getMainLooper()).idle()
            val text = findViewById<TextView>(id).text.toString()
            if (expected(text)) return text
            Thread.sleep(20)
        }
        return findViewById<TextView>(id).text.toString()
    }

    @Test
    fun openingStartsATwoHourWindowThatExtendsAndDisables() {
        // Nothing is stored, so opening at level 3 must start a fresh window.
        val screen = open(3)
        assertEquals("ENABLED", screen.waitFor(R.id.debugger_state) { it == "ENABLED" })
        // A full two-hour window renders as 120 minutes; the wait only needs some text to appear.
        assertEquals("120 min left", screen.waitFor(R.id.debugger_remaining_time) { it.isNotEmpty() })
        val window = stored.getDebuggerSettings()
        assertEquals(3, window.logLevel)
        // The expiry must lie between two hours minus 5 seconds and two hours from now; the slack
        // covers the time setup took.
        assertTrue(window.isEnabled && window.expiryTime - System.currentTimeMillis() in twoHours - 5_000..twoHours)
        assertTrue(screen.waitFor(R.id.debugger_settings) { it.startsWith("log level 3, enabled true") }.isNotEmpty())
        // Kept to prove that extending replaces the session.
        val firstSession = sessionId!!

        // Extending sets the end two hours from now, under a new session
        Thread.sleep(5)
        // The 5 ms pause before this click lets the extended expiry come out strictly later than
        // the first one.
        screen.findViewById<TextView>(R.id.debugger_extend).performClick()
        // The settings text ends with the expiry, so a different ending means the extended window
        // has been shown.
        screen.waitFor(R.id.debugger_settings) { !it.endsWith("${window.expiryTime}") }
        assertTrue(stored.getDebuggerSettings().expiryTime > window.expiryTime)
        // Polls up to 100 times, 20 ms apart, for the session id to change before asserting.
        repeat(100) { if (sessionId == firstSession) Thread.sleep(20) }
        assertNotEquals(firstSession, sessionId)
        assertEquals("120 min left", screen.waitFor(R.id.debugger_remaining_time) { true })

        screen.findViewById<TextView>(R.id.debugger_disable).performClick()
        assertEquals("DISABLED", screen.waitFor(R.id.debugger_state) { it == "DISABLED" })
        // Disabling stores level 0, disabled, with expiry -1, and removes the session id.
        assertEquals(DebuggerSettings(0, false, -1L), stored.getDebuggerSettings())
        assertEquals(null, sessionId)
        assertEquals("0 min left", screen.waitFor(R.id.debugger_remaining_time) { it == "0 min left" })
    }

    @Test
    fun aRunningWindowIsShownAsItIsAndANeverExpiringOneIsReplacedByTwoHours() {
        // A window with 30 minutes left, stored before the screen opens.
        val expiry = System.currentTimeMillis() + 30 * 60 * 1000L
        stored.storeDebuggerSettings(DebuggerSettings(4, true, expiry))
        // Opened at level 2. The stored level 4 window must be shown and kept unchanged, and no
        // session id is written for it.
        val screen = open(2)
        assertEquals("ENABLED", screen.waitFor(R.id.debugger_state) { it == "ENABLED" })
        assertTrue(screen.waitFor(R.id.debugger_settings) { it.isNotEmpty() }.startsWith("log level 4, enabled true, expiry $expiry"))
        assertEquals(DebuggerSettings(4, true, expiry), stored.getDebuggerSettings())
        assertEquals(null, sessionId)

        // An expired window's events go with it: the new window shows none
        stored.storeDebuggerSettings(DebuggerSettings(4, true, System.currentTimeMillis() - 1))
        // An event cached before the next screen opens; the renewed screen must not list it.
        InAppModule.getCache(sdkInstance).addTestEvent(TestInAppEvent("MOE_IN_APP_SHOWN", JsonObject(mapOf("campaign_id" to JsonPrimitive("old"))), "1"))
        // The stored window ended a millisecond ago, so opening at level 3 replaces it.
        val renewed = open(3)
        renewed.waitFor(R.id.debugger_settings) { it.startsWith("log level 3") }
        assertEquals("", renewed.waitFor(R.id.debugger_events) { it.isEmpty() })

        // What the remote config stores never expires for RemoteLogManager, yet the screen starts its own window
        stored.storeDebuggerSettings(DebuggerSettings(1, true, -1L))
        // The stored expiry of -1 is not reused: level 5 and a new expiry about two hours ahead
        // are stored.
        val other = open(5)
        other.waitFor(R.id.debugger_settings) { it.startsWith("log level 5") }
        assertEquals(5, stored.getDebuggerSettings().logLevel)
        // Uses the same 5-second slack as the first test.
        assertTrue(stored.getDebuggerSettings().expiryTime > System.currentTimeMillis() + twoHours - 5_000)
    }
}

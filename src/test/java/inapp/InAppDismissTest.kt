/*
 * Shows three native campaigns on one host activity through the base class's open helper, counting
 * on-screen in-apps with inApps and log lines with logged. The first campaign has a two-second
 * dismiss interval and must be gone once the main looper's clock moves two seconds. A
 * landscape-only campaign is refused and logged. A timed campaign whose activity is destroyed
 * first must log no auto-dismiss.
 */
package inapp

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppDismissTest : InAppScreen() {
    @Test
    fun anInAppLeavesAfterItsIntervalUnlessItsActivityGoesFirstAndAnUnsupportedOrientationIsNotShown() {
        val (sdk, controller) = open(
            "TIMED",
            native("brief", 3, "", """"dismiss_interval":2,""", """{"id":1,"type":"text","content":"Brief"}"""),
            native("landscape", 2, "", """"orientations":["LANDSCAPE"],""", """{"id":1,"type":"text","content":"Wide"}"""),
            native("pending", 1, "", """"dismiss_interval":2,""", """{"id":1,"type":"text","content":"Pending"}""")
        )
        val activity = controller.get()
        assertEquals(1, activity.inApps(20000).size)
        // Advances the main looper's clock by exactly the two-second interval, so the posted
        // dismissal runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        sdk.settle()
        assertTrue(activity.inApps(20000).isEmpty())
        assertEquals(1, logged("onAutoDismiss() : campaignId: brief"))

        sdk.show("landscape")
        assertTrue(activity.inApps(20000).isEmpty())
        // Not shown, and the refusal is logged once with the campaign id.
        assertEquals(1, logged("orientation not supported, landscape"))

        sdk.show("pending")
        assertEquals(1, activity.inApps(20000).size)
        // The host is destroyed before the interval ends. The three seconds idled next are more
        // than the interval, so a dismissal still pending would have logged.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0, logged("onAutoDismiss() : campaignId: pending"))
    }
}

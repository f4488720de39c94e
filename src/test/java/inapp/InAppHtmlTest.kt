/*
 * Opens an HTML campaign and checks that its container's first child is a web view loaded with the
 * campaign's HTML. It then sends a back key press to the container and checks that the in-app is
 * gone once the main looper has run.
 */
package inapp

import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppHtmlTest : InAppScreen() {
    @Test
    fun anHtmlInAppLoadsItsPageInItsContainerAndBackDismissesIt() {
        val html = "<html><body><h1>Welcome</h1></body></html>"
        val activity = open("HTML", campaign("page", 1, ""","inapp_type":"HTML"""", """"html":"$html"""")).second.get()
        val container = activity.inApps(20001).single() as ViewGroup
        // Robolectric's web view shadow records the last loadDataWithBaseURL call, so its data
        // must equal the payload's HTML exactly.
        assertEquals(html, shadowOf(container.getChildAt(0) as WebView).lastLoadDataWithBaseURL.data)

        container.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.inApps(20001).isEmpty())
    }
}

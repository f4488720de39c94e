/*
 * Opens an instance with two non-intrusive nudges at BOTTOM_RIGHT: an image nudge of priority 2
 * and a text nudge of priority 1. It checks that the single nudge shown at app open takes the
 * position's gravity and margins, and that tapping it reveals its controls. It then asks for the
 * second nudge and checks that it is refused and logged, because the position already holds a
 * nudge.
 */
package inapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppNudgeTest : InAppScreen() {
    @Test
    fun aNudgeTakesItsPositionAnImageNudgeShowsItsControlsOnTapAndAPositionHoldsOneNudge() {
        // Begins with a comma because campaign() appends the meta right after the priority.
        val nudge = ""","template_type":"NON_INTRUSIVE""""
        // Ends with a comma because native() puts this text just before "primary_container".
        val position = """"position":"BOTTOM_RIGHT","""
        val (sdk, controller) = open(
            "NUDGE",
            native("gif", 2, nudge, position, """{"id":1,"type":"image","content":"{pictures}wave.gif","style":{"width":50,"height":25}}"""),
            native("text", 1, nudge, position, """{"id":1,"type":"text","content":"Later","style":{"width":50}}""")
        )
        val activity = controller.get()
        // single() fails unless exactly one in-app view with id 20000 was added to the decor view.
        val shown = activity.inApps(20000).single()
        val params = shown.layoutParams as FrameLayout.LayoutParams
        val meta = ImageNudgeUtils.getViewCreationMeta(context)
        assertEquals(android.view.Gravity.BOTTOM or android.view.Gravity.END, params.gravity)
        assertEquals(16, params.rightMargin)
        // The navigation bar height is added so the nudge sits above the bar.
        assertEquals(18 + meta.navigationBarHeight, params.bottomMargin)

        val nudgeLayout = ((shown as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as FrameLayout
        assertTrue(nudgeLayout.getChildAt(0) is ImageView)
        val controls = nudgeLayout.getChildAt(1) as FrameLayout
        // Hiding the controls first proves that the tap, and not the first layout, makes them
        // visible.
        controls.visibility = View.GONE
        nudgeLayout.performClick()
        assertEquals(View.VISIBLE, controls.visibility)
        assertTrue(controls.getChildAt(0) is Button)
        // Expanded by its control, the picture keeps its style's 2:1
        (controls.getChildAt(0) as Button).performClick()
        val picture = nudgeLayout.getChildAt(0).layoutParams
        // Style 50 by 25 gives width/2 == height; the delta of 1 allows for pixel rounding.
        assertEquals(picture.width / 2.0, picture.height.toDouble(), 1.0)

        sdk.show("text")
        assertEquals(1, activity.inApps(20000).size)
        assertEquals(1, logged("another campaign visible at the position: BOTTOM_RIGHT, cannot show campaign text"))
    }
}

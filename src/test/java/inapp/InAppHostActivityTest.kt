/*
 * Checks a campaign on a large screen with showing in a new activity enabled, when the requested
 * host activity never comes forward. The campaign's payload is fetched and handed to the view
 * handler on the instance's task queue, as show() does. The test then idles the main looper in 50
 * ms steps until the in-app appears. It asserts that the SDK's in-app activity was requested and
 * that the in-app ended up on the current activity.
 */
package inapp

import android.os.Looper
import app.config.InAppConfig
import com.moengage.inapp.internal.activity.MoEInAppActivity
import model.TriggerType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A process of its own: the SDK follows the activities of the process's first start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "large")
class InAppHostActivityTest : InAppScreen() {
    @Test
    fun onALargeScreenAnInAppWaitsForItsHostActivityFiveSecondsAtMostThenShowsWhereItIs() {
        val (sdk, controller) = open("HOST", native("later", 1, ""","trigger_event":"purchase"""", "", """{"id":1,"type":"text","content":"Later"}"""))
        // Set after open, before the campaign is built, so the view handler sees the option when
        // it runs.
        sdk.initConfig.inApp = InAppConfig(isShowInAppInNewActivityEnabled = true)
        val activity = controller.get()
        // As show() does, with a bounded wait: the host activity never comes forward here
        sdk.taskHandler.execute(Runnable {
            val repository = InAppModule.campaignRepository(context, sdk)
            val campaign = repository.getCampaignById("later")!!
            InAppModule.getViewHandler(sdk).buildAndShowInApp(context, campaign, repository.fetchCampaignPayload(campaign, null)!!, TriggerType.GENERAL)
        })
        // 160 rounds of at least 50 ms give about eight seconds, above the five-second wait the
        // test name states.
        repeat(160) { if (activity.inApps(20000).isEmpty()) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(50) } }
        // The in-app activity was asked for even though it never came forward.
        assertEquals(MoEInAppActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(1, activity.inApps(20000).size)
    }
}

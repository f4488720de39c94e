/*
 * Drives one posted push through a Robolectric app from tap to clear. The notification's content
 * intent is replayed into the push tracker activity, which must start MainActivity with the
 * campaign extras, remove the notification and record a click event. Its delete intent is replayed
 * into the push worker service, which must hand the payload to the listener's clear callback. The
 * test then checks that a payload flagged to dismiss previous notifications replaces only the most
 * recently posted one.
 */
package app.push

import android.content.Context
import android.os.Bundle
import app.push.PushSupport.deliver
import app.push.PushSupport.events
import app.push.PushSupport.notifications
import app.push.PushSupport.title
import com.brinenix.MainActivity
import com.moengage.pushbase.activities.PushTracker
import com.moengage.pushbase.internal.MoEPushWorker
import com.moengage.pushbase.push.PushMessageListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClickClearTest {

    @Test
    fun clickingOpensTheAppClearingIsToldAndDismissPreviousReplaces() {
        PushSupport.startApp()
        val cleared = mutableListOf<String?>()
        // The listener is set after startApp, so it replaces the one the app's manager already
        // holds. Only the campaign id of each cleared payload is kept.
        PushSupport.useListener(object : PushMessageListener() {
            override fun onNotificationCleared(context: Context, payload: Bundle) {
                cleared += payload.getString("gcm_campaign_id")
            }
        })
        deliver("gcm_campaign_id" to "c1", "gcm_title" to "First", "gcm_message" to "m")
        val shown = notifications().single()

        // The intent saved inside the PendingIntent is what a tap would send. Creating the tracker
        // activity with it runs the click handling.
        Robolectric.buildActivity(PushTracker::class.java, shadowOf(shown.contentIntent).savedIntent).create()
        PushSupport.settle()
        val opened = shadowOf(PushSupport.context as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("c1", opened.getStringExtra("gcm_campaign_id"))
        assertTrue(notifications().isEmpty())
        assertTrue(PushSupport.eventually { events().any { it.first == "NOTIFICATION_CLICKED" } })

        // The delete intent goes to the worker as a service start command, as a swipe-away would
        // send it.
        Robolectric.buildService(MoEPushWorker::class.java, shadowOf(shown.deleteIntent).savedIntent).create().startCommand(0, 1)
        PushSupport.settle()
        assertEquals(listOf("c1"), cleared)

        deliver("gcm_campaign_id" to "c2", "gcm_title" to "Second", "gcm_message" to "m")
        deliver("gcm_campaign_id" to "c3", "gcm_title" to "Third", "gcm_message" to "m")
        assertEquals(setOf("Second", "Third"), notifications().map { it.title() }.toSet())
        // With c2 and c3 showing, the flag on c4 removes only Third, the latest one, so Second
        // stays.
        deliver("gcm_campaign_id" to "c4", "gcm_title" to "Fourth", "gcm_message" to "m", "gcm_dismiss_previous" to "true")
        assertEquals(setOf("Second", "Fourth"), notifications().map { it.title() }.toSet())
    }
}

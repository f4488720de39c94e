/*
 * Shows that a notification built by the app's own PushMessageListener is posted and reported back
 * to that listener. This happens once the remote config turns on heads-up rendering and the push
 * names a high-importance channel. PushSupport starts the app, installs the listener and delivers
 * a push built from key-value pairs, and notifications() and title() read back what was posted.
 */
package app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.model.config.RemoteConfig
import app.model.config.RemoteNotificationConfig
import app.model.config.RemotePushConfig
import app.push.PushSupport.deliver
import app.push.PushSupport.notifications
import app.push.PushSupport.title
import com.brinenix.R
import com.moengage.pushbase.push.PushMessageListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payload.NotificationPayload

/**
 * A process of its own: the push module keeps the instance of the process's first start, whose
 * remote config this test sets.
 */
@RunWith(RobolectricTestRunner::class)
class AppBuiltPushTest {

    @Test
    fun aNotificationTheAppBuildsIsPostedAndToldWithHeadsUpOnAHighImportanceChannel() {
        // The listener, config and channel set below all act on the instance this start creates.
        PushSupport.startApp()
        val posted = mutableListOf<String?>()
        PushSupport.useListener(object : PushMessageListener() {
            // The posted title is "App's own" rather than the pushed "Now", so the builder
            // returned here is the one that gets posted.
            override fun onCreateNotification(context: Context, payload: NotificationPayload) =
                NotificationCompat.Builder(context, payload.channelId).setSmallIcon(R.drawable.ic_push_small).setContentTitle("App's own")

            // Collecting the campaign id here shows that the app was told of the notification
            // after it was posted.
            override fun onPostNotificationReceived(context: Context, payload: Bundle) {
                posted += payload.getString("gcm_campaign_id")
            }
        })
        PushSupport.instance.configureInstance(RemoteConfig(pushConfig = RemotePushConfig(RemoteNotificationConfig(isHeadsUpRenderingEnabled = true))))
        PushSupport.manager.createNotificationChannel(NotificationChannel("urgent", "Urgent", NotificationManager.IMPORTANCE_HIGH))
        // The channel id names the high-importance channel created just above.
        deliver("gcm_campaign_id" to "c1", "gcm_title" to "Now", "gcm_message" to "m", "gcm_channel_id" to "urgent")
        assertEquals(listOf("App's own"), notifications().map { it.title() })
        assertEquals(listOf("c1"), posted)
    }
}

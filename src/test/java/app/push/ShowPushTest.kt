/*
 * Delivers FCM payloads through the shared test app and checks what gets posted. The first test
 * sends a full campaign with a channel, a served image and two actions. It expects a big-picture
 * notification, a stored campaign, and received and shown events, then sends four payloads that
 * must all be dropped. The second test checks that an animated image is saved under the instance's
 * files directory and exposed through the SDK file provider URI. The third checks that a missing
 * permission, another app id and the inbox-only flag each block posting. It also checks that under
 * a collapse key the later-expiring campaign stays, and that auto-dismiss becomes a notification
 * timeout.
 */
package app.push

import android.Manifest
import android.app.Application
import android.app.Notification
import app.push.PushSupport.deliver
import app.push.PushSupport.events
import app.push.PushSupport.notifications
import app.push.PushSupport.title
import app.push.notification.PushComponentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShowPushTest {

    @Test
    fun aPushIsShownAndPayloadsThatFailTheChecksAreNot() {
        PushSupport.startApp()
        deliver(
            "gcm_campaign_id" to "c1", "gcm_title" to "Sale", "gcm_message" to "Half price",
            "gcm_channel_id" to "moe_default_channel", "gcm_image_url" to PushSupport.serveImage("sale.png"),
            "gcm_actions" to """[{"id":"a1","name":"navigate","title":"Open"},{"id":"a2","name":"remindLater","title":"Later"}]"""
        )
        val shown = notifications().single()
        assertEquals("Sale", shown.title())
        assertEquals("Half price", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("moe_default_channel", shown.channelId)
        assertEquals(Notification.BigPictureStyle::class.java.name, shown.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(listOf("Open", "Later"), shown.actions.map { it.title.toString() })
        assertNotNull(shown.contentIntent)
        assertNotNull(shown.deleteIntent)
        assertTrue(PushComponentProvider.getStorage(PushSupport.context, PushSupport.instance).doesCampaignExist("c1"))
        // The events are written off the main thread, so this polls instead of asserting once.
        assertTrue(PushSupport.eventually {
            events().map { it.first }.containsAll(listOf("NOTIFICATION_RECEIVED", "NOTIFICATION_SHOWN"))
        })

        // Not posted: no title, expired, shown already, silent
        deliver("gcm_campaign_id" to "c2", "gcm_message" to "No title")
        // An expiry of 1000 lies long before now, so c3 is dropped as expired. The next payload
        // reuses campaign id c1, which is already stored.
        deliver("gcm_campaign_id" to "c3", "gcm_title" to "Old", "gcm_message" to "m", "gcm_expiry" to "1000")
        deliver("gcm_campaign_id" to "c1", "gcm_title" to "Sale", "gcm_message" to "Again")
        deliver("gcm_campaign_id" to "c4", "gcm_title" to "t", "gcm_message" to "m", "gcm_notificationType" to "gcm_silentNotification")
        assertEquals(listOf("Sale"), notifications().map { it.title() })
    }

    @Test
    fun anAnimatedImageIsSharedThroughTheFileProvider() {
        PushSupport.startApp()
        deliver(
            "gcm_campaign_id" to "c5", "gcm_title" to "Moving", "gcm_message" to "m",
            "gcm_animated_image_url" to PushSupport.serveImage("dance.gif")
        )
        val picture = notifications().single().extras.getParcelable(Notification.EXTRA_PICTURE_ICON, android.graphics.drawable.Icon::class.java)
        // The URI path is built from the instance id, the campaign id and the file name the image
        // was served under.
        assertEquals("content://com.brinenix.sdk.fileprovider/sdk/${PushSupport.instance.instanceMeta.instanceId}/c5/dance.gif", picture!!.uri.toString())
        assertTrue(File(PushSupport.context.filesDir, "sdk/${PushSupport.instance.instanceMeta.instanceId}/c5/dance.gif").exists())
    }

    @Test
    fun theDisplayChecksFollowPermissionAppInboxCollapseKeyAndDismissTime() {
        PushSupport.startApp()
        shadowOf(PushSupport.context as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        deliver("gcm_campaign_id" to "c1", "gcm_title" to "No permission", "gcm_message" to "m")
        shadowOf(PushSupport.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        deliver("gcm_campaign_id" to "c2", "gcm_title" to "Other app", "gcm_message" to "m", "moe_app_id" to "OTHER")
        deliver("gcm_campaign_id" to "c3", "gcm_title" to "Inbox", "gcm_message" to "m", "gcm_inbox_only" to "true")
        assertTrue(notifications().isEmpty())
        // Nothing is posted for the inbox-only campaign, but it is still stored.
        assertTrue(PushComponentProvider.getStorage(PushSupport.context, PushSupport.instance).doesCampaignExist("c3"))

        // Under one collapse key a campaign that expires sooner than the one shown is older
        deliver("gcm_campaign_id" to "c4", "gcm_title" to "Newer", "gcm_message" to "m", "gcm_collapse_key" to "k", "gcm_expiry" to "4000000000")
        // c5 arrives after c4 under the same key but expires sooner, so it is treated as older and
        // c4 stays shown.
        deliver("gcm_campaign_id" to "c5", "gcm_title" to "Older", "gcm_message" to "m", "gcm_collapse_key" to "k", "gcm_expiry" to "3900000000")
        // Auto-dismiss is given as an absolute time in seconds. Sixty seconds ahead should give a
        // timeoutAfter near 60000 ms, with 5 seconds of slack for the time delivery takes.
        val dismissAt = System.currentTimeMillis() / 1000 + 60
        deliver("gcm_campaign_id" to "c6", "gcm_title" to "Brief", "gcm_message" to "m", "gcm_auto_dismiss" to "$dismissAt")
        assertEquals(listOf("Newer", "Brief"), notifications().map { it.title() })
        assertEquals(60_000.0, notifications().last().timeoutAfter.toDouble(), 5_000.0)
    }
}

/*
 * Drives MainActivity under Robolectric the way its Flutter side would, through the send helper,
 * and compares each Reply with what the two channels should answer. Each test builds and starts a
 * fresh activity with start(). The tests cover the time-zone channel, the badge channel with and
 * without a launcher that takes the badge broadcast, clearing posted notifications, methods
 * neither channel knows, and the dialogs shown when the security provider check fails. The default
 * time zone belongs to the whole JVM, so restoreZone resets it after every test to the zone
 * captured when the test object was made.
 */
package com.brinenix

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The tests send only on these two names, so they must match the channel names MainActivity
     * registers.
     */
    private val timeZoneChannel = "sample_time_zone_flutter_channel"
    private val badgeChannel = "notification_badge_channel"
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Captured when JUnit creates the test object, which it does once per test method, before the
     * test changes the zone.
     */
    private val defaultZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible. Idling the
     * main looper then runs work the activity posted while starting, such as the dialogs the later
     * tests inspect.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Adds a Google Play services package to the shadow package manager; enabled = false models it
     * installed but disabled. Tests that skip this leave the package absent, and the
     * resolvable-failure test then expects a dialog pointing at its store page.
     */
    private fun installPlayServices(enabled: Boolean = true) {
        val info = PackageInfo().apply {
            packageName = "com.google.android.gms"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; this.enabled = enabled }
        }
        shadowOf(context.packageManager).installPackage(info)
    }

    @Test
    fun timeZoneAnswersTheDefaultZoneAndItsOffsetInSeconds() {
        val activity = start().get()
        // The zone is changed after start, so the reply must read the default zone at call time.
        // Kolkata is UTC+5:30, giving 5.5 × 3600 = 19800 seconds.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        assertEquals(Reply("success", mapOf("timezone" to "Asia/Kolkata", "gmt_offset" to 19800)),
            activity.send(timeZoneChannel, "get_native_time_zone"))
        // Etc zone names use the reversed POSIX sign, so Etc/GMT+3 is UTC−3 and the expected
        // offset is −3 × 3600 = −10800.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+3"))
        assertEquals(Reply("success", mapOf("timezone" to "Etc/GMT+3", "gmt_offset" to -10800)),
            activity.send(timeZoneChannel, "get_native_time_zone"))
    }

    @Test
    fun badgeCountReachesALauncherThatSupportsBadges() {
        val activity = start().get()
        // No launcher that takes badges yet
        assertEquals(Reply("success", false), activity.send(badgeChannel, "isAppBadgeSupported"))
        // With no supporting launcher, updateBadgeCount still replies success with null; it does
        // not report an error.
        assertEquals(Reply("success", null), activity.send(badgeChannel, "updateBadgeCount", mapOf("count" to "5")))

        // A launcher that takes the standard badge broadcast
        val launcher = "fr.neamar.kiss"
        val home = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = launcher; name = "$launcher.Home" } }
        val counter = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = launcher; name = "$launcher.Badge" } }
        val pm = shadowOf(context.packageManager)
        // Both intents resolve to the same package, so the launcher found for the home intent is
        // also one that receives the badge broadcast.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
        pm.addResolveInfoForIntent(Intent("android.intent.action.BADGE_COUNT_UPDATE"), counter)

        // Reads the count from the newest badge broadcast. A missing extra would read as −1, so a
        // 0 here means a broadcast that set zero.
        fun lastCount() = shadowOf(context as android.app.Application).broadcastIntents
            .last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }.getIntExtra("badge_count", -1)
        assertEquals(Reply("success", null), activity.send(badgeChannel, "updateBadgeCount", mapOf("count" to "5")))
        assertEquals(5, lastCount())
        // "3.7" does not parse as a whole number, and the count sent falls back to 0.
        activity.send(badgeChannel, "updateBadgeCount", mapOf("count" to "3.7"))
        assertEquals(0, lastCount())
        // An Int argument is accepted as well as a numeric string.
        activity.send(badgeChannel, "updateBadgeCount", mapOf("count" to 7))
        assertEquals(7, lastCount())
        // With no arguments at all, the count sent is 0.
        activity.send(badgeChannel, "updateBadgeCount")
        assertEquals(0, lastCount())
        activity.send(badgeChannel, "updateBadgeCount", mapOf("count" to "4"))
        // After a count of 4, removeBadge is expected to broadcast 0.
        assertEquals(Reply("success", null), activity.send(badgeChannel, "removeBadge"))
        assertEquals(0, lastCount())
    }

    @Test
    fun clearNotificationBadgesCancelsEveryPostedNotification() {
        val activity = start().get()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT))
        // Posts two notifications, with ids 0 and 1, on channel "c". The channel is created first
        // because Notification.Builder needs an existing channel id.
        repeat(2) { manager.notify(it, Notification.Builder(context, "c").setSmallIcon(android.R.drawable.star_on).build()) }
        assertEquals(2, shadowOf(manager).allNotifications.size)
        assertEquals(Reply("success", true), activity.send(badgeChannel, "clear_notification_badges"))
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        val activity = start().get()
        // Each channel knows only its own methods: a near-miss name, or a name that belongs to the
        // other channel, gets notImplemented.
        assertEquals(Reply("not implemented"), activity.send(badgeChannel, "get_native_time_zone_v2"))
        assertEquals(Reply("not implemented"), activity.send(timeZoneChannel, "removeBadges"))
    }

    @Test
    fun securityProviderSuccessShowsNothing() {
        installPlayServices()
        // With Play services installed and enabled, starting shows no dialog at all.
        start()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun resolvableFailureShowsTheDialogAndChecksAgainOncePerReturnFromIt() {
        // No Play services package is installed here, and the failure is resolvable, so starting
        // shows an alert dialog.
        val controller = start()
        val activity = controller.get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button starts an activity for result with request code 1, aimed at the Play
        // store page for the services package.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        assertEquals("market://details?id=com.google.android.gms", started.intent.dataString)

        // Back from request code 1: the check runs again in onPostResume, once
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // Returning from request code 1 makes onPostResume run the check again, which shows a
        // second dialog.
        controller.pause().resume().postResume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        // A further pause and resume shows no third dialog, so the check runs once per return from
        // that request.
        controller.pause().resume().postResume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ShadowDialog.getShownDialogs().size)

        // Cancelling runs the listener and closes the dialog
        val second = ShadowAlertDialog.getLatestAlertDialog()
        // Cancelling must both run the dialog's listener and leave it closed.
        second.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(second.isShowing)
    }

    @Test
    fun disabledPlayServicesOffersItsSettingsAndAnUnresolvableFailureShowsNoDialog() {
        installPlayServices(enabled = false)
        val activity = start().get()
        // For a disabled package, the positive button opens the app's settings page, which is a
        // "package:" URI rather than a store link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("package:com.google.android.gms", shadowOf(activity).nextStartedActivityForResult.intent.dataString)

        // Clears the dialogs recorded so far, so the null check below sees only what
        // onProviderInstallFailed shows.
        ShadowDialog.reset()
        // Error code 8 with a null intent is expected to show no dialog.
        activity.onProviderInstallFailed(8, null)
        assertNull(ShadowDialog.getLatestDialog())
    }
}

package com.brinenix

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.lifecycle.ActivityState
import app.notifier.CoreNotifier
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import me.leolin.shortcutbadger.ShortcutBadger
import playservices.GoogleApiAvailability
import playservices.ProviderInstaller
import java.util.Date
import java.util.TimeZone

class MainActivity : FlutterActivity(), MethodChannel.MethodCallHandler, ProviderInstaller.ProviderInstallListener {

    /**
     * Set only when request code 1 returns; consumed once in onPostResume.
     */
    var returnedFromSettings = false

    val timeZoneChannelName = "sample_time_zone_flutter_channel"
    val badgeChannelName    = "notification_badge_channel"

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProviderInstaller.installIfNeededAsync(this, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The SDK hears of the link the activity is given
        CoreNotifier.notifyActivityIntentChange(ActivityState.ACTIVITY_ON_NEW_INTENT, intent, null)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Repeats the onCreate call only after returning from request code 1.
        if (returnedFromSettings) ProviderInstaller.installIfNeededAsync(this, this)
        // Reset every time, so the call runs once per return.
        returnedFromSettings = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1 is the request code handed to showErrorDialogFragment in onProviderInstallFailed
        if (requestCode == 1) returnedFromSettings = true
    }

    // ─── Flutter engine ───────────────────────────────────────────────────────

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Both channels share this handler, so method names must stay unique across them.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, timeZoneChannelName).setMethodCallHandler(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, badgeChannelName).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            // ── Time zone ─────────────────────────────────────────────────────
            "get_native_time_zone" -> {
                val tz = TimeZone.getDefault()
                result.success(
                    mapOf(
                        "timezone"   to tz.id,
                        "gmt_offset" to tz.getOffset(Date().time) / 1000
                    )
                )
            }

            // ── Badge ─────────────────────────────────────────────────────────
            "updateBadgeCount" -> {
                // A missing or non-integer count becomes 0: null turns into "null" and "3.7" fails
                // to parse, while "5" gives 5.
                val count = call.argument<Any>("count").toString().toIntOrNull() ?: 0
                print("updateBadgeCount $count")
                ShortcutBadger.applyCount(applicationContext, count)
                result.success(null)
            }

            "removeBadge" -> {
                ShortcutBadger.removeCount(applicationContext)
                result.success(null)
            }

            "clear_notification_badges" -> {
                try {
                    result.success(clearNotificationBadges())
                } catch (e: Exception) {
                    result.error("BADGE_CLEAR_ERROR", e.message, null)
                }
            }

            "isAppBadgeSupported" -> result.success(ShortcutBadger.isBadgeCounterSupported(applicationContext))

            else -> result.notImplemented()
        }
    }

    // ─── ProviderInstaller.ProviderInstallListener ────────────────────────────

    override fun onProviderInstallFailed(code: Int, intent: Intent?) {
        val availability = GoogleApiAvailability.getInstance()
        // In both branches onPermissionFlowComplete runs, either directly or from the callback.
        if (availability.isUserResolvableError(code)) {
            availability.showErrorDialogFragment(this, code, 1) { _ -> onPermissionFlowComplete() }
        } else {
            onPermissionFlowComplete()
        }
    }

    override fun onProviderInstalled() {}

    /** Runs when onProviderInstallFailed does not show a dialog, or when that dialog is cancelled. */
    fun onPermissionFlowComplete() {}

    // ─── Helpers ──────────────────────────────────────────────────────────────

    fun clearNotificationBadges(): Boolean = try {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // Returns false instead of propagating an Exception thrown by cancelAll.
        true
    } catch (e: Exception) { false }
}

package com.moengage.pushbase.internal

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import app.push.notification.PushComponentProvider
import app.push.notification.PayloadValidator
import com.moengage.pushbase.activities.PushTracker
import model.SdkInstance
import payload.NotificationPayload
import payload.PushPayload
import payload.SelfHandledPushPayload
import service.PushService

/**
 * The push module's helpers: parsing, posting and cancelling notifications, and clearing its data.
 */
object PushUtils {
    private const val TOKEN_RETRY_SECONDS = 20L

    /** The intent of an action button: the click goes through PushTracker. */
    fun getActionIntent(context: Context, payload: Bundle): Intent =
        Intent(context, PushTracker::class.java).putExtras(payload).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** The intent of a "remind later" button. */
    fun getRemindLaterIntent(context: Context, payload: Bundle): Intent = getActionIntent(context, payload).setAction("remindLater")

    /** Seconds before a failed token fetch is tried again. */
    fun getTokenRetryDelay(instances: Map<String, SdkInstance>): Long = TOKEN_RETRY_SECONDS

    /** Whether the app has created the notification channel. */
    fun isNotificationChannelCreated(context: Context, channelId: String): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager(context).getNotificationChannel(channelId) != null

    /** Whether a rich template is to stay in the drawer until dismissed. */
    fun isPersistent(payload: NotificationPayload, sdkInstance: SdkInstance): Boolean =
        payload.payload.getString("gcm_persistent").toBoolean()

    /** Whether this device can't show animated images; every device that reaches API 34 can. */
    fun isAnimatedImageUnsupported(sdkInstance: SdkInstance): Boolean = false

    /** Whether the payload is one shown again (a re-notification). */
    fun isReNotification(payload: Bundle): Boolean = payload.getBoolean("moe_re_notification", false)

    /** Keeps a shown campaign in the app's inbox. */
    fun addToInbox(context: Context, sdkInstance: SdkInstance, payload: NotificationPayload) {
        PushComponentProvider.getStorage(context, sdkInstance).addToInbox(payload)
    }

    /** Whether the campaign is a silent one. */
    fun isSilentPush(payload: NotificationPayload): Boolean = PayloadValidator().isSilentNotification(payload.payload)

    /** Whether an animated image is in a format the notification can show. */
    fun isSupportedAnimatedImageFormat(url: String): Boolean = url.endsWith(".gif") || url.endsWith(".webp")

    /** Tells the token listeners of a new token. */
    fun notifyTokenListeners(token: String, service: PushService, listeners: Iterable<(String, PushService) -> Unit>) {
        listeners.forEach { it(token, service) }
    }

    fun postNotification(context: Context, notification: Notification, tag: String) {
        notificationManager(context).notify(tag, 17987, notification)
    }

    /**
     * Alarms of a campaign: notifications time out through the builder, so none are scheduled
     * from API 26 on.
     */
    fun P(context: Context, sdkInstance: SdkInstance, payload: Bundle) {}

    fun R(context: Context, sdkInstance: SdkInstance, payload: Bundle) {}

    fun cancelNotification(context: Context, id: Int, tag: String) {
        notificationManager(context).cancel(tag, id)
    }

    fun R0(context: Context, bitmap: Bitmap?): Bitmap? = bitmap

    /** Clears the push data of an instance, e.g. when its user is deleted. */
    fun clearData(context: Context, sdkInstance: SdkInstance) {
        PushComponentProvider.getStorage(context, sdkInstance).clearData()
    }

    fun toPushPayload(payload: Bundle, sdkInstance: SdkInstance): PushPayload =
        if (payload.getString("gcm_notificationType") == "gcm_selfHandledNotification") SelfHandledPushPayload(payload)
        else NotificationPayload(payload)

    /** The tag a campaign's notification is posted under. */
    fun getNotificationTag(payload: NotificationPayload): String = payload.campaignId

    private fun notificationManager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

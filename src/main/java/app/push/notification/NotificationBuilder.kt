/*
 * Turns one push payload into Android notifications. The title, message and summary are derived
 * once, when the object is created, and every style and builder method reuses them.
 * createNotificationBuilder produces the base builder with text, icons, colour and action buttons.
 * The same builder can then be given a big-picture or big-text style, content and delete intents,
 * and an auto-dismiss timeout. ensureDefaultChannel may rewrite notificationPayload.channelId, so
 * whichever builder is created after it runs, including the group summary, uses the rewritten
 * channel.
 */
package app.push.notification

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import com.moengage.pushbase.internal.MoEPushReceiver
import com.moengage.pushbase.internal.MoEPushWorker
import com.moengage.pushbase.internal.PushUtils
import model.TextContent
import org.json.JSONArray
import org.json.JSONObject
import payload.NotificationPayload
import model.SdkInstance
import utils.Clock
import utils.ThreadUtils

internal class NotificationBuilder(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val notificationPayload: NotificationPayload,
) {

    private val logTag = "PushBase_9.7.0_NotificationBuilder"

    /**
     * Evaluated once as a property initializer, so any later edits to the payload text are not
     * reflected in styles or content.
     */
    private val textContent = createTextContent()

    fun addActionButtons(builder: NotificationCompat.Builder) {
        if (notificationPayload.actionButtons.isEmpty()) {
            return
        }
        try {
            sdkInstance.logger.log(message = { logTag + " addActionButtonToNotification() : Adding action buttons" })
            for (actionIndex in notificationPayload.actionButtons.indices) {
                val action = notificationPayload.actionButtons[actionIndex]

                // Buttons without JSON are skipped quietly; the remaining buttons are still
                // processed.
                val actionJson = action.json ?: continue
                // getString throws if "name" is absent. The catch below then stops the loop:
                // buttons already added stay on the builder, and later ones are dropped.
                val activityIntent = if ("remindLater" == actionJson.getString("name")) {
                    PushUtils.getRemindLaterIntent(context, notificationPayload.payload)
                } else {
                    PushUtils.getActionIntent(context, notificationPayload.payload)
                }

                activityIntent.putExtra("moe_action_id", action.id)
                // The button's JSON is wrapped as {"actions": [action]} before being attached as a
                // string extra.
                activityIntent.putExtra("moe_action", actionJson.toActionsJson().toString())

                // Each button's pending intent gets its own request code from getUniqueNumber,
                // because extras alone do not distinguish pending intents.
                val clickActionIntent = ThreadUtils.getPendingIntentActivity(context, ThreadUtils.getUniqueNumber(), activityIntent)

                // The action is created with icon 0, so only the title identifies the button.
                val notificationAction =
                    NotificationCompat.Action(0, action.title, clickActionIntent)

                builder.addAction(notificationAction)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$logTag addActionButtonToNotification() : " }
        }
    }

    fun addAutoDismissIfAny(builder: NotificationCompat.Builder) {
        // -1 is the marker for "no auto dismiss".
        if (notificationPayload.addOnFeatures.autoDismissTime == -1L) {
            return
        }
        sdkInstance.logger.log(message = { "$logTag addAutoDismissIfAny() : Dismiss time: ${notificationPayload.addOnFeatures.autoDismissTime}" })
        // autoDismissTime is treated as an absolute time in seconds. For example, 1,000 s becomes
        // 1,000,000 ms. Below O that value is the wall-clock time for the alarm; from O up, the
        // current time (say 940,000 ms) is subtracted to get a 60,000 ms timeout.
        val dismissTimeMillis = 1000 * notificationPayload.addOnFeatures.autoDismissTime
        if (ThreadUtils.getSdkVersion() < Build.VERSION_CODES.O) {
            // The alarm sends a broadcast to MoEPushReceiver carrying the campaign id and
            // notification id from createAutoDismissIntent.
            val pendingIntent = ThreadUtils.getPendingIntentBroadcast(context, ThreadUtils.getUniqueNumber(), createAutoDismissIntent())
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
                AlarmManager.RTC_WAKEUP, dismissTimeMillis, pendingIntent,
            )
        } else {
            builder.setTimeoutAfter(dismissTimeMillis - Clock.currentMillis())
        }
    }

    fun setClearAndContentIntents(builder: NotificationCompat.Builder, actionIntent: Intent) {
        // The delete intent carries the whole payload to MoEPushWorker, so the worker sees which
        // campaign was cleared.
        val deleteIntent = Intent(context, MoEPushWorker::class.java).apply {
            putExtras(notificationPayload.payload)
            action = "ACTION_NOTIFICATION_CLEARED"
        }

        builder.setDeleteIntent(
            ThreadUtils.getPendingIntentService(
                context,
                ThreadUtils.getUniqueNumber() or 501,
                deleteIntent
            )
        )
        builder.setContentIntent(
            ThreadUtils.getPendingIntentActivity(context, ThreadUtils.getUniqueNumber(), actionIntent)
        )
    }

    fun applyBigTextStyle(builder: NotificationCompat.Builder) {
        sdkInstance.logger.log(message = { "$logTag applyBigTextStyle() : Applying Big Text Style for the notification" })
        val bigTextStyle = NotificationCompat.BigTextStyle()
            .setBigContentTitle(textContent.title)
            .bigText(textContent.message)
        // A blank summary is left unset rather than shown as empty text.
        if (textContent.summary.isNotBlank()) bigTextStyle.setSummaryText(textContent.summary)
        builder.setStyle(bigTextStyle)
    }

    /**
     * The summary notification has no title or text of its own, only group, icons and channel. It
     * reads channelId as it currently stands.
     */
    fun buildSummaryNotification(): Notification {
        return NotificationCompat.Builder(
            context, notificationPayload.channelId
        ).setGroup(notificationPayload.addOnFeatures.groupId)
            .setGroupSummary(true)
            .also {
                setSmallIcon(it)
                setLargeIcon(it)
            }
            .build()
    }

    /**
     * Returns false when neither the animated nor the static picture could be applied; in that
     * case the builder's style is left untouched.
     */
    fun applyBigPictureStyle(builder: NotificationCompat.Builder): Boolean {
        return BigPictureNotificationBuilder(context, sdkInstance)
            .buildNotificationWithBigPicture(builder, notificationPayload, textContent)
    }

    fun createNotificationBuilder(): NotificationCompat.Builder {
        // Must run before the builder is created, since it can replace the channel id the builder
        // is constructed with.
        ensureDefaultChannel()
        val builder = NotificationCompat.Builder(context, notificationPayload.channelId)
            .setContentTitle(textContent.title)
            .setContentText(textContent.message)
        if (textContent.summary.isNotBlank()) {
            builder.setSubText(textContent.summary)
        }
        setSmallIcon(builder)
        setLargeIcon(builder)

        // -1 means no colour is configured; any other value is resolved as a colour resource id.
        sdkInstance.initConfig.push.meta.notificationColor
            .takeIf { it != -1 }
            ?.also { builder.setColor(context.resources.getColor(it)) }

        addActionButtons(builder)
        return builder
    }

    fun JSONObject.toActionsJson(): JSONObject {
        val array = JSONArray()
        array.put(this)
        val actionsPayload = JSONObject()
        actionsPayload.put("actions", array)
        return actionsPayload
    }

    fun createAutoDismissIntent(): Intent {
        return Intent(context, MoEPushReceiver::class.java).apply {
            putExtra("gcm_campaign_id", notificationPayload.campaignId)
            putExtra("nId", notificationPayload.addOnFeatures.notificationId)
            action = "MOE_ACTION_NOTIFICATION_AUTO_DISMISS"
        }
    }

    fun createTextContent(): TextContent {
        // HTML is decoded only for rich or HTML pushes. A null or blank summary becomes "", so the
        // isNotBlank checks elsewhere skip it.
        return if (notificationPayload.addOnFeatures.isRichPush || notificationPayload.addOnFeatures.hasHtmlContent) TextContent(
            HtmlCompat.fromHtml(notificationPayload.text.title, HtmlCompat.FROM_HTML_MODE_COMPACT),
            HtmlCompat.fromHtml(notificationPayload.text.message, HtmlCompat.FROM_HTML_MODE_COMPACT),
            if (notificationPayload.text.summary.isNullOrBlank()) ""
            else HtmlCompat.fromHtml(notificationPayload.text.summary, HtmlCompat.FROM_HTML_MODE_COMPACT),
        )
        else TextContent(
            notificationPayload.text.title,
            notificationPayload.text.message,
            notificationPayload.text.summary,
        )
    }

    fun setLargeIcon(builder: NotificationCompat.Builder) {
        if (!sdkInstance.initConfig.push.meta.isLargeIconDisplayEnabled) return
        try {
            var largeIcon: Bitmap? = null
            if (notificationPayload.addOnFeatures.largeIconUrl.isNotBlank()) {
                // Rich pushes cache the icon bitmap in memory; other pushes fetch it without
                // caching.
                val strategy = if (notificationPayload.addOnFeatures.isRichPush) {
                    CacheStrategy.MEMORY
                } else {
                    CacheStrategy.NONE
                }
                largeIcon = ImageHelper(sdkInstance).getBitmap(
                    notificationPayload.addOnFeatures.largeIconUrl, strategy,
                )
            }
            val largeIconResource = sdkInstance.initConfig.push.meta.largeIcon
            // The configured resource is the fallback when there is no URL or the download
            // returned null.
            if (largeIcon == null && largeIconResource != -1) {
                largeIcon = BitmapFactory.decodeResource(context.resources, largeIconResource, null)
            }
            largeIcon?.also {
                builder.setLargeIcon(it)
            }
        } catch (t: Throwable) {
            // Any failure here leaves the notification without a large icon instead of failing the
            // build.
            sdkInstance.logger.log(1, t) { "$logTag setNotificationLargeIcon(): Setting Large Icon Failed." }
        }
    }

    fun setSmallIcon(builder: NotificationCompat.Builder) {
        // -1 means no small icon is configured, and in that case the builder's small icon is left
        // unset.
        sdkInstance.initConfig.push.meta.smallIcon
            .takeIf { it != -1 }
            ?.also { builder.setSmallIcon(it) }
    }

    fun ensureDefaultChannel() {
        if (PushUtils.isNotificationChannelCreated(context, notificationPayload.channelId)) {
            return
        }
        // This mutates the shared payload, so every later read of channelId sees the default
        // channel.
        notificationPayload.channelId = "moe_default_channel"
    }
}

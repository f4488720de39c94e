package app.push.notification

import android.content.Context
import android.os.Bundle
import app.analytics.AnalyticsHelper
import events.EventProperties
import model.SdkInstance
import payload.NotificationPayload

/**
 * Tracks what happens to a push, as events of the instance that received it: received (also for
 * campaigns kept only in the inbox or shown by the app), shown, clicked.
 */
object StatsTracker {
    fun trackNotificationReceived(context: Context, sdkInstance: SdkInstance, payload: Bundle) =
        track(context, sdkInstance, "NOTIFICATION_RECEIVED", payload)

    /** A campaign that is shown was received too: both are tracked. */
    fun trackNotificationShown(context: Context, sdkInstance: SdkInstance, payload: Bundle, isHeadsUp: Boolean) {
        trackNotificationReceived(context, sdkInstance, payload)
        track(context, sdkInstance, "NOTIFICATION_SHOWN", payload)
    }

    fun trackTemplateShown(context: Context, sdkInstance: SdkInstance, payload: NotificationPayload) =
        track(context, sdkInstance, "TEMPLATE_SHOWN", payload.payload)

    fun trackNotificationClicked(context: Context, sdkInstance: SdkInstance, payload: Bundle) =
        track(context, sdkInstance, "NOTIFICATION_CLICKED", payload, isInteractive = true)

    private fun track(context: Context, sdkInstance: SdkInstance, eventName: String, payload: Bundle, isInteractive: Boolean = false) {
        val properties = EventProperties().apply {
            addAttribute("gcm_campaign_id", payload.getString("gcm_campaign_id", ""))
            if (!isInteractive) setNonInteractive()
        }
        AnalyticsHelper.trackEventForApp(context, eventName, properties, sdkInstance.instanceMeta.instanceId)
    }
}

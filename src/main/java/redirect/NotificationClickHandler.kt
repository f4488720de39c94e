/*
 * Handles a notification tap for one instance. It logs the tap, records the click and cancels the
 * notification by campaign id. It then starts the app's launch activity with the push data as
 * extras.
 */
package redirect

import android.app.Activity
import android.os.Bundle
import app.push.notification.StatsTracker
import com.moengage.pushbase.internal.PushUtils
import model.SdkInstance

/**
 * The SDK's own handling of a click: tracks it, removes the notification and opens the app.
 */
class NotificationClickHandler(private val sdkInstance: SdkInstance) {
    private val tag = "PushBase_9.7.0_NotificationClickHandler"

    fun onNotificationClick(activity: Activity, payload: Bundle) {
        val campaignId = payload.getString("gcm_campaign_id", "")
        sdkInstance.logger.log { "$tag onNotificationClick() : campaign $campaignId, action ${payload.getString("moe_action_id")}" }
        StatsTracker.trackNotificationClicked(activity, sdkInstance, payload)
        PushUtils.cancelNotification(activity, 17987, campaignId)
        // If the package has no launch intent, the click is still tracked and cancelled, but
        // nothing opens.
        val launchIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        activity.startActivity(launchIntent.putExtras(payload))
    }
}

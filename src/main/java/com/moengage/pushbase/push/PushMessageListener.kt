package com.moengage.pushbase.push

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import payload.NotificationPayload

/**
 * Hooks an app can override around each push the SDK handles; by default the SDK does the work.
 */
open class PushMessageListener {
    /** A click: true when the app handled it itself. */
    open fun onNotificationClick(activity: Activity, payload: Bundle): Boolean = false

    /** The notification was cleared. */
    open fun onNotificationCleared(context: Context, payload: Bundle) {}

    /** The notification was posted. */
    open fun onPostNotificationReceived(context: Context, payload: Bundle) {}

    /** A push was received, before it is shown. */
    open fun onNotificationReceived(context: Context, payload: Bundle) {}

    /** false keeps the notification from being shown. */
    open fun isNotificationRequired(context: Context, payload: Bundle): Boolean = true

    /** The builder, before the notification is built from it. */
    open fun customizeNotification(builder: NotificationCompat.Builder, context: Context, payload: NotificationPayload) {}

    /** The notification as built. */
    open fun onNotificationBuilt(notification: Notification, context: Context, payload: Bundle) {}

    /** A campaign the app shows itself. */
    open fun onSelfHandledNotificationReceived(context: Context, payload: Bundle) {}

    /** The app's own builder, or null for the SDK's. */
    open fun onCreateNotification(context: Context, payload: NotificationPayload): NotificationCompat.Builder? = null
}

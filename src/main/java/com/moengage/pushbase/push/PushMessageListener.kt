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
    open fun A(activity: Activity, payload: Bundle): Boolean = false

    /** The notification was cleared. */
    open fun y(context: Context, payload: Bundle) {}

    /** The notification was posted. */
    open fun E(context: Context, payload: Bundle) {}

    /** A push was received, before it is shown. */
    open fun C(context: Context, payload: Bundle) {}

    /** false keeps the notification from being shown. */
    open fun u(context: Context, payload: Bundle): Boolean = true

    /** The builder, before the notification is built from it. */
    open fun n(builder: NotificationCompat.Builder, context: Context, payload: NotificationPayload) {}

    /** The notification as built. */
    open fun l(notification: Notification, context: Context, payload: Bundle) {}

    /** A campaign the app shows itself. */
    open fun G(context: Context, payload: Bundle) {}

    /** The app's own builder, or null for the SDK's. */
    open fun w(context: Context, payload: NotificationPayload): NotificationCompat.Builder? = null
}

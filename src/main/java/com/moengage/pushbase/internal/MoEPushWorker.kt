/*
 * Runs as a started service that cannot be bound: it reports a cleared notification to its
 * instance's notification handler and then stops itself.
 */
package com.moengage.pushbase.internal

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.push.notification.PushComponentProvider
import helper.PushHelper

/**
 * Started when a notification is cleared from the drawer.
 */
class MoEPushWorker : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val payload = intent?.extras
        val sdkInstance = payload?.let { PushHelper.getInstance().getSdkInstance(it) }
        // Only the cleared action, with extras that resolve to an instance, is reported; anything
        // else simply stops.
        if (intent?.action == "ACTION_NOTIFICATION_CLEARED" && payload != null && sdkInstance != null) {
            PushComponentProvider.getNotificationHandler(sdkInstance).notifyNotificationCleared(this, payload)
        }
        stopSelf(startId)
        // Not sticky, so a killed service is not restarted with a null intent.
        return START_NOT_STICKY
    }
}

package com.moengage.pushbase.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Before API 26, removes a notification when its auto-dismiss alarm goes off.
 */
class MoEPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val campaignId = intent.getStringExtra("gcm_campaign_id") ?: return
        if (intent.action == "MOE_ACTION_NOTIFICATION_AUTO_DISMISS") {
            PushUtils.cancelNotification(context, intent.getIntExtra("nId", 17987), campaignId)
        }
    }
}

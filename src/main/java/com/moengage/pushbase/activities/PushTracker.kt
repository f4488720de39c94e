package com.moengage.pushbase.activities

import android.app.Activity
import android.os.Bundle
import app.push.notification.PushComponentProvider
import helper.PushHelper

/**
 * Opened by a click on a notification or one of its buttons: hands the click to the handler of
 * the campaign's instance and closes.
 */
class PushTracker : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val payload = intent.extras
        val sdkInstance = payload?.let { PushHelper.getInstance().getSdkInstance(it) }
        if (payload != null && sdkInstance != null) {
            PushComponentProvider.getNotificationHandler(sdkInstance).onNotificationClick(this, payload)
        }
        finish()
    }
}

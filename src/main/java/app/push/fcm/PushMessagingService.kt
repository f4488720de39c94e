package app.push.fcm

import android.os.Bundle
import app.inapp.loader.InAppHandlerLoader
import app.push.notification.PushComponentProvider
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import helper.PushHelper

/**
 * Receives FCM's messages and tokens (declared in the manifest): a message that names a test in-app
 * goes to the in-app module, one with the SDK's payload is shown by its instance's notification
 * handler, any other goes to the app's push listeners.
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val payload = Bundle().apply { message.data.forEach { (key, value) -> putString(key, value) } }
        val sdkInstance = PushHelper.getInstance().getSdkInstance(payload)
        if (payload.containsKey("test_inapp_campaign_id") && sdkInstance != null) {
            InAppHandlerLoader.handlePushPayload(applicationContext, payload, sdkInstance)
        } else if (PushHelper.getInstance().isSdkPayload(payload) && sdkInstance != null) {
            PushComponentProvider.getNotificationHandler(sdkInstance).handleNotification(applicationContext, payload)
        } else {
            notifyListeners(message)
        }
    }

    override fun onNewToken(token: String) {
        TokenRegistrationHandler.registerToken(applicationContext, token)
    }
}

package app.push.fcm

import android.os.Bundle
import app.push.notification.PushComponentProvider
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import helper.PushHelper

/**
 * Receives FCM's messages and tokens (declared in the manifest): a message with the SDK's payload
 * is shown by its instance's notification handler, any other goes to the app's push listeners.
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val payload = Bundle().apply { message.data.forEach { (key, value) -> putString(key, value) } }
        val sdkInstance = PushHelper.getInstance().getSdkInstance(payload)
        if (PushHelper.getInstance().isSdkPayload(payload) && sdkInstance != null) {
            PushComponentProvider.getNotificationHandler(sdkInstance).handleNotification(applicationContext, payload)
        } else {
            notifyListeners(message)
        }
    }

    override fun onNewToken(token: String) {
        TokenRegistrationHandler.registerToken(applicationContext, token)
    }
}

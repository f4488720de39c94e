package listener

import com.google.firebase.messaging.RemoteMessage

/**
 * Told of each push message that does not carry the SDK's payload.
 */
fun interface PushMessageListener {
    fun onMessageReceived(remoteMessage: RemoteMessage)
}

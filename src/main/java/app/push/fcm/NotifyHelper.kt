/*
 * Delivers a received Firebase message to each listener in FcmCache.listeners by posting a
 * separate delivery to the main-thread handler. An exception from one listener is caught and
 * logged there and does not stop delivery to the others.
 */
package app.push.fcm

import com.google.firebase.messaging.RemoteMessage
import core.MainThreadHelper
import listener.PushMessageListener
import app.logger.Logger

fun dispatchPush(handler: PushMessageListener, remoteMessage: RemoteMessage) {
    deliverMessage(handler, remoteMessage)
}

fun notifyListeners(remoteMessage: RemoteMessage) {
    val listeners = FcmCache.listeners
    listeners.forEach {
        MainThreadHelper.getMainThreadHandler().post { dispatchPush(it, remoteMessage) }
    }
}

fun deliverMessage(handler: PushMessageListener, remoteMessage: RemoteMessage) {
    try {
        handler.onMessageReceived(remoteMessage)
    } catch (e: Exception) {
        Logger.log(1, e) { "FCM_8.4.0_NotifyHelper notifyNonAcmePush() : " }
    }
}

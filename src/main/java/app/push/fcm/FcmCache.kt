package app.push.fcm

import listener.PushMessageListener
import service.PushService
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Listeners the app registers: for push messages without the SDK's payload, and for new tokens.
 */
object FcmCache {
    val listeners: MutableSet<PushMessageListener> = CopyOnWriteArraySet()
    val tokenListeners: MutableSet<(String, PushService) -> Unit> = CopyOnWriteArraySet()
}

package repository

import com.moengage.pushbase.push.PushMessageListener

/**
 * Holds the push listener of an instance.
 */
class MessageListenerManager {
    private val pushMessageListener = PushMessageListener()

    fun getPushMessageListener(): PushMessageListener = pushMessageListener
}

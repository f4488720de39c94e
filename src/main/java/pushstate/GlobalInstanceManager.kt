package pushstate

import app.push.fcm.FcmCache

/**
 * State of the push module shared by all instances: the app's listeners.
 */
internal object GlobalInstanceManager {
    fun deInitialise() {
        FcmCache.listeners.clear()
        FcmCache.tokenListeners.clear()
    }
}

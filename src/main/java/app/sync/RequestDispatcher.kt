package app.sync

import android.content.Context
import app.logger.Logger

/**
 * Sends the SDK's requests; they wait while the app is in the background.
 */
object RequestDispatcher {
    @Volatile
    var isPaused: Boolean = false
        private set

    fun resume(context: Context) {
        Logger.print { "Core_RequestDispatcher resume() : " }
        isPaused = false
    }

    fun pause(context: Context) {
        Logger.print { "Core_RequestDispatcher pause() : " }
        isPaused = true
    }
}

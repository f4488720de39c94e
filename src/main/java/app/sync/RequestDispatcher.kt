package app.sync

import android.content.Context
import app.logger.Logger

/**
 * Sends the SDK's requests, which wait while the app is in the background. Sending joins with the
 * network part; until then pause and resume only log.
 */
object RequestDispatcher {

    fun resume(context: Context) {
        Logger.print { "Core_RequestDispatcher resume() : " }
    }

    fun pause(context: Context) {
        Logger.print { "Core_RequestDispatcher pause() : " }
    }
}

/*
 * Hands out one Handler bound to the main looper, created lazily on first request.
 */
package core

import android.os.Handler
import android.os.Looper

object MainThreadHelper {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun getMainThreadHandler(): Handler = handler
}

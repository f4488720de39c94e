package app.listeners

import android.content.Context

/**
 * Told when the app goes to the background.
 */
interface BackgroundListener {
    fun onAppBackground(context: Context)
}

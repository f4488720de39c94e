package app.listeners

import android.content.Context

/**
 * A [BackgroundListener] whose work is [initialise]: it runs each time the app goes to the
 * background.
 */
interface LifecycleListener : BackgroundListener {
    fun initialise(context: Context)

    override fun onAppBackground(context: Context) = initialise(context)
}

package app.lifecycle

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Hands the app's move to the foreground and to the background on to [LifecycleManager].
 */
internal class ProcessLifecycleObserver(private val context: Context) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) = LifecycleManager.onAppForeground(context)

    override fun onStop(owner: LifecycleOwner) = LifecycleManager.onAppBackground(context)
}

/*
 * Broadcasts lifecycle changes to observers not tied to any instance. Observers are held in a
 * synchronized set. Each change is wrapped in ActivityStateData with shouldHandleAsync false and
 * delivered on the caller's thread to one observer at a time.
 */
package lifecycle

import android.app.Activity
import android.content.Intent
import app.data.DataMap
import app.data.emptyDataMap
import app.lifecycle.ActivityState
import app.lifecycle.ActivityStateData
import app.lifecycle.LifecycleObserver
import app.logger.Logger
import app.notifier.activityDataMap
import app.notifier.intentDataMap
import java.util.Collections

/**
 * Tells the lifecycle observers registered for no instance of activity and app state changes.
 */
internal object LifecycleHandler {
    /**
     * Being a set, adding the same observer twice keeps a single entry.
     */
    private val observers: MutableSet<LifecycleObserver> = Collections.synchronizedSet(mutableSetOf())

    fun addObserver(observer: LifecycleObserver) {
        observers.add(observer)
    }

    fun clear() = observers.clear()

    private fun notify(state: ActivityState, data: DataMap) {
        val stateData = ActivityStateData(state, shouldHandleAsync = false, data = data)
        Logger.log { "Core_LifecycleHandler notify() : $stateData" }
        // Iterating a synchronizedSet needs a lock on the set itself, so adds and clears from
        // other threads wait until delivery ends.
        synchronized(observers) {
            observers.forEach {
                // A throwing observer is logged and skipped, so the remaining observers still
                // receive the state.
                try {
                    it.onStateChange(stateData)
                } catch (t: Throwable) {
                    Logger.log(1, t) { "Core_LifecycleHandler notify() : " }
                }
            }
        }
    }

    fun notifyActivityState(state: ActivityState, activity: Activity) = notify(state, activityDataMap(activity))

    fun notifyActivityIntent(state: ActivityState, intent: Intent) = notify(state, intentDataMap(intent))

    fun notifyStarted() = notify(ActivityState.APP_FOREGROUND, emptyDataMap())

    fun notifyStopped() = notify(ActivityState.APP_BACKGROUND, emptyDataMap())
}

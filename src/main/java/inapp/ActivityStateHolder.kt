package inapp

import android.app.Activity
import app.core.InstanceRegistry
import app.lifecycle.ActivityState
import app.lifecycle.ActivityStateData
import app.lifecycle.LifecycleObserver
import app.state.AppState

/**
 * The activity on screen, told by the lifecycle; another screen shown while the app is in the
 * foreground chooses an in-app for it.
 */
internal object ActivityStateHolder : LifecycleObserver {

    @Volatile
    var currentActivityName: String? = null
        private set

    private var lastResumedName: String? = null

    override fun onStateChange(data: ActivityStateData) {
        if (data.state != ActivityState.ACTIVITY_STARTED && data.state != ActivityState.ACTIVITY_RESUMED) return
        val activity = data.data.getValue("activityInstance") as? Activity ?: return
        // Known from the start, so that the app open reads its screen
        currentActivityName = activity.javaClass.name
        if (data.state != ActivityState.ACTIVITY_RESUMED) return
        val previous = lastResumedName
        lastResumedName = currentActivityName
        // The first screen is the app open's; a later one is a screen shown
        if (previous == null || previous == currentActivityName || !AppState.isAppForeground) return
        InstanceRegistry.getAllInstances().values.filter { isModuleEnabled(activity, it) }.forEach {
            it.taskHandler.execute(createShowInAppTask(activity.applicationContext, it))
        }
    }

    fun reset() {
        currentActivityName = null
        lastResumedName = null
    }
}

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

    override fun onStateChange(data: ActivityStateData) {
        if (data.state != ActivityState.ACTIVITY_RESUMED) return
        val resumed = data.data.getValue("activityInstance") as? Activity ?: return
        val previous = currentActivityName
        currentActivityName = resumed.javaClass.name
        // The first screen is the app open's; a later one is a screen shown
        if (previous == null || previous == currentActivityName || !AppState.isAppForeground) return
        InstanceRegistry.getAllInstances().values.filter { isModuleEnabled(resumed, it) }.forEach {
            it.taskHandler.execute(createShowInAppTask(resumed.applicationContext, it))
        }
    }

    fun reset() {
        currentActivityName = null
    }
}

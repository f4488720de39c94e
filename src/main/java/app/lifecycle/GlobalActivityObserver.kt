/*
 * Logs each activity lifecycle callback and forwards it as an ActivityState to CoreNotifier, with
 * no SdkInstance attached. A newly created activity is forwarded once more for each instance in
 * InstanceRegistry. Saving instance state is only logged. Every forward goes through one private
 * helper, which catches anything the notifier throws.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.core.InstanceRegistry
import app.logger.Logger
import app.notifier.CoreNotifier
import model.SdkInstance

/**
 * Listens to activity lifecycle hooks and forwards each state change to [CoreNotifier].
 */
class GlobalActivityObserver : Application.ActivityLifecycleCallbacks {

    /**
     * Prefix for every log line written by this observer.
     */
    private val tag = "Core_GlobalActivityLifecycleObserver"

    /*
     * ---------------------------------------------------------------------------------------------
     * ActivityLifecycleCallbacks implementation
     * ---------------------------------------------------------------------------------------------
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Logger.log { "$tag onActivityCreated(): ${activity.javaClass.simpleName}" }
        // The notice without an instance always goes out first; the per-instance notices follow in
        // the order the registry's map yields its values.
        notifyActivityStateChange(ActivityState.ACTIVITY_CREATED, activity)
        // Each instance is told too, with the link and extras the activity was started with
        InstanceRegistry.getAllInstances().values.forEach {
            notifyActivityStateChange(ActivityState.ACTIVITY_CREATED, activity, it)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        Logger.log { "$tag onActivityStarted(): ${activity.javaClass.simpleName}" }
        notifyActivityStateChange(ActivityState.ACTIVITY_STARTED, activity)
    }

    override fun onActivityResumed(activity: Activity) {
        Logger.log { "$tag onActivityResumed(): ${activity.javaClass.simpleName}" }
        notifyActivityStateChange(ActivityState.ACTIVITY_RESUMED, activity)
    }

    override fun onActivityPaused(activity: Activity) {
        Logger.log { "$tag onActivityPaused(): ${activity.javaClass.simpleName}" }
        notifyActivityStateChange(ActivityState.ACTIVITY_PAUSED, activity)
    }

    override fun onActivityStopped(activity: Activity) {
        Logger.log { "$tag onActivityStopped(): ${activity.javaClass.simpleName}" }
        notifyActivityStateChange(ActivityState.ACTIVITY_STOPPED, activity)
    }

    /**
     * Only logged; no ActivityState is forwarded for a save, so receivers never see this step.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Logger.log { "$tag onActivitySaveInstanceState(): ${activity.javaClass.simpleName}" }
    }

    override fun onActivityDestroyed(activity: Activity) {
        Logger.log { "$tag onActivityDestroyed(): ${activity.javaClass.simpleName}" }
        notifyActivityStateChange(ActivityState.ACTIVITY_DESTROYED, activity)
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * Internal methods implementation
     * ---------------------------------------------------------------------------------------------
     */
    private fun notifyActivityStateChange(activityState: ActivityState, activity: Activity, sdkInstance: SdkInstance? = null) {
        // A Throwable from any receiver is logged here rather than thrown back into the Android
        // callback that invoked this observer.
        try {
            CoreNotifier.notifyActivityStateChange(activityState, activity, sdkInstance)
        } catch (e: Throwable) {
            Logger.log(1, e) {
                "$tag notifyActivityStateChange() : "
            }
        }
    }
}

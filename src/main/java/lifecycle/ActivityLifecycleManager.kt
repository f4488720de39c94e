/*
 * Notifies one SDK instance's lifecycle observers of activity states, intents, and the app moving
 * to foreground or background. Each public method wraps a state and a data map in
 * ActivityStateData and passes it to the ObserverNotifier base, which calls notifyObserver for
 * each observer. The companion keeps one manager per instance id; remove drops it, so the next get
 * creates a fresh one.
 */
package lifecycle

import android.app.Activity
import android.content.Intent
import app.data.DataMap
import app.data.emptyDataMap
import app.lifecycle.ActivityState
import app.lifecycle.ActivityStateData
import app.lifecycle.LifecycleObserver
import app.notifier.ObserverNotifier
import app.notifier.activityDataMap
import app.notifier.intentDataMap
import cache.InstanceCache
import model.SdkInstance

/**
 * Tells one instance's lifecycle observers of activity and app state changes.
 */
internal class ActivityLifecycleManager(sdkInstance: SdkInstance) :
    ObserverNotifier<LifecycleObserver, ActivityStateData>(sdkInstance, "Core_ActivityLifecycleManager") {

    /**
     * shouldHandleAsync is true here, unlike the instance-free notifications in LifecycleHandler.
     */
    private fun notify(state: ActivityState, data: DataMap) =
        notifyObservers(ActivityStateData(state, shouldHandleAsync = true, data = data))

    fun notifyActivityState(state: ActivityState, activity: Activity) = notify(state, activityDataMap(activity))

    fun notifyActivityIntent(state: ActivityState, intent: Intent) = notify(state, intentDataMap(intent))

    fun notifyStarted() = notify(ActivityState.APP_FOREGROUND, emptyDataMap())

    fun notifyStopped() = notify(ActivityState.APP_BACKGROUND, emptyDataMap())

    override fun notifyObserver(observer: LifecycleObserver, data: ActivityStateData) {
        observer.onStateChange(data)
    }

    companion object {
        private val instanceCache = InstanceCache<ActivityLifecycleManager>()

        fun get(sdkInstance: SdkInstance): ActivityLifecycleManager =
            instanceCache.getOrCreate(sdkInstance.instanceMeta.instanceId) { ActivityLifecycleManager(sdkInstance) }

        fun remove(instanceId: String) = instanceCache.remove(instanceId)
    }
}

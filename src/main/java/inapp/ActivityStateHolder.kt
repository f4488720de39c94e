package inapp

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import app.core.InstanceRegistry
import app.lifecycle.ActivityState
import app.lifecycle.ActivityStateData
import app.lifecycle.LifecycleObserver
import app.state.AppState
import model.SdkInstance
import payload.CampaignPayload
import payload.NativeCampaignPayload
import payload.NudgeCampaignPayload
import position.InAppPosition
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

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
        if (data.state == ActivityState.ACTIVITY_DESTROYED) {
            (data.data.getValue("activityInstance") as? Activity)?.let { onActivityDestroyed(it) }
        }
        if (data.state != ActivityState.ACTIVITY_STARTED && data.state != ActivityState.ACTIVITY_RESUMED) return
        val activity = data.data.getValue("activityInstance") as? Activity ?: return
        // Known from the start, so that the app open reads its screen
        currentActivityName = activity.javaClass.name
        activityRef = WeakReference(activity)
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

    /**
     * An activity that goes away takes its in-apps with it: their pending auto-dismisses are
     * cancelled and its nudge positions freed.
     */
    private fun onActivityDestroyed(activity: Activity) {
        InstanceRegistry.getAllInstances().values.forEach {
            InAppModule.getViewHandler(it).clearAutoDismissCacheForActivity(activity.javaClass.name)
        }
        nudgePositions.remove(activity.javaClass.name)
        if (inAppActivityName == activity.javaClass.name) updateInAppVisibility(false)
        if (getActivity() === activity) activityRef = null
    }

    @Volatile
    private var activityRef: WeakReference<Activity>? = null

    /**
     * The positions of the nudges on screen, by activity name and campaign id.
     */
    private val nudgePositions = ConcurrentHashMap<String, MutableMap<String, InAppPosition>>()

    @Volatile
    private var isInAppVisible = false

    /**
     * The activity the intrusive in-app on screen lies over.
     */
    @Volatile
    private var inAppActivityName: String? = null

    fun getActivity(): Activity? = activityRef?.get()

    @JvmName("getCurrentActivityNameOrEmpty")
    fun getCurrentActivityName(): String = currentActivityName ?: ""

    /**
     * The activity in front, while it is resumed.
     */
    fun getForegroundActivityName(): String? = getActivity()?.takeIf { !it.isFinishing }?.javaClass?.name

    fun getContext(): Context = InAppModule.context

    fun updateInAppVisibility(isVisible: Boolean) {
        isInAppVisible = isVisible
    }

    fun isInAppVisible(): Boolean = isInAppVisible

    fun isNudgePositionOccupied(position: InAppPosition, activityName: String): Boolean =
        nudgePositions[activityName]?.containsValue(position) == true

    fun hasReachedMaxNudgeLimit(activityName: String): Boolean = (nudgePositions[activityName]?.size ?: 0) >= MAX_NUDGES

    fun removeNudge(campaignId: String, activityName: String) {
        nudgePositions[activityName]?.remove(campaignId)
    }

    /**
     * Adds the in-app over the activity's content; an intrusive one is marked visible, a nudge holds
     * its position.
     */
    fun attachViewToRoot(root: FrameLayout, view: View, payload: CampaignPayload, sdkInstance: SdkInstance, activityName: String): Boolean {
        return try {
            root.addView(view)
            when (payload) {
                is NativeCampaignPayload -> payload.position.takeIf { payload.isNonIntrusive() }
                is NudgeCampaignPayload -> payload.position
                else -> null
            }?.let { nudgePositions.getOrPut(activityName) { ConcurrentHashMap() }[payload.campaignId] = it }
                ?: run {
                    inAppActivityName = activityName
                    updateInAppVisibility(true)
                }
            true
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "InApp_10.2.0_ActivityStateHolder attachViewToRoot() : " }
            false
        }
    }

    /**
     * One nudge at each position a nudge takes.
     */
    private const val MAX_NUDGES = 4
}

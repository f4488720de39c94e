package inapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import inapp.cache.InAppGlobalCache
import campaign.Campaign
import com.moengage.inapp.internal.activity.MoEInAppActivity
import core.MainThreadHelper
import exceptions.ViewBuildException
import exceptions.ViewResourceException
import inapp.html.HtmlInAppViewEngine
import inapp.html.HtmlNudgeView
import inapp.html.InAppViewUtils
import inapp.html.NativeInAppView
import configmeta.InAppConfigMeta
import model.AutoDismissEntry
import model.CampaignType
import model.DismissReason
import model.SdkInstance
import model.TriggerType
import model.ViewCreationMeta
import payload.CampaignPayload
import payload.HtmlCampaignPayload
import payload.NativeCampaignPayload
import payload.NudgeCampaignPayload
import style.ContainerStyle
import utils.Clock
import utils.ThreadUtils
import java.util.Collections

/**
 * Utility class to handle the view hierarchy for in-app campaigns.
 *
 */
internal class InAppViewHandler(
    private val sdkInstance: SdkInstance
) {

    private val tag = "InApp_10.2.0_ViewHandler"

    /**
     * All campaigns which get auto dismissed on a specific activityName belongs to its cache.
     */
    private val autoDismissCache: MutableMap<String, MutableSet<AutoDismissEntry>> =
        Collections.synchronizedMap(mutableMapOf())

    /**
     * Dismisses an In-App message from the SDK. Handles the dismissal process,
     * such as removing the view from the hierarchy and performing any necessary
     * cleanup operations.
     */
    fun dismissInApp(
        context: Context,
        inAppConfigMeta: InAppConfigMeta,
        inAppView: View? = null
    ): Boolean {
        return try {
            sdkInstance.logger.log {
                "$tag dismissInApp() : $inAppConfigMeta"
            }

            // When no view is passed, it is looked up by containerId in the current activity's
            // window. It returns false when neither yields a view.
            val inAppView =
                inAppView ?: ActivityStateHolder.getActivity()?.window?.findViewById<View>(inAppConfigMeta.containerId)

            if (inAppView == null) {
                sdkInstance.logger.log {
                    "$tag dismissInApp() : view can't be null"
                }
                return false
            }

            removeInAppViewFromHierarchy(
                context.applicationContext,
                inAppView,
                inAppConfigMeta
            )

            // Cleanup is queued before the pending auto dismiss runnable is cancelled. Both use
            // the current activity name, which must match the key used when the runnable was
            // cached.
            scheduleInAppDismiss(
                inAppConfigMeta,
                ActivityStateHolder.getCurrentActivityName(),
                context
            )

            // Cancelling the runnable stops the auto dismiss path from later tracking an auto
            // dismiss for a campaign that was already closed here.
            removeAutoDismissRunnable(
                ActivityStateHolder.getCurrentActivityName(),
                inAppConfigMeta.campaignId
            )

            sdkInstance.logger.log {
                "$tag dismissInApp() : ${inAppConfigMeta.campaignId} removed from hierarchy"
            }
            return true
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag dismissInApp() : "
            }
            return false
        }
    }

    /**
     * Dismisses an In-App message on a configuration change by removing its view from the
     * hierarchy and clearing its auto dismiss callback.
     */
    fun dismissInAppOnConfigurationChange(activity: Activity, inAppConfigMeta: InAppConfigMeta) {
        try {
            sdkInstance.logger.log {
                "$tag dismissOnConfigurationChange() : $inAppConfigMeta"
            }

            // View removal must happen on the main thread, so the lookup and removeView are posted
            // together.
            ThreadUtils.runOnMainThread {
                val inAppView: View? =
                    ActivityStateHolder.getActivity()?.window?.findViewById(inAppConfigMeta.containerId)

                // The view may already be gone from this window. Even then the auto dismiss
                // runnable is still cancelled, using the passed activity's class name.
                if (inAppView != null) {
                    // remove the view from the view hierarchy
                    (inAppView.parent as ViewGroup).removeView(inAppView)

                    // remove the in-app from the global cache maintaining visible in-apps
                    ImageNudgeUtils.removeVisibleInApp(
                        sdkInstance,
                        inAppConfigMeta,
                        ActivityStateHolder.getCurrentActivityName()
                    )
                }

                removeAutoDismissRunnable(
                    activity.javaClass.name,
                    inAppConfigMeta.campaignId
                )
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag dismissOnConfigurationChange() : "
            }
        }
    }

    /**
     * Creates an auto dismiss runnable for an in-app message.
     *
     * @param layout The layout where the in-app message is displayed.
     * @param payload The campaign payload.
     * @param inAppView The view of the in-app message.
     * @param context The context.
     * @param activityName The name of the activity.
     * @return The runnable for auto dismissing the in-app message.
     */
    fun createAutoDismissRunnable(
        layout: FrameLayout,
        payload: CampaignPayload,
        inAppView: View,
        context: Context,
        activityName: String
    ): Runnable {
        return Runnable {
            try {
                // The view is no longer a direct child of the root layout, so it was already
                // removed by another dismiss path. Skipping here avoids running the cleanup and
                // tracking a second time for the same campaign.
                if (layout.indexOfChild(inAppView) == -1) {
                    sdkInstance.logger.log {
                        "$tag getAutoDismissRunnableForCampaign() : InApp was closed  before being dismissed."
                    }
                } else {
                    // The config meta is built when the runnable fires, from the payload captured
                    // at scheduling time.
                    val inAppConfigMeta = payload.toInAppConfigMeta(sdkInstance)
                    removeInAppViewFromHierarchy(context, inAppView, inAppConfigMeta)
                    autoDismissInApp(context.applicationContext, inAppConfigMeta, activityName)
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) {
                    "$tag getAutoDismissRunnableForCampaign() : "
                }
            }
        }
    }

    /**
     * Creates an in-app view based on the provided payload.
     *
     * @param context The context.
     * @param payload The campaign payload.
     * @param viewCreationMeta The view creation meta.
     * @return The created view.
     */
    @Throws(ViewBuildException::class, ViewResourceException::class)
    fun createInAppView(
        context: Context,
        payload: CampaignPayload,
        viewCreationMeta: ViewCreationMeta
    ): View {
        // The casts to concrete payload types throw ClassCastException when campaignType and the
        // payload class disagree. createViewFromPayload catches that and reports a build failure.
        return when (payload.inAppType) {
            CampaignType.NATIVE -> {
                NativeInAppView(
                    context = context,
                    sdkInstance = sdkInstance,
                    payload = payload as NativeCampaignPayload,
                    viewCreationMeta = viewCreationMeta
                ).createNativeInApp()
            }

            CampaignType.HTML -> {
                // HTML campaigns may carry a nudge payload, so that type is checked before the
                // HtmlCampaignPayload cast.
                if (payload is NudgeCampaignPayload) {
                    HtmlNudgeView(
                        context = context,
                        sdkInstance = sdkInstance,
                        payload = payload,
                        viewCreationMeta = viewCreationMeta
                    ).createInApp()
                } else {
                    HtmlInAppViewEngine(
                        context = context,
                        sdkInstance = sdkInstance,
                        payload = payload as HtmlCampaignPayload,
                        viewCreationMeta = viewCreationMeta
                    ).createInApp()
                }
            }
        }
    }

    /**
     * Retrieves the root layout of the specified activity.
     *
     * @param activity The activity from which to retrieve the root layout.
     * @return The root layout as a FrameLayout.
     */
    fun getRootLayout(activity: Activity): FrameLayout {
        // rootView of the content view is the window's decor view. The cast throws if that root is
        // not a FrameLayout.
        val rootView = activity.window.decorView.findViewById<View>(
            android.R.id.content
        ).rootView

        return rootView as FrameLayout
    }

    /**
     * Runs the cleanup after the dismissal of an in-app message on the task handler.
     *
     * @param inAppConfigMeta The configuration metadata for the in-app message.
     * @param activityName The name of the activity.
     * @param context The context.
     */
    fun scheduleInAppDismiss(
        inAppConfigMeta: InAppConfigMeta,
        activityName: String,
        context: Context
    ) {
        // Runs on the task handler, not the caller's thread. Nudges are tracked per activity,
        // while intrusive in-apps clear the global visibility flag. That flag is what the
        // other-campaign-visible checks in attachInAppView and canShowInApp read.
        sdkInstance.taskHandler.execute {
            InAppViewUtils.handleDismiss(sdkInstance, context)
            // Only the exact templateType "NON_INTRUSIVE" takes the nudge path. Any other value is
            // handled as intrusive.
            if (inAppConfigMeta.templateType == "NON_INTRUSIVE") {
                ImageNudgeUtils.removeVisibleInApp(sdkInstance, inAppConfigMeta, activityName)
                InAppDisplayManager.getInstance().onNudgeDismissed(inAppConfigMeta)
            } else {
                ActivityStateHolder.updateInAppVisibility(false)
                InAppDisplayManager.getInstance().onIntrusiveInAppDismissed()
            }
            InAppGlobalCache.visibleCampaignViews.remove(inAppConfigMeta.campaignId)
            InAppModule.getController(sdkInstance)
                .notifyLifecycleChange(inAppConfigMeta, DismissReason.DISMISS)
        }
    }

    /**
     * Automatically dismisses an in-app message.
     *
     * @param context The context.
     * @param inAppConfigMeta The configuration metadata for the in-app message.
     * @param activityName The name of the activity.
     */
    fun autoDismissInApp(
        context: Context,
        inAppConfigMeta: InAppConfigMeta,
        activityName: String
    ) {
        sdkInstance.logger.log {
            "$tag onAutoDismiss() : campaignId: ${inAppConfigMeta.campaignId}"
        }
        // Order here: queue the cleanup, record the auto dismiss event, then drop the cache entry.
        // By the time this runs, the posted runnable has already fired.
        scheduleInAppDismiss(inAppConfigMeta, activityName, context)
        trackAutoDismiss(context, sdkInstance, inAppConfigMeta, "auto_dismiss")
        // remove auto dismiss callback for this campaign from our internal cache
        removeAutoDismissRunnable(activityName, inAppConfigMeta.campaignId)
    }

    /**
     * Removes all auto dismiss runnables for all in-app messages currently in the cache.
     * Clears the auto dismiss cache.
     */
    fun removeAllAutoDismissRunnables() {
        sdkInstance.logger.log {
            "$tag removeAllAutoDismissRunnable() : "
        }

        // Iterates over a toList() copy so that removing entries from the same set inside the loop
        // cannot throw ConcurrentModificationException. The activity keys stay in the map with
        // empty sets; only clearAutoDismissCacheForActivity drops a key.
        autoDismissCache.values.forEach { autoDismissRunnableSet ->
            autoDismissRunnableSet.toList().forEach { autoDismissRunnableEntry ->
                sdkInstance.logger.log {
                    "$tag removeAutoDismissRunnable() : removing callback for ${autoDismissRunnableEntry.campaignId}"
                }
                MainThreadHelper.getMainThreadHandler()
                    .removeCallbacks(autoDismissRunnableEntry.runnable)
                autoDismissRunnableSet.remove(autoDismissRunnableEntry)
            }
        }
    }

    /**
     * Shows an in-app message in the specified activity.
     *
     * @param activity The activity in which to show the in-app message.
     * @param inAppView The view of the in-app message.
     * @param payload The campaign payload.
     */
    fun showInAppInActivity(
        activity: Activity,
        inAppView: View,
        payload: CampaignPayload
    ) {
        attachInAppView(
            activity = activity,
            inAppView = inAppView,
            payload = payload,
            newActivityInstanceCreated = false
        )
    }

    /**
     * Called from show InApp when new activity is created or to show InApp on current activity.
     * Adds the InApp to the view hierarchy if required conditions are met. Performs initial
     * validations before actually making add to hierarchy call.
     */
    fun attachInAppView(
        activity: Activity,
        inAppView: View,
        payload: CampaignPayload,
        newActivityInstanceCreated: Boolean // After new MoEngageActivityInstance is created, setting this variable to true so that other InApp breaking validations would not be checked
    ) {
        sdkInstance.logger.log { "$tag addInAppToViewHierarchy() : Attaching campaign: ${payload.campaignId}" }

        // Intrusive views are prepared on the caller's thread before the attach is posted to the
        // main thread.
        if (payload.templateType != "NON_INTRUSIVE") {
            InAppViewUtils.prepareIntrusiveView(activity, sdkInstance, inAppView, payload)
        }

        // All checks run again on the main thread at attach time. Visibility, orientation and
        // nudge slots can change between evaluation and this point. Any throw inside this block,
        // including the invalid-payload IllegalArgumentException, ends in onInAppShowFailed.
        ThreadUtils.runOnMainThread {
            try {
                /** Validation before adding InApp to hierarchy **/
                // Condition 1: The HTML InApp could fail to load leading HTML InApp to be killed by the HTML Engine.
                if (InAppModule.getCacheForInstance(sdkInstance).hasHtmlCreationFailed) {
                    sdkInstance.logger.log { "$tag addInAppToViewHierarchy() : HTML InApp Creation failed." }
                    return@runOnMainThread
                }

                // Condition 2: Another Activity Level InApp is already visible, no more InApps can be added to hierarchy.
                if (payload.templateType != "NON_INTRUSIVE" &&
                    ActivityStateHolder.isInAppVisible() &&
                    newActivityInstanceCreated.not()
                ) {
                    sdkInstance.logger.log {
                        "$tag addInAppToViewHierarchy(): another campaign visible, cannot show campaign ${payload.campaignId}"
                    }
                    InAppModule.getStatsLogger(sdkInstance).logImpressionStageFailure(
                        payload,
                        "IMP_ANTR_CMP_VISB"
                    )
                    return@runOnMainThread
                }

                // Condition 3:  Orientation changed since evaluation
                if (!ImageNudgeUtils.isOrientationSupported(
                        activity.resources.configuration.orientation,
                        payload.supportedOrientations
                    )
                ) {
                    sdkInstance.logger.log {
                        "$tag addInAppToViewHierarchy(): orientation changed since evaluation, cannot show campaign ${payload.campaignId}"
                    }
                    // The impression failure is recorded only when this is not a reattach into a
                    // newly created host activity.
                    if (newActivityInstanceCreated.not())
                        InAppModule.getStatsLogger(sdkInstance).logImpressionStageFailure(payload, "IMP_ORT_UNSPP")
                    return@runOnMainThread
                }

                /** Extra validations for Non-Intrusive InApps only. **/
                val activityName = activity.javaClass.name
                if (payload.isNonIntrusive()) {

                    // Condition 4: Another Non-Intrusive Nudge is already visible at the same position.
                    val position = when (payload) {
                        is NativeCampaignPayload -> payload.position
                        is NudgeCampaignPayload -> payload.position
                        else -> throw IllegalArgumentException("Invalid payload type for Non-Intrusive InApp ")
                    }

                    if (ActivityStateHolder.isNudgePositionOccupied(position, activityName)) {
                        InAppModule.getStatsLogger(sdkInstance).logImpressionStageFailure(
                            payload,
                            "IMP_NUDGE_PSTN_UNAVL"
                        )
                        sdkInstance.logger.log {
                            "$tag addInAppToViewHierarchy(): another campaign visible at the position: $position, cannot show campaign ${payload.campaignId}"
                        }
                        return@runOnMainThread
                    }

                    // Condition 5: Max nudges limit has been reached.
                    if (ActivityStateHolder.hasReachedMaxNudgeLimit(activityName)) {
                        InAppModule.getStatsLogger(sdkInstance).logImpressionStageFailure(
                            payload,
                            "IMP_NUDGE_SCR_MAX_SHW_LMT"
                        )
                        sdkInstance.logger.log {
                            "$tag addInAppToViewHierarchy() : Cannot show campaign: ${payload.campaignId} , Max nudges display limit has reached."
                        }

                        return@runOnMainThread
                    }
                }

                // Condition 6: The InApp could not be added to the view hierarchy.
                val rootLayout = getRootLayout(activity)
                // When attachViewToRoot reports failure, nothing after it runs: no auto dismiss,
                // no shown callback, no cache entry.
                if (ActivityStateHolder.attachViewToRoot(
                        rootLayout,
                        inAppView,
                        payload,
                        sdkInstance,
                        activityName
                    ).not()
                ) {
                    sdkInstance.logger.log {
                        "$tag addInAppToViewHierarchy() : Cannot add InApp to view hierarchy"
                    }
                    return@runOnMainThread
                }

                // Auto dismiss is scheduled only after a successful attach, so the runnable always
                // refers to a view placed in rootLayout.
                scheduleAutoDismiss(rootLayout, payload, inAppView, activity)

                // The shown callback fires only for a first attach, not when reattaching into a
                // newly created host activity.
                if (newActivityInstanceCreated.not())
                    InAppModule.getController(sdkInstance).onInAppShown(activity, payload)

                if (payload.inAppType == CampaignType.NATIVE)
                    ImageNudgeUtils.onNativeViewAttached(inAppView, payload)

                // The campaign view is cached last. scheduleInAppDismiss removes it again by
                // campaignId.
                InAppGlobalCache.cacheVisibleCampaignViewInRequired(
                    sdkInstance,
                    activity.applicationContext,
                    payload.campaignId,
                    inAppView
                )
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) {
                    "$tag addInAppToViewHierarchy() : "
                }
                InAppViewUtils.onInAppShowFailed(sdkInstance, payload)
            }
        }
    }

    /**
     * Removes the auto dismiss runnable for a specific campaign.
     * Matches the registered entries (if any) by campaignId.
     *
     * @param activityName The name of the activity.
     * @param campaignId The ID of the campaign.
     */
    fun removeAutoDismissRunnable(activityName: String, campaignId: String) {
        sdkInstance.logger.log {
            "$tag removeAutoDismissRunnable() : Campaign-id:$campaignId"
        }
        // An activity with no cached entries returns here without touching the main thread
        // handler.
        val autoDismissRunnableSet = autoDismissCache[activityName] ?: return
        // Filters into a separate list first, so that removing from autoDismissRunnableSet inside
        // forEach does not mutate the collection being iterated. Every entry with a matching
        // campaignId is cancelled, not just the first.
        val list = autoDismissCache[activityName]?.filter { it.campaignId == campaignId }

        sdkInstance.logger.log {
            "$tag removeAutoDismissRunnable() : filtered cache $list"
        }

        list?.forEach { autoDismissRunnableEntry ->
            sdkInstance.logger.log {
                "$tag removeAutoDismissRunnable() : removing callback for ${autoDismissRunnableEntry.campaignId}"
            }
            MainThreadHelper.getMainThreadHandler().removeCallbacks(autoDismissRunnableEntry.runnable)
            autoDismissRunnableSet.remove(autoDismissRunnableEntry)
        }

        sdkInstance.logger.log {
            "$tag removeAutoDismissRunnable() : remaining cache size for activity after removing $campaignId is ${autoDismissRunnableSet.size}"
        }
    }

    /**
     * Removes the view of an in app message from the view hierarchy
     */
    fun removeInAppViewFromHierarchy(
        context: Context,
        inAppView: View,
        inAppConfigMeta: InAppConfigMeta
    ) {
        try {
            sdkInstance.logger.log {
                "$tag removeViewFromHierarchy() : "
            }

            ThreadUtils.runOnMainThread {
                if (inAppConfigMeta.inAppType == CampaignType.NATIVE) {
                    sdkInstance.logger.log {
                        "$tag removeViewFromHierarchy() : adding primary container style"
                    }
                    val primaryContainer = inAppConfigMeta.primaryContainer
                    // The native branch returns before removeView when the primary container is
                    // null. In that case the view stays attached.
                    if (primaryContainer == null) {
                        sdkInstance.logger.log(2) {
                            "$tag removeViewFromHierarchy() : primary container for native InApp can't be null"
                        }
                        return@runOnMainThread
                    }

                    // This cast throws ClassCastException if the style is not a ContainerStyle.
                    // The outer catch only covers the posting, not the posted block.
                    val containerStyle =
                        primaryContainer.style as ContainerStyle

                    // An exit value of -1 means no exit animation is configured. The animation is
                    // set just before the view is removed.
                    if (containerStyle.animation != null && containerStyle.animation.exit != -1) {
                        inAppView.animation =
                            AnimationUtils.loadAnimation(
                                context,
                                containerStyle.animation.exit
                            )
                    }
                }

                sdkInstance.logger.log {
                    "$tag removeViewFromHierarchy() : will remove view"
                }
                (inAppView.parent as ViewGroup).removeView(inAppView)
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag removeViewFromHierarchy() : "
            }
        }
    }

    /**
     * Schedules auto dismission for an in-app message if required upon display.
     */
    fun scheduleAutoDismiss(
        rootLayout: FrameLayout,
        payload: CampaignPayload,
        inAppView: View,
        activity: Activity,
    ) {
        sdkInstance.logger.log {
            "$tag autoDismissInAppIfRequired() : adding auto dismiss for ${payload.campaignId}" +
                    " with interval ${payload.dismissInterval}"
        }
        // Add auto dismiss runnable for it to be auto dismissed after the specified time interval
        if (payload.dismissInterval > 0) {
            val runnable = createAutoDismissRunnable(
                rootLayout,
                payload,
                inAppView,
                activity.applicationContext,
                activity.javaClass.name
            )
            // store the runnable in our internal cache with activityName and campaignId
            if (autoDismissCache.containsKey(activity.javaClass.name)) {
                autoDismissCache[activity.javaClass.name]?.add(
                    AutoDismissEntry(
                        payload.campaignId,
                        runnable
                    )
                )
            } else {
                autoDismissCache[activity.javaClass.name] =
                    mutableSetOf(AutoDismissEntry(payload.campaignId, runnable))
            }
            // Delay is in seconds thus multiply by 1000 for converting to milliseconds.
            MainThreadHelper.getMainThreadHandler()
                .postDelayed(runnable, payload.dismissInterval * 1000.toLong())

            sdkInstance.logger.log {
                "$tag autoDismissInAppIfRequired() : auto dismiss cache size for ${activity.javaClass.name} is ${
                    autoDismissCache[activity.javaClass.name]?.size
                }"
            }
        }
    }

    /**
     * Display the In-App view on-screen
     */
    fun showInAppOnScreen(
        inAppView: View,
        payload: CampaignPayload
    ) {
        sdkInstance.logger.log { "$tag showInApp() : Will try to show in-app. Campaign id: ${payload.campaignId}" }
        // With no current activity, the payload is reported as a show failure and nothing is
        // attached.
        var activity = ActivityStateHolder.getActivity() ?: run {
            PayloadFailureHandler.handleShowFailure(payload, sdkInstance)
            return
        }

        // Open the SDK hosted activity when it is enabled for this device
        if (sdkInstance.initConfig.inApp.isShowInAppInNewActivityEnabled && ThreadUtils.isLargeDisplayDevice(activity)) {
            sdkInstance.logger.log { "$tag showInApp() : Will attach in-app to SDK activity." }
            ThreadUtils.runOnMainThread {
                activity.startActivity(Intent(activity, MoEInAppActivity::class.java))
            }

            // Waits on this thread, a little at a time and for five seconds at most, until the
            // foreground activity name matches the SDK host activity started above. Only then does
            // the getActivity() call below return that activity rather than the one that launched
            // it. The main thread doesn't wait: the activity comes forward only after it returns.
            val waitUntil = Clock.currentMillis() + 5_000
            while (!ThreadUtils.isMainThread() && Clock.currentMillis() < waitUntil &&
                ActivityStateHolder.getForegroundActivityName() != "com.moengage.inapp.internal.activity.MoEInAppActivity") {
                // Wait until the SDK activity is in the foreground
                Thread.sleep(50)
            }

            // Re-reads the current activity after the wait so the in-app attaches to the host
            // activity.
            activity = ActivityStateHolder.getActivity() ?: run {
                sdkInstance.logger.log(1) {
                    "$tag showInApp() : MoEngage activity instance not found. Will not show in-app. Campaign-id: ${payload.campaignId}"
                }
                PayloadFailureHandler.handleShowFailure(payload, sdkInstance)
                return
            }
        }

        showInAppInActivity(activity, inAppView, payload)
    }

    /**
     * Builds and displays an in-app based on the evaluated [Campaign] and the [triggerType]
     * Logs failure for Tracking metrics
     */
    fun buildAndShowInApp(
        context: Context,
        campaign: Campaign,
        payload: CampaignPayload,
        triggerType: TriggerType
    ) {
        sdkInstance.logger.log {
            "$tag buildAndShowInApp() : Building campaign, campaignId: ${payload.campaignId}"
        }

        val inAppView = createViewFromPayload(payload, ImageNudgeUtils.getViewCreationMeta(context))
        if (inAppView == null) {
            sdkInstance.logger.log {
                "$tag buildAndShowInApp() : Could not create view for in-app campaign ${campaign.campaignMeta.campaignId})"
            }
            // Log Failure when the in-app view couldn't be built
            InAppViewUtils.onInAppShowFailed(
                sdkInstance,
                payload
            )
            return
        }

        // Check if the in-app view can be shown based on certain conditions
        if (canShowInApp(context, campaign, inAppView, payload, triggerType)) {
            showInAppOnScreen(inAppView, payload)
        } else {
            // Log Failure when the in-app view couldn't be shown on the screen
            InAppViewUtils.onInAppShowFailed(
                sdkInstance,
                payload
            )
        }
    }

    /**
     * Builds an in app based on the [payload]
     */
    fun createViewFromPayload(payload: CampaignPayload, viewCreationMeta: ViewCreationMeta): View? {
        var view: View? = null
        try {
            sdkInstance.logger.log {
                "$tag buildAndShowInApp() : Building View for InApp Campaign with Id: ${payload.campaignId}"
            }
            // Views are built with the application context taken from ActivityStateHolder, not an
            // activity context.
            val context = ActivityStateHolder.getContext().applicationContext
            view = createInAppView(context, payload, viewCreationMeta)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag buildInApp() : "
            }
            PayloadFailureHandler.handleBuildFailure(
                throwable = e,
                payload = payload,
                sdkInstance = sdkInstance
            )
        }
        // The return value is null when building threw. In that case handleBuildFailure has
        // already run.
        return view
    }

    /**
     * Checks if an in-app view can be shown based on certain conditions.
     * Logs failure if active campaign is intrusive.
     */
    fun canShowInApp(
        context: Context,
        campaign: Campaign,
        inAppView: View,
        payload: CampaignPayload,
        triggerType: TriggerType
    ): Boolean {
        val statsLogger = InAppModule.getStatsLogger(sdkInstance)

        // Check if another in-app is already visible
        if (campaign.campaignMeta.templateType != "NON_INTRUSIVE" && ActivityStateHolder.isInAppVisible()) {
            sdkInstance.logger.log(3) {
                "$tag canShowInApp(): Another campaign visible,cannot show campaign ${payload.campaignId}"
            }
            statsLogger.logImpressionStageFailure(
                payload,
                "IMP_ANTR_CMP_VISB"
            )

            return false
        }

        // Check if the dimensions of the in-app view exceed the device dimensions
        if (ThreadUtils.isLargeDisplayDevice(context) && ImageNudgeUtils.doesViewExceedDeviceDimensions(context, inAppView)) {
            sdkInstance.logger.log(3) {
                "$tag canShowInApp() : Cannot show in-app, view dimensions exceed device dimensions."
            }
            statsLogger.logImpressionStageFailure(
                payload,
                "IMP_HGT_EXD_DEVC"
            )

            return false
        }

        sdkInstance.logger.log(3) {
            "$tag canShowInApp(): will evaluate for campaign ${payload.campaignId}"
        }

        // A false result returns without logging a stage failure here. The caller still reports
        // the show failure.
        if (!ImageNudgeUtils.canShowCampaign(context, sdkInstance, campaign, payload, triggerType)) {
            return false
        }

        sdkInstance.logger.log(3) {
            "$tag canShowInApp(): success for campaign ${payload.campaignId}"
        }

        return true
    }

    /**
     * Clears the auto dismiss cache for a specific activity.
     * Looks for the AutoDismissRunnables inside the cache and removes the callbacks and finally deletes the mapping inside the cache
     * Tracing logs when AutoDismissRunnable set are removed
     */
    fun clearAutoDismissCacheForActivity(activityName: String) {
        try {
            sdkInstance.logger.log {
                "$tag clearAutoDismissCacheForActivity() : will clear all auto dismiss runnable for $activityName"
            }

            // The inner catch lets remove(activityName) below still run if cancelling one callback
            // throws. Otherwise the mapping would be left behind.
            autoDismissCache[activityName]?.let { autoDismissRunnableEntries ->
                try {
                    autoDismissRunnableEntries.forEach { entry ->
                        val (campaignId, runnable) = entry
                        sdkInstance.logger.log {
                            "$tag clearAutoDismissCacheForActivity() : removing auto dismiss runnable for Campaign-id: $campaignId"
                        }
                        MainThreadHelper.getMainThreadHandler().removeCallbacks(runnable)
                    }
                } catch (t: Throwable) {
                    sdkInstance.logger.log(1, t) {
                        "$tag clearAutoDismissCacheForActivity() : "
                    }
                }
            }

            autoDismissCache.remove(activityName)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag clearAutoDismissCacheForActivity() : "
            }
        }
    }
}

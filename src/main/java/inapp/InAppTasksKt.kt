/*
 * Wraps in-app operations into named SdkTask objects so they run later instead of at the call
 * site. Each factory captures its arguments in a lambda that does nothing until the task runs. At
 * that point it builds a fresh InAppController or helper, or fetches one for the instance from
 * InAppModule or InAppDisplayManager, and calls one method on it, so no controller state carries
 * over between runs. Most factories only return the task for the caller to execute, while
 * scheduleReRenderInApp and scheduleShowTestInApp hand it straight to sdkInstance.taskHandler.
 * fetchSelfHandledCampaigns and checkAndShowTriggerBasedInApps are plain calls that are reused
 * inside task bodies.
 */
package inapp

import android.app.Activity
import android.content.Context
import app.testinapp.TestInAppCampaignData
import attributes.CampaignAttributes
import campaign.Campaign
import campaignstate.CampaignStateData
import configmeta.InAppConfigMeta
import frequency.FrequencyData
import inapp.task.AppOpenHandler
import inapp.task.TestInAppShowTask
import inapp.task.UpdateCampaignState
import model.SdkInstance
import model.SessionTerminationMeta
import model.TriggerType
import model.UpdateType
import payload.CampaignPayload
import position.InAppPosition
import tasks.SdkTask

/**
 * Runs on the calling thread, and createGetSelfHandledCampaignsTask wraps this same call when it
 * has to run as a task. The callback is handed to getSelfHandledCampaigns unchanged.
 */
internal fun fetchSelfHandledCampaigns(
    context: Context,
    sdkInstance: SdkInstance,
    callback: SelfHandledCallback
) {
    InAppController(context, sdkInstance).getSelfHandledCampaigns(callback)
}

internal fun createShowInAppTask(context: Context, sdkInstance: SdkInstance): SdkTask =
    SdkTask("INAPP_SHOW_TASK", true) {
        // The controller is created inside the lambda, so it is built when the task executes, not
        // when the task is created.
        InAppController(context, sdkInstance).showInApp()
    }

internal fun createShowOnSessionChangeTask(
    context: Context,
    sdkInstance: SdkInstance
): SdkTask =
    SdkTask(
        "INAPP_SHOW_ON_SESSION_CHANGE_TASK",
        true,
        { InAppController(context, sdkInstance).showInAppOnSessionChange() }
    )

internal fun createShowNudgeTask(
    context: Context,
    sdkInstance: SdkInstance,
    inAppPosition: InAppPosition
): SdkTask =
    SdkTask("INAPP_SHOW_NUDGE_TASK", false) {
        // inAppPosition is captured when the task is built and passed unchanged to showNudge when
        // it runs.
        InAppController(context, sdkInstance).showNudge(inAppPosition)
    }

internal fun createTestInAppTask(
    context: Context,
    sdkInstance: SdkInstance,
    campaignId: String
): SdkTask =
    SdkTask("INAPP_SHOW_TEST_INAPP_TASK", true) {
        // Goes through TestInAppShowTask rather than InAppController. scheduleShowTestInApp builds
        // this task and executes it at once.
        TestInAppShowTask(context, sdkInstance, campaignId).show()
    }

internal fun createCheckAndShowTriggerBasedTask(
    context: Context,
    sdkInstance: SdkInstance,
    eligibleTriggeredCampaigns: Map<Campaign, CampaignPayload>
): SdkTask =
    SdkTask("INAPP_CHECK_AND_SHOW_TRIGGER_BASED_TASK", false) {
        // Delegates to the private wrapper below, which passes the campaign-keyed map to
        // showTriggerBasedInApp. The lambda captures a reference to the map, not a copy.
        checkAndShowTriggerBasedInApps(context, sdkInstance, eligibleTriggeredCampaigns)
    }

private fun checkAndShowTriggerBasedInApps(
    context: Context,
    sdkInstance: SdkInstance,
    eligibleTriggeredCampaigns: Map<Campaign, CampaignPayload>
) {
    InAppController(context, sdkInstance).showTriggerBasedInApp(eligibleTriggeredCampaigns)
}

internal fun createTestInAppEventSyncTask(context: Context, sdkInstance: SdkInstance): SdkTask =
    SdkTask("TEST_IN_APP_EVENT_SYNC_TASK", false) {
        // The helper is looked up from InAppModule for this sdkInstance when the task runs, not
        // when the task is created.
        InAppModule.getTestInAppHelper(sdkInstance).syncTestInAppEvents(context)
    }

internal fun createTestInAppSessionStartTask(
    context: Context,
    sdkInstance: SdkInstance,
    testInAppCampaignData: TestInAppCampaignData,
    campaignAttributes: CampaignAttributes
): SdkTask =
    SdkTask("TEST_IN_APP_SESSION_START_TASK", true) {
        // The session start goes through the test in-app manager, while event sync and session
        // termination go through the test in-app helper.
        InAppModule.getTestInAppManager(sdkInstance)
            .startTestInAppSession(context, testInAppCampaignData, campaignAttributes)
    }

internal fun createTestInAppSessionTerminationTask(
    context: Context,
    sdkInstance: SdkInstance,
    sessionTerminationMeta: SessionTerminationMeta
): SdkTask =
    SdkTask("TEST_IN_APP_SESSION_TERMINATION_TASK", true) {
        InAppModule.getTestInAppHelper(sdkInstance).onSessionTerminated(context, sessionTerminationMeta)
    }

internal fun createUpdateCampaignStateTask(
    context: Context,
    sdkInstance: SdkInstance,
    updateType: UpdateType,
    campaignId: String
): SdkTask =
    SdkTask("INAPP_UPDATE_CAMPAIGN_STATE_TASK", false) {
        // The last argument is false here. createUpdateCampaignStateFromDataTask uses the same
        // task name, passes true, and takes the campaign id from data.campaign instead of a plain
        // string.
        UpdateCampaignState(context, sdkInstance, updateType, campaignId, false).update()
    }

internal fun createUpdateFrequencyDataTask(
    context: Context,
    sdkInstance: SdkInstance,
    frequencyData: FrequencyData,
    epochTime: Long
): SdkTask =
    SdkTask("UPDATE_DEVICE_LEVEL_FREQUENCY_DATA_TASK", false) {
        // epochTime is fixed when the task is created, so a run that happens later still passes
        // the time the caller gave.
        DeviceFrequencyUpdater.updateFrequencyData(context, sdkInstance, frequencyData, epochTime)
    }

internal fun createUpdateCampaignStateFromDataTask(
    context: Context,
    sdkInstance: SdkInstance,
    updateType: UpdateType,
    data: CampaignStateData
): SdkTask =
    SdkTask("INAPP_UPDATE_CAMPAIGN_STATE_TASK", false) {
        UpdateCampaignState(
            context,
            sdkInstance,
            updateType,
            data.campaign.campaignId,
            true
        ).update()
    }

internal fun createUploadStatsTask(context: Context, sdkInstance: SdkInstance): SdkTask =
    SdkTask("INAPP_UPLOAD_STATS_TASK", true) {
        // Stats are uploaded through the stats logger that InAppModule returns for this instance,
        // using the context captured when the task was built.
        InAppModule.getStatsLogger(sdkInstance).uploadStats(context)
    }

/**
 * Schedules a task to re-render the In-App.
 * @param activity: the activity on which the re-rendered In-App is shown
 * @param sdkInstance: the Sdk instance details
 * @param inAppConfigMeta: the meta object that describes the state of this re-render.
 */
internal fun scheduleReRenderInApp(
    activity: Activity,
    sdkInstance: SdkInstance,
    inAppConfigMeta: InAppConfigMeta
) {
    // Executes the task at once instead of returning it. The task lambda keeps a reference to the
    // activity until the task runs.
    sdkInstance.taskHandler.execute(createReRenderTask(activity, sdkInstance, inAppConfigMeta))
}

/**
 * Creates a task that re-renders the In-App after a device orientation change.
 * @param inAppConfigMeta: the meta object that describes the state of this re-render.
 * @param sdkInstance: the Sdk instance details
 * @param activity: the activity on which the re-rendered In-App is shown
 */
private fun createReRenderTask(
    activity: Activity,
    sdkInstance: SdkInstance,
    inAppConfigMeta: InAppConfigMeta
): SdkTask {
    return SdkTask("RE_RENDER_INAPP_ON_ORIENTATION_CHANGE", false) {
        // Re-rendering goes through the shared InAppDisplayManager instance rather than a new
        // InAppController.
        InAppDisplayManager.getInstance().reRenderInApp(activity, sdkInstance, inAppConfigMeta)
    }
}

/**
 * Creates a background task that shows a self-handled In-App.
 * @param context: the application context
 * @param sdkInstance: the Sdk instance details
 * @param callback: the callback that receives the self-handled In-App
 */
internal fun createShowSelfHandledTask(
    context: Context,
    sdkInstance: SdkInstance,
    callback: InAppCallback
): SdkTask =
    SdkTask("INAPP_SHOW_SELF_HANDLED_TASK", true) {
        // Follows the same pattern as createShowInAppTask, but the result goes to the given
        // InAppCallback.
        InAppController(context, sdkInstance).showSelfHandledInApp(
            callback
        )
    }

internal fun scheduleShowTestInApp(context: Context, sdkInstance: SdkInstance, campaignId: String) {
    // Nothing is returned, so the caller cannot hold or cancel the task through this function.
    sdkInstance.taskHandler.execute(createTestInAppTask(context, sdkInstance, campaignId))
}

internal fun createFetchInAppMetaTask(context: Context, sdkInstance: SdkInstance): SdkTask =
    SdkTask("FETCH_IN_APP_META_TASK", true) {
        // The task body is a single onAppOpen call on a new AppOpenHandler, so any fetching
        // happens inside that handler.
        AppOpenHandler(context, sdkInstance).onAppOpen()
    }

internal fun createShowDelayedInAppTask(
    context: Context,
    sdkInstance: SdkInstance,
    campaign: Campaign,
    payload: CampaignPayload,
    inAppCallback: InAppCallback?,
    triggerType: TriggerType
): SdkTask {
    return SdkTask("SHOW_DELAYED_IN_APP_TASK", false) {
        // inAppCallback may be null and is passed through as it is, along with the triggerType
        // that led to this delayed show.
        InAppController(context, sdkInstance).showDelayedInApp(
            campaign,
            payload,
            inAppCallback,
            triggerType
        )
    }
}

/*
Creates a background task that fetches the self-handled campaigns.
 */
internal fun createGetSelfHandledCampaignsTask(
    context: Context,
    sdkInstance: SdkInstance,
    callback: SelfHandledCallback
): SdkTask = SdkTask(
    "INAPP_GET_SELF_HANDLED_CAMPAIGNS_TASK",
    true,
    {
        // Reuses fetchSelfHandledCampaigns, so the direct path and the task path build the
        // controller the same way.
        fetchSelfHandledCampaigns(context, sdkInstance, callback)
    }
)

/*
 * Works for one SDK instance. Candidate campaigns are taken from the per-instance cache and passed
 * through evaluate, which filters on opt-out, expiry, screen, the global delay and each campaign's
 * own limits. fetchWinner then asks the repository which of the survivors the backend serves and
 * fetches that campaign's payload. handOff passes the pair to the instance's InAppViewHandler.
 * Once the view layer reports the in-app shown, onInAppShown records it as visible, tracks it, and
 * queues the state and frequency updates. Lifecycle and user events either sync the meta, upload
 * stats, or clear the stored data.
 */
package inapp

import android.app.Activity
import android.content.Context
import app.user.state.UserStateData
import campaign.Campaign
import configmeta.InAppConfigMeta
import model.CampaignEvent
import model.DismissReason
import model.SdkInstance
import model.StateChangeReason
import model.TriggerType
import model.UpdateType
import payload.CampaignPayload
import position.InAppPosition
import status.StatusCode
import sync.SyncResponse
import utils.Clock

/**
 * Chooses the in-app to show: evaluates the stored campaigns for a trigger, fetches the winner's
 * payload and hands it to the view layer; keeps the module's state in step with the user and the
 * app.
 */
internal class InAppController(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_10.2.0_InAppController"

    /**
     * These are getters, not stored fields, so each access goes through InAppModule. After
     * clearInstance they reach the freshly built parts rather than stale ones.
     */
    private val repository get() = InAppModule.campaignRepository(context, sdkInstance)

    private val cache get() = InAppModule.getCache(sdkInstance)

    fun syncCampaigns(context: Context, campaignEvent: CampaignEvent) {
        // The null argument means that no sync response is supplied, unlike in
        // onUserIdentityChanged. Both outcome callbacks only log.
        InAppModule.getMetaSyncManager(sdkInstance).syncMeta(
            context,
            campaignEvent,
            null,
            { sdkInstance.logger.log { "$tag syncCampaigns() : meta synced on $campaignEvent" } },
            { sdkInstance.logger.log(1) { "$tag syncCampaigns() : meta sync failed on $campaignEvent" } }
        )
    }

    /**
     * An app open syncs the meta when due, then chooses an in-app for the app open.
     */
    fun sendEvent(context: Context, campaignEvent: CampaignEvent) {
        syncCampaigns(context, campaignEvent)
        // The choice is made as soon as the sync call returns, against whatever campaigns the
        // cache holds at that moment.
        if (campaignEvent == CampaignEvent.APP_OPEN) showInApp()
    }

    fun handleAppOpen(context: Context) {
        sdkInstance.logger.log { "$tag handleAppOpen() : " }
        // Only reloads the cache from the repository. No in-app is chosen here.
        cache.updateCache(repository)
    }

    fun showInApp() {
        // Takes only campaigns with no trigger event, and leaves out test campaigns.
        chooseAndShow(cache.campaigns.filter { it.campaignMeta.triggerEvent == null && !it.campaignMeta.isTestCampaign }, TriggerType.GENERAL)
    }

    fun showInAppOnSessionChange() = showInApp()

    fun showNudge(inAppPosition: InAppPosition) {
        sdkInstance.logger.log { "$tag showNudge() : position $inAppPosition" }
        // Nudges are the non-intrusive campaigns with no trigger event. Test campaigns are not
        // filtered out here, and the position is only logged.
        chooseAndShow(cache.campaigns.filter { it.isNonIntrusiveCampaign() && it.campaignMeta.triggerEvent == null }, TriggerType.GENERAL)
    }

    fun getSelfHandledCampaigns(callback: SelfHandledCallback) {
        sdkInstance.logger.log { "$tag getSelfHandledCampaigns() : ${cache.campaigns.count { it.campaignMeta.templateType == "SELF_HANDLED" }} held" }
    }

    fun showSelfHandledInApp(callback: InAppCallback) {
        sdkInstance.logger.log { "$tag showSelfHandledInApp() : " }
    }

    fun showDelayedInApp(campaign: Campaign, payload: CampaignPayload, inAppCallback: InAppCallback?, triggerType: TriggerType) {
        handOff(campaign, payload, triggerType)
    }

    /**
     * Of the campaigns an event made eligible, the one of highest priority is shown.
     */
    fun showTriggerBasedInApp(eligibleTriggeredCampaigns: Map<Campaign, CampaignPayload>) {
        // If several campaigns share the top priority, the first one in the map's iteration order
        // wins. An empty map returns without showing anything.
        val (campaign, payload) = eligibleTriggeredCampaigns.entries.maxByOrNull { it.key.campaignMeta.priority } ?: return
        handOff(campaign, payload, TriggerType.EVENT)
    }

    /**
     * The campaigns whose trigger names the event, evaluated, with the winner's payload.
     */
    fun getEligibleTriggeredCampaigns(eventName: String): Map<Campaign, CampaignPayload> {
        // The event name must match exactly. The result holds at most one entry: the first
        // campaign that survives evaluation and has a fetchable payload.
        val triggered = cache.campaigns.filter { it.campaignMeta.triggerEvent == eventName }
        if (triggered.isEmpty()) return emptyMap()
        return fetchWinner(evaluate(triggered))?.let { mapOf(it) } ?: emptyMap()
    }

    private fun chooseAndShow(candidates: List<Campaign>, triggerType: TriggerType) {
        sdkInstance.logger.log { "$tag chooseAndShow() : ${candidates.size} candidates, trigger $triggerType" }
        // Nothing is shown if no campaign survives evaluation or if no payload can be fetched.
        val (campaign, payload) = fetchWinner(evaluate(candidates)) ?: return
        handOff(campaign, payload, triggerType)
    }

    /**
     * The campaigns that may be shown now, highest priority first; the others are logged with
     * the stage and reason that ruled them out.
     */
    fun evaluate(candidates: List<Campaign>): List<Campaign> {
        // An empty list returns at once, so nothing is logged and the repository is not read.
        if (candidates.isEmpty()) return candidates
        val statsLogger = InAppModule.getStatsLogger(sdkInstance)
        val activityName = ActivityStateHolder.currentActivityName
        // An opted-out activity fails every candidate at the evaluation stage, before expiry or
        // screen are checked.
        if (activityName != null && activityName in sdkInstance.initConfig.inApp.optOutSet) {
            sdkInstance.logger.log { "$tag evaluate() : $activityName opted out of in-apps" }
            statsLogger.logEvaluationStageFailures(candidates, StatusCode.OPT_OUT_ACTIVITY)
            return emptyList()
        }
        val now = Clock.currentMillis()
        // The screen name set in the cache takes precedence. Without one, the current activity
        // name is used.
        val screenName = cache.screenData?.screenName ?: activityName
        // Expiry is compared in whole seconds, so now is divided by 1000. With now at 5,500 ms, an
        // expiryTime of 4 is expired, while an expiryTime of 5 is still live.
        val (expired, live) = candidates.partition { it.campaignMeta.expiryTime < now / 1000 }
        statsLogger.logEvaluationStageFailures(expired, StatusCode.EXPIRED)
        // A campaign with no screen name fits any screen. When no screen name resolves, only
        // campaigns without a screen name pass.
        val (onScreen, otherScreen) = live.partition { it.campaignMeta.screenName == null || it.campaignMeta.screenName == screenName }
        statsLogger.logEvaluationStageFailures(otherScreen, StatusCode.SCREEN_MISMATCH)
        // fetchWinner relies on this order, because it takes the backend's eligible count from the
        // front of this list.
        val sorted = onScreen.sortedByDescending { it.campaignMeta.priority }
        // The global delay is in seconds and the last show time in milliseconds. With a last show
        // at 10,000 ms and a 5 s delay, every campaign is blocked until now reaches 15,000 ms, and
        // the list comes back empty.
        if (repository.getLastShowTime() + repository.getGlobalDelay() * 1000 > now) {
            sorted.forEach { statsLogger.logPriorityStageFailure(it, StatusCode.GLOBAL_DELAY) }
            return emptyList()
        }
        return sorted.filter {
            val meta = it.campaignMeta
            val failure = when {
                // A negative maxTimes means there is no cap, and a maxTimes of 0 blocks the
                // campaign outright. The count is checked first, so a campaign that fails both
                // checks is logged only as MAX_COUNT.
                meta.maxTimes >= 0 && it.state.count >= meta.maxTimes -> StatusCode.MAX_COUNT
                // minDelay is in seconds and is measured from this campaign's own last show time,
                // using the same arithmetic as the global delay.
                it.state.lastShowTime + meta.minDelay * 1000 > now -> StatusCode.CAMPAIGN_DELAY
                else -> null
            }
            failure?.let { code -> statsLogger.logPriorityStageFailure(it, code) }
            failure == null
        }
    }

    /**
     * Asks the backend which of the eligible campaigns it serves, then fetches the payload of the
     * first it serves.
     */
    private fun fetchWinner(eligible: List<Campaign>): Pair<Campaign, CampaignPayload>? {
        if (eligible.isEmpty()) return null
        // The same screen name is sent with both the eligibility request and the payload fetch.
        val screenName = cache.screenData?.screenName ?: ActivityStateHolder.currentActivityName ?: ""
        // A null answer from the repository ends the choice with no winner.
        val answer = repository.fetchScreenCampaigns(eligible, screenName) ?: return null
        val failed = answer.failedCampaigns.map { it.campaignId }.toSet()
        // Only the first eligibleCampaignCount campaigns are tried, minus those the answer marks
        // as failed. For example, with five eligible, a count of 3 and the second one failed, the
        // first and third are tried in that order.
        for (campaign in eligible.take(answer.eligibleCampaignCount).filter { it.campaignMeta.campaignId !in failed }) {
            // A campaign whose payload can't be fetched is skipped, so the winner can have a lower
            // priority than the top candidate.
            val payload = repository.fetchCampaignPayload(campaign, screenName) ?: continue
            return campaign to payload
        }
        return null
    }

    /**
     * Where the core ends: the view layer (InAppViewHandler.buildAndShowInApp) builds the chosen
     * campaign's views and shows them.
     */
    private fun handOff(campaign: Campaign, payload: CampaignPayload, triggerType: TriggerType) {
        sdkInstance.logger.log(3) {
            "$tag handOff() : campaign ${campaign.campaignMeta.campaignId} (${campaign.campaignMeta.campaignName}) " +
                "chosen on $triggerType, handed to InAppViewHandler"
        }
        InAppModule.getViewHandler(sdkInstance).buildAndShowInApp(context, campaign, payload, triggerType)
    }

    /**
     * The in-app left the screen: it is no longer among the visible campaigns.
     */
    fun notifyLifecycleChange(inAppConfigMeta: InAppConfigMeta, reason: DismissReason) {
        sdkInstance.logger.log { "$tag notifyLifecycleChange() : ${inAppConfigMeta.campaignId} $reason" }
        // Only the cache's visible set changes here. ActivityStateHolder's nudge record is left
        // alone, unlike in ImageNudgeUtils.removeVisibleInApp.
        cache.removeVisibleCampaign(inAppConfigMeta.campaignId)
    }

    /**
     * The view layer showed the payload: it is tracked, and the campaign's shown count and time
     * move on.
     */
    fun onInAppShown(activity: Activity, payload: CampaignPayload) {
        sdkInstance.logger.log { "$tag onInAppShown() : ${payload.campaignId} on ${activity.javaClass.name}" }
        cache.addVisibleCampaign(payload.campaignId)
        // Tracking needs the cached campaign meta, so if the campaign is no longer cached,
        // tracking is skipped. The state and frequency tasks are still queued.
        cache.campaigns.firstOrNull { it.campaignMeta.campaignId == payload.campaignId }?.let {
            trackShown(context, sdkInstance, it.campaignMeta)
        }
        // Both updates run as tasks on the instance's task handler. The frequency task carries the
        // time at which it was created.
        sdkInstance.taskHandler.execute(createUpdateCampaignStateTask(context, sdkInstance, UpdateType.SHOWN, payload.campaignId))
        sdkInstance.taskHandler.execute(
            createUpdateFrequencyDataTask(context, sdkInstance, frequency.FrequencyData(payload.campaignId), Clock.currentMillis())
        )
    }

    fun onUserIdentityChanged(context: Context, data: UserStateData) {
        // Syncs immediately and hands over the user data wrapped in a SyncResponse. Both outcome
        // callbacks do nothing.
        InAppModule.getMetaSyncManager(sdkInstance).syncMeta(context, CampaignEvent.IMMEDIATE, SyncResponse(data.data), {}, {})
    }

    fun onLogoutStarted(context: Context) = InAppModule.getStatsLogger(sdkInstance).uploadStats(context)

    fun onLogoutComplete(context: Context, data: UserStateData) = resetState(context, sdkInstance, StateChangeReason.LOGOUT)

    fun prepareForDataClear(context: Context, sdkInstance: SdkInstance, reason: StateChangeReason) {
        sdkInstance.logger.log { "$tag prepareForDataClear() : $reason" }
        // Uploads the stats before the data is cleared. Nothing is cleared in this method.
        InAppModule.getStatsLogger(sdkInstance).uploadStats(context)
    }

    /**
     * Clears the instance's campaigns, stats and sync state.
     */
    fun resetState(context: Context, sdkInstance: SdkInstance, reason: StateChangeReason) {
        sdkInstance.logger.log { "$tag resetState() : $reason" }
        // The data is cleared before the cache reloads, so the cache is rebuilt from the cleared
        // store and does not keep the old campaigns.
        repository.clearData(context)
        cache.updateCache(repository)
        InAppModule.getMetaSyncManager(sdkInstance).resetMetaSyncStatus()
    }

    fun onUnregistrationStarted(context: Context, sdkInstance: SdkInstance) = prepareForDataClear(context, sdkInstance, StateChangeReason.UNREGISTER_USER)

    fun onAppForeground(context: Context) {
        sdkInstance.logger.log { "$tag onAppForeground() : " }
    }

    /**
     * Going to the background sends the stats and the test in-app session's events.
     */
    fun onAppBackground(context: Context) {
        // Queued as two separate tasks on the instance's task handler.
        sdkInstance.taskHandler.execute(createUploadStatsTask(context, sdkInstance))
        sdkInstance.taskHandler.execute(createTestInAppEventSyncTask(context, sdkInstance))
    }

    fun onSdkInitialised(context: Context) {
        sdkInstance.logger.log { "$tag onSdkInitialised() : ${cache.campaigns.size} campaigns held" }
    }
}

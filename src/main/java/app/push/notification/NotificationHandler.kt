/*
 * Turns an incoming push Bundle into a drawer notification for one SdkInstance, and passes click,
 * clear, receive and post events to the app's PushMessageListener. handleNotification is the entry
 * point: under one lock it checks permission, payload source, SDK state, environment and
 * duplicates, and sends self-handled and inbox-only campaigns aside. For the rest it builds a base
 * notification, posts it, and may re-post it after a rich template or a style is applied. The
 * listener field and the customNotificationShown flag carry state from buildNotification back to
 * handleNotification, so building must happen inside that locked call. Listener callbacks go
 * through ThreadUtils.runOnMainThread, while inbox saving and server-driven config are queued on
 * the instance's task handler.
 */
package app.push.notification

import helper.PushHelper

import redirect.NotificationClickHandler

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat

import com.moengage.pushbase.activities.PushTracker
import com.moengage.pushbase.internal.PushUtils
import com.moengage.pushbase.model.NotificationPayload
import com.moengage.pushbase.push.PushMessageListener

import exceptions.MissingPermissionException

import payload.PushPayload
import payload.SelfHandledPushPayload

import app.global.GlobalState

import model.SdkInstance

import selfhandled.SelfHandledCoordinator

import template.TemplateManager

import templatemodel.TemplateBuildData
import templatemodel.TemplateState

import utils.Clock
import utils.ThreadUtils

import validation.Validations

/**
 * PushComponentProvider caches one handler per instance id, so the lock and the flags below are
 * shared by every call made for that instance.
 */
internal class NotificationHandler(private val sdkInstance: SdkInstance) {

    private val logTag = "PushBase_9.7.0_NotificationHandler"

    /**
     * Serialises handleNotification so payloads for this instance are processed one at a time,
     * which keeps customNotificationShown consistent between building and posting.
     */
    private val lock = Any()

    private val campaignValidator = ConditionValidator(sdkInstance)

    /**
     * Captured at construction and re-read from the manager on each handleNotification pass.
     * notifyPostNotificationReceived, notifyNotificationReceived and handleSelfHandledNotification
     * use whichever listener was stored last, whereas the click and clear paths fetch it fresh.
     */
    private var pushMessageListener: PushMessageListener =
        PushComponentProvider.getManager(sdkInstance).getPushMessageListener()

    /**
     * Set by buildNotification when the listener supplies its own builder; handleNotification
     * reads it to skip template work and resets it to false before returning on that path.
     */
    private var customNotificationShown = false

    /**
     * The app's listener is asked first: if its onNotificationClick returns true the SDK stops,
     * otherwise NotificationClickHandler performs the redirection. Any Throwable is logged and
     * swallowed, so a failed click is not propagated to the calling Activity.
     */
    fun onNotificationClick(activity: Activity, payload: Bundle) {
        try {
            sdkInstance.logger.log {
                "$logTag onNotificationClick() : Will process notification click."
            }
            if (PushComponentProvider.getManager(sdkInstance).getPushMessageListener()
                    .onNotificationClick(activity, payload)
            ) {
                sdkInstance.logger.log {
                    "$logTag onNotificationClick() : Application handled redirection, will not process further."
                }
                return
            }
            sdkInstance.logger.log {
                "$logTag onNotificationClick() : SDK processing notification click"
            }
            NotificationClickHandler(sdkInstance).onNotificationClick(activity, payload)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$logTag onNotificationClick() : "
            }
        }
    }

    /**
     * Unlike the received callbacks, this is sent even for re-notifications, and it uses the
     * listener fetched at call time rather than the cached field.
     */
    fun notifyNotificationCleared(context: Context, payload: Bundle) {
        sdkInstance.logger.log {
            "$logTag notifyNotificationCleared() : Notifying notification Clear/dismiss"
        }
        ThreadUtils.runOnMainThread {
            PushComponentProvider.getManager(sdkInstance).getPushMessageListener()
                .onNotificationCleared(context, payload)
        }
    }

    /**
     * Returns without a callback when PushUtils.isReNotification flags the extras, so re-posted
     * campaigns do not repeat it. handleNotification calls this after the first post, or after the
     * final re-post when a heads-up pass is pending.
     */
    fun notifyPostNotificationReceived(context: Context, extras: Bundle) {
        sdkInstance.logger.log {
            "$logTag notifyPostNotificationReceived() : Passing onPostNotificationReceived() callback if required"
        }
        if (PushUtils.isReNotification(extras)) {
            return
        }
        // notify after post.
        ThreadUtils.runOnMainThread {
            pushMessageListener.onPostNotificationReceived(context, extras)
        }
    }

    /**
     * Called before isNotificationRequired is consulted, so the app hears of a received campaign
     * even if it then declines to display it.
     */
    private fun notifyNotificationReceived(context: Context, payload: NotificationPayload) {
        sdkInstance.logger.log {
            "$logTag notifyNotificationReceived() : Notifying notification received if required."
        }
        if (PushUtils.isReNotification(payload.extras())) {
            return
        }
        ThreadUtils.runOnMainThread {
            pushMessageListener.onNotificationReceived(context, payload.extras())
        }
    }

    /**
     * Each rejection is signalled by throwing MissingPermissionException or IllegalStateException,
     * which the catch only logs, so a rejected payload ends quietly. The finally block removes the
     * campaign from PendingCampaignStore once pendingPayloadId has been set, whether or not
     * anything was shown.
     */
    fun handleNotification(context: Context, payload: Bundle) {
        synchronized(lock) {
            // Stays null until the expiry check passes, so payloads rejected earlier leave
            // PendingCampaignStore untouched.
            var pendingPayloadId: String? = null
            try {
                sdkInstance.logger.log {
                    "$logTag handleNotification() : Will process notification payload."
                }
                // Checked first, so no parsing, storage or config work happens without permission
                // to post.
                Validations.verify(MissingPermissionException("Push permission missing to display the notification")) {
                    ThreadUtils.isPushPermissionGranted(context)
                }
                if (!PushHelper.getInstance().isSdkPayload(payload)) {
                    throw IllegalStateException("Not a MoEngage payload, will not process.")
                }
                if (!campaignValidator.canShowInCurrentState()) {
                    throw IllegalStateException("Cannot show notification in current SDK state.")
                }
                // A missing moe_app_id is passed as null; whether that counts as suitable is
                // decided inside SyncTrigger.
                if (!SyncTrigger.isSuitableEnvironment(
                        payload.getString(
                            "moe_app_id",
                            null
                        ), sdkInstance.instanceMeta.instanceId, GlobalState.environment
                    )
                ) {
                    throw IllegalStateException("Campaign not suitable for currently set environment.")
                }
                val pushPayload = PushUtils.toPushPayload(payload, sdkInstance)
                // Submitted to the task handler before the duplicate check, so server-driven
                // config is queued even for a campaign that is then rejected as already shown.
                processServerDrivenConfig(context, pushPayload)
                // validate campaign
                if (campaignValidator.isCampaignAlreadyShown(context, pushPayload)) {
                    throw IllegalStateException("Campaign already shown, cannot show campaign again.")
                }
                // Self-handled payloads never reach the drawer; pendingPayloadId is still null
                // here, so nothing is removed from PendingCampaignStore for them.
                if (pushPayload is SelfHandledPushPayload) {
                    handleSelfHandledNotification(context, pushPayload)
                    return
                }
                val pushCampaign = pushPayload as NotificationPayload
                // An expired campaign returns instead of throwing, so it produces a plain log line
                // rather than the exception log.
                if (campaignValidator.isNotificationExpired(pushCampaign)) {
                    sdkInstance.logger.log {
                        "$logTag handleNotification(): Cannot process, auto-dismiss time elapsed. CampaignId: ${pushCampaign.campaignId()}"
                    }
                    return
                }
                // From here every exit, including the silent-push throw just below, removes this
                // id in finally.
                pendingPayloadId = pushCampaign.addOnFeatures.campaignId()
                // A silent push still runs SelfHandledCoordinator.process before the throw ends
                // display.
                if (PayloadValidator().isSilentNotification(pushCampaign.extras())) {
                    SelfHandledCoordinator(sdkInstance).process(context, true)
                    throw IllegalStateException("Cannot show campaign, silent push")
                }
                if (!campaignValidator.hasMinimumDisplayCriteria(pushCampaign)) {
                    throw IllegalStateException("Cannot show notification, either payload is invalid or not enough meta data to show campaign.")
                }
                // Previous-campaign cancellation runs before the recency check, so even a campaign
                // rejected as not latest cancels the scheduled work of the stored campaign with
                // the same collapse key.
                if (pushCampaign.addOnFeatures.collapseKey() != null) {
                    cancelAlarmForPreviousNotification(context, pushCampaign)
                    if (!campaignValidator.isLatestCampaign(context, pushCampaign)) {
                        throw IllegalStateException("Notification with ${pushCampaign.addOnFeatures.collapseKey()} is not latest, ignoring.")
                    }
                }

                // Refreshed so the callbacks below and the later notify calls use the listener
                // currently registered with the manager.
                pushMessageListener = PushComponentProvider.getManager(sdkInstance)
                    .getPushMessageListener()
                notifyNotificationReceived(context, pushCampaign)
                if (!pushMessageListener.isNotificationRequired(context, payload)) {
                    throw IllegalStateException("Application does not want to display the notification, ignoring.")
                }
                // Read from the raw Bundle before the received time is written below.
                val isReNotification = PushUtils.isReNotification(payload)

                sdkInstance.logger.log {
                    "$logTag handleNotification() : isReNotification: $isReNotification"
                }
                // Re-notifications do not overwrite MOE_MSG_RECEIVED_TIME here; only a first
                // delivery is stamped.
                if (!isReNotification) {
                    payload.putLong("MOE_MSG_RECEIVED_TIME", Clock.currentMillis())
                }

                // Only first deliveries are diverted to the inbox; an inbox-only re-notification
                // falls through to normal rendering.
                if (pushCampaign.addOnFeatures.isInboxOnly() && !isReNotification) {
                    sdkInstance.logger.log {
                        "$logTag handleNotification() : Campaign should only be saved in inbox, will save and return."
                    }
                    // no visual rendering should take place.
                    // special campaign which is invisible, need to only save the campaign and exit.
                    processInboxOnlyCampaign(context, pushCampaign)
                    return
                }

                // used to cancel any previously posted notification with same tag
                handleShowMultipleNotification(context, pushCampaign)

                val tag = PushUtils.getNotificationTag(pushCampaign)
                // Stored before building, so the last-shown id and tag are already saved when the
                // next campaign's handleShowMultipleNotification or
                // removeExistingNotificationFromDrawer reads them.
                storeCampaignId(context, pushCampaign, false, tag)
                val intent =
                    getNotificationIntent(context, pushCampaign)
                val builder = NotificationBuilder(context, sdkInstance, pushCampaign)
                // When true, the first post below is skipped and only the final post is made,
                // without setOnlyAlertOnce, after template or style work.
                var isTemplateRenderingRequired = isHeadsUpRequired(context, pushCampaign)
                // Must run before the flag check on the next line, because it is what sets
                // customNotificationShown.
                val builderData = buildNotification(context, pushCampaign, builder, intent)
                // A listener-built notification has no template attempt to wait for: it is posted now.
                if (customNotificationShown) isTemplateRenderingRequired = false
                // The listener can still alter the builder here, including one it created itself,
                // before build() is called.
                pushMessageListener.customizeNotification(builderData, context, pushCampaign)
                val notification = builderData.build()
                pushMessageListener.onNotificationBuilt(notification, context, payload)
                // The group summary goes out before the child notification, tagged with the group
                // id.
                postSummaryNotificationIfRequired(context, builder, pushCampaign)

                // Sound and vibration should only be played once for re-Render campaign
                if (!(pushCampaign.addOnFeatures.isReRender() && isReNotification) && !isTemplateRenderingRequired
                ) {
                    PushUtils.postNotification(context, notification, tag)
                }
                // Inbox saving and the shown event happen here even when the visible post was
                // skipped for heads-up; the flag is passed on for stats.
                postNotificationProcessing(context, pushCampaign, isTemplateRenderingRequired)
                // heads-up notifications are reported after the final notification is posted
                if (!isTemplateRenderingRequired)
                    notifyPostNotificationReceived(context, payload)
                // Resets the flag for the next payload and stops, so no template, big-picture or
                // re-post step touches a listener-built notification.
                if (customNotificationShown) {
                    customNotificationShown = false
                    return
                }
                var isPushTemplateRendered = false
                // Template rendering writes into builderData in place, and that same builder is
                // what gets re-posted below.
                if (campaignValidator.canRenderRichTemplate(context, pushCampaign)) {
                    val templateState = buildTemplate(
                        context,
                        pushCampaign,
                        builderData,
                        intent
                    )
                    sdkInstance.logger.log {
                        "$logTag handleNotification() : Template State: $templateState"
                    }
                    isPushTemplateRendered = campaignValidator.isTemplateRendered(templateState)
                    // buildNotification withheld big text for heads-up campaigns, so when no
                    // collapsed template view was built, big text becomes the fallback style.
                    if (!templateState.isCollapsedBuilt && isTemplateRenderingRequired) {
                        sdkInstance.logger.log {
                            "$logTag handleNotification() : Collapse Failed, applying big text style"
                        }
                        builder.applyBigTextStyle(builderData)
                    }
                    // A re-notification whose template state needs no backup stops here without a
                    // re-post.
                    if (!templateState.isReRenderBackupRequired && isReNotification) {
                        sdkInstance.logger.log {
                            "$logTag handleNotification() : Re-Rendering backup not required"
                        }
                        return
                    }
                } else if (isTemplateRenderingRequired) {
                    // No template can be rendered but heads-up is pending, so the big text
                    // withheld by buildNotification is applied now.
                    builder.applyBigTextStyle(builderData)
                }

                // if no push template was rendered, show the big picture style when an image is present
                if (!isPushTemplateRendered
                    && !(pushCampaign.imageUrl.isNullOrBlank() && pushCampaign.animatedImageUrl.isNullOrBlank())
                ) {
                    sdkInstance.logger.log {
                        "$logTag handleNotification() : Build image notification."
                    }
                    isPushTemplateRendered = builder.applyBigPictureStyle(builderData)
                }

                // A re-post happens when something new was rendered, or when heads-up means
                // nothing has been posted yet. Example: no template, no image and no heads-up give
                // false || false, so the first post stands as the final one.
                if (!(isPushTemplateRendered || isTemplateRenderingRequired)) {
                    sdkInstance.logger.log {
                        "$logTag handleNotification() : re-posting not required."
                    }
                    return
                }
                // The first post already alerted, so the update is made silent; a heads-up post is
                // the first and only one and keeps its alert.
                if (!isTemplateRenderingRequired) {
                    // for base notification, should be silent
                    sdkInstance.logger.log {
                        "$logTag handleNotification() : Posting Notification Update as silent"
                    }
                    builderData.setOnlyAlertOnce(true)
                }

                // re-post the updated notification
                PushUtils.postNotification(context, builderData.build(), tag)
                // The post-received callback withheld for heads-up is sent only after this final
                // post.
                if (isTemplateRenderingRequired) {
                    notifyPostNotificationReceived(context, payload)
                }
            } catch (t: Throwable) {
                // Every rejection and failure ends here and is only logged; nothing is rethrown to
                // the caller.
                sdkInstance.logger.log(1, t) {
                    "$logTag handleNotification() : "
                }
            } finally {
                pendingPayloadId?.let {
                    PendingCampaignStore(sdkInstance).remove(it)
                }
            }
        }
    }

    /**
     * Tracks receipt, saves the campaign id with its expiry but no collapse key, then hands the
     * extras to the cached listener on the main thread. Errors are logged and not rethrown, so
     * handleNotification continues to its own return.
     */
    private fun handleSelfHandledNotification(context: Context, payload: SelfHandledPushPayload) {
        try {
            sdkInstance.logger.log {
                "$logTag handleSelfHandledNotification() : Processing self-handled notification."
            }
            StatsTracker.trackNotificationReceived(context, sdkInstance, payload.extras())
            PushComponentProvider.getStorage(context, sdkInstance)
                .saveCampaign(payload.campaignId(), null, payload.settings().expiry())
            ThreadUtils.runOnMainThread {
                pushMessageListener.onSelfHandledNotificationReceived(context, payload.extras())
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$logTag handleSelfHandledNotification() : Error processing self-handled notification."
            }
        }
    }

    /**
     * With showMultiple set nothing is cancelled; otherwise the validator decides whether the
     * notification under the stored last tag is removed.
     */
    fun handleShowMultipleNotification(context: Context, campaign: NotificationPayload) {
        if (campaign.addOnFeatures.showMultiple()) {
            return
        }
        if (campaignValidator.isDismissPreviousRequired(context, campaign)) {
            sdkInstance.logger.log {
                "$logTag handleShowMultipleNotification() : showMultipleNotification is disabled, cancelling notification update."
            }
            removeExistingNotificationFromDrawer(context)
        }
    }

    /**
     * No drawer post happens: receipt is tracked, the campaign goes to the inbox, and
     * storeCampaignId runs with isInboxOnlyCampaign true so the last-shown id and tag stay
     * unchanged.
     */
    private fun processInboxOnlyCampaign(context: Context, campaign: NotificationPayload) {
        sdkInstance.logger.log {
            "$logTag processInboxOnlyCampaign() : Campaign need not be shown in notification drawer. Will be saved in inbox."
        }
        StatsTracker.trackNotificationReceived(context, sdkInstance, campaign.extras())
        PushUtils.addToInbox(context, sdkInstance, campaign)
        storeCampaignId(context, campaign, true, null)
    }

    /**
     * Queued on the task handler; handleNotification does not wait for it to finish.
     */
    private fun processServerDrivenConfig(context: Context, campaign: PushPayload) {
        sdkInstance.taskHandler.execute {
            sdkInstance.logger.log {
                "$logTag processServerDrivenConfig() : Processing server driven config"
            }
            ServerConfigProcessor(sdkInstance).apply {
                processPayload(context, campaign.extras())
                processCampaign(context, campaign)
            }
        }
    }

    /**
     * Prefers a builder from the listener's onCreateNotification, which is not asked for silent
     * pushes, and falls back to NotificationBuilder. Big text goes on the fallback only when no
     * heads-up pass will style it later. Auto-dismiss, intents, timestamp, alert-once and group
     * are applied to whichever builder is used.
     */
    private fun buildNotification(
        context: Context,
        campaign: NotificationPayload,
        builder: NotificationBuilder,
        intent: Intent,
    ): NotificationCompat.Builder {
        sdkInstance.logger.log {
            "$logTag buildNotification() : "
        }
        val isSilentNotification = PushUtils.isSilentPush(campaign)
        var builderData: NotificationCompat.Builder? = null
        // build custom notification
        if (!isSilentNotification) {
            builderData = pushMessageListener.onCreateNotification(context, campaign)
        }
        if (builderData != null) {
            customNotificationShown = true
        }
        if (builderData == null) {
            builderData = builder.createNotificationBuilder()
            if (!isHeadsUpRequired(context, campaign)) {
                sdkInstance.logger.log {
                    "$logTag buildNotification() : Applying Big Text Style"
                }
                builder.applyBigTextStyle(builderData)
            }
        }
        builder.addAutoDismissIfAny(builderData)
        builder.setClearAndContentIntents(builderData, intent)
        // Non-silent campaigns are stamped with the current time; silent ones keep any earlier
        // value, and if the key is absent Bundle.getLong yields 0 for setWhen.
        if (!isSilentNotification) {
            with(campaign.extras()) {
                putLong("moe_notification_posted_time", Clock.currentMillis())
            }
        }
        builderData.setWhen(campaign.extras().getLong("moe_notification_posted_time"))
        // Silent pushes alert only once; others alert normally on this post.
        builderData.setOnlyAlertOnce(isSilentNotification)
        campaign.addOnFeatures.groupId?.let {
            builderData.setGroup(it)
        }
        return builderData
    }

    private fun postSummaryNotificationIfRequired(
        context: Context,
        builder: NotificationBuilder,
        campaign: NotificationPayload,
    ) {
        sdkInstance.logger.log {
            "$logTag postSummaryNotificationIfRequired(): "
        }
        // Without a group id no summary is built or posted.
        val groupKey = campaign.addOnFeatures.groupId ?: return
        // Skipped unless summaries are enabled remotely or the campaign's showMultiple flag is set.
        if (!sdkInstance.remoteConfig
                .pushConfig.notificationConfig.isSummaryNotificationEnabled && !campaign.addOnFeatures.showMultiple()
        ) return
        val summaryNotification =
            builder.buildSummaryNotification()
        PushUtils.postNotification(context, summaryNotification, groupKey)
    }

    /**
     * Both the remote heads-up flag and a high-importance channel are needed; handleNotification
     * and buildNotification each call this, reading the channel state each time.
     */
    private fun isHeadsUpRequired(
        context: Context,
        campaign: NotificationPayload,
    ): Boolean {
        val isFeatureEnabled = sdkInstance.remoteConfig
            .pushConfig.notificationConfig
            .isHeadsUpRenderingEnabled
        return isFeatureEnabled && isHighImportance(context, campaign.channelId)
    }

    /**
     * Before API 26 (Android O) there are no channels, so the result is false; a missing channel
     * yields null, which also compares false.
     */
    private fun isHighImportance(context: Context, channelId: String): Boolean {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return (notificationManager.getNotificationChannel(channelId)?.importance
                    == NotificationManager.IMPORTANCE_HIGH)
        }
        return false
    }

    /**
     * Silent pushes skip both the inbox save and the shown event.
     */
    private fun postNotificationProcessing(
        context: Context,
        campaign: NotificationPayload,
        isHeadsUp: Boolean,
    ) {
        sdkInstance.logger.log {
            "$logTag postNotificationProcessing() : "
        }
        // if silent notification then not required to store id or add to inbox
        if (PushUtils.isSilentPush(campaign).not()) {
            sdkInstance.logger.log {
                "$logTag postNotificationProcessing() : Will add campaign to inbox if needed"
            }
            sdkInstance.taskHandler.execute {
                PushUtils.addToInbox(context, sdkInstance, campaign)
            }

            StatsTracker.trackNotificationShown(
                context,
                sdkInstance,
                campaign.extras(),
                isHeadsUp
            )
        }
        sdkInstance.logger.log {
            "$logTag postNotificationProcessing() : completed postNotificationProcessing()"
        }
    }

    /**
     * Finds the stored campaign with the same collapse key, cancels its scheduled template
     * updates, then calls PushUtils.R and PushUtils.P with its extras. Does nothing when the key
     * is null or no campaign is stored for it.
     */
    fun cancelAlarmForPreviousNotification(
        context: Context,
        pushCampaign: NotificationPayload,
    ) {
        sdkInstance.logger.log {
            "$logTag cancelAlarmForPreviousNotification() : "
        }
        val collapseKey = pushCampaign.addOnFeatures.collapseKey()
        if (collapseKey != null) {
            val previousCampaign = PushComponentProvider.getStorage(context, sdkInstance)
                .getCampaignPayloadForCollapseKey(collapseKey)
            if (previousCampaign != null) {
                TemplateManager.cancelScheduledUpdates(context, sdkInstance, previousCampaign.extras())
                PushUtils.R(context, sdkInstance, previousCampaign.extras())
                PushUtils.P(context, sdkInstance, previousCampaign.extras())
            }
        }
    }

    /**
     * Silent pushes are not saved as campaigns, yet a non-inbox call still records the last-shown
     * id and, when non-null, the tag that removeExistingNotificationFromDrawer later reads.
     */
    private fun storeCampaignId(
        context: Context,
        campaign: NotificationPayload,
        isInboxOnlyCampaign: Boolean,
        tag: String?,
    ) {
        sdkInstance.logger.log {
            "$logTag storeCampaignId() : Storing campaign id: ${campaign.campaignId()}"
        }
        val pushStorage = PushComponentProvider.getStorage(context, sdkInstance)
        // if silent notification then not required to store id or add to inbox
        if (PushUtils.isSilentPush(campaign)
                .not()
        ) {
            pushStorage.saveCampaign(
                campaign.campaignId(),
                campaign.addOnFeatures.collapseKey(),
                campaign.settings().expiry()
            )
        }

        if (!isInboxOnlyCampaign) {
            pushStorage.saveLastShownCampaignId(campaign.campaignId())
            if (tag != null) {
                pushStorage.saveNotificationTag(tag)
            }
        }
    }

    /**
     * TemplateManager renders into the given builder; the builder is marked ongoing if the
     * validator says so, and a template-shown event is tracked only for a rendered, non-silent
     * campaign.
     */
    private fun buildTemplate(
        context: Context,
        campaign: NotificationPayload,
        builderData: NotificationCompat.Builder,
        intent: Intent,
    ): TemplateState {
        sdkInstance.logger.log {
            "$logTag buildTemplate() : Will try to build rich notification."
        }
        val templateState = TemplateManager.buildTemplate(
            context,
            TemplateBuildData(
                campaign,
                builderData,
                intent
            ),
            sdkInstance
        )
        sdkInstance.logger.log {
            "$logTag buildTemplate() : Template State: $templateState"
        }
        // The validator decides from the campaign and the render outcome whether to apply setOngoing(true)
        // to the builder.
        if (campaignValidator.shouldMakePersistent(
                campaign,
                templateState
            )
        ) {
            builderData.setOngoing(true)
        }
        if (campaignValidator.isTemplateRendered(templateState)) {
            if (!PushUtils.isSilentPush(campaign)) {
                StatsTracker.trackTemplateShown(
                    context,
                    sdkInstance,
                    campaign
                )
            }
        }
        return templateState
    }

    /**
     * The intent opens PushTracker and carries all campaign extras; FLAG_ACTIVITY_NEW_TASK is
     * needed to start an activity from a non-activity context.
     */
    private fun getNotificationIntent(
        context: Context,
        campaign: NotificationPayload,
    ): Intent {
        sdkInstance.logger.log {
            "$logTag getNotificationIntent() : Fetching notification intent. $campaign"
        }
        val intent = Intent(context, PushTracker::class.java)
        // A millisecond timestamp as action means intents created at different moments do not
        // compare equal under Intent.filterEquals, even with identical extras.
        intent.action = "${Clock.currentMillis()}"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        with(campaign) {
            intent.putExtras(extras())
        }
        return intent
    }

    /**
     * A blank stored tag means nothing is recorded, so nothing is cancelled. Otherwise the
     * notification with that tag and the fixed id is cancelled, and TemplateManager is told of the
     * last shown campaign if its payload is still stored.
     */
    fun removeExistingNotificationFromDrawer(context: Context) {
        sdkInstance.logger.log {
            "$logTag removeExistingNotificationFromDrawerIfAny() : "
        }
        val pushStorage = PushComponentProvider.getStorage(context, sdkInstance)
        val lastTag = pushStorage.getLastNotificationTag()
        if (lastTag.isBlank()) {
            return
        }

        PushUtils.cancelNotification(
            context,
            17987,
            lastTag
        )
        var lastShownCampaignId = pushStorage.getLastShownCampaignId()
        val lastShownCampaign = lastShownCampaignId?.let {
            pushStorage.getCampaignPayload(it)
        }
        if (lastShownCampaign != null) {
            TemplateManager.onNotificationRemoved(
                context,
                lastShownCampaign.extras(),
                sdkInstance
            )
        }
    }
}

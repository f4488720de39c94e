/*
 * Runs the yes/no checks that decide whether a push notification is shown and how: payload
 * validity, SDK state, expiry, duplicates, daily limits, collapse-key order, rich-template support
 * and persistence. Each method logs its outcome through sdkInstance.logger and returns a Boolean.
 * Several methods read the storage returned by PushComponentProvider.getStorage for the same
 * context and instance. The class keeps no state between calls beyond the instance and tag, so the
 * checks can be called in any order.
 */
package app.push.notification

import android.content.Context
import android.os.Build
import com.moengage.pushbase.internal.PushUtils
import db.RichModule
import validation.Assertions
import payload.NotificationPayload
import payload.PushPayload
import utils.isSdkEnabled
import exceptions.MissingModuleException
import model.SdkInstance
import utils.Clock
import templatemodel.TemplateState

internal class ConditionValidator(private val sdkInstance: SdkInstance) {
    private val tag = "PushBase_9.7.0_ConditionValidator"

    fun canRenderRichTemplate(context: Context, payload: NotificationPayload): Boolean {
        // All three must hold: the payload asks for rich push, the module is present, and the
        // module's canRender agrees. Because && short-circuits, canRender is called only when the
        // module is available.
        val canRenderRichPush = (payload.settings().isRichPush()) &&
                RichModule.instance.isAvailable() &&
                RichModule.instance.canRender(context, payload, sdkInstance)
        sdkInstance.logger.log(message = {
            "$tag isTemplateSupported() : isTemplateSupported? $canRenderRichPush"
        })
        // The condition is false only when rich push is requested and the module is absent. The
        // MissingModuleException is handed to Assertions.check for that case, and the method still
        // returns false.
        Assertions.check(
            MissingModuleException("Rich Notification module is missing which is required to display the push template")
        ) { !payload.settings().isRichPush() || (payload.settings().isRichPush() && RichModule.instance.isAvailable()) }
        return canRenderRichPush
    }

    fun isTemplateRendered(state: TemplateState): Boolean {
        // True when either the collapsed or the expanded view was built. Both false means nothing
        // was rendered.
        val isUpdateRequired = state.isCollapsedBuilt || state.isExpandedBuilt
        sdkInstance.logger.log(message = { "$tag isTemplateUpdateRequired() : is template update required? $isUpdateRequired" })
        return isUpdateRequired
    }

    fun isDismissPreviousRequired(context: Context, payload: NotificationPayload): Boolean {
        sdkInstance.logger.log(message = {
            "$tag shouldDismissPreviousCampaign() : Checking if previous campaign should be dismissed, campaign-id: ${payload.campaignId()}"
        })
        val lastDisplayedCampaignId =
            PushComponentProvider.getStorage(context, sdkInstance).getLastShownCampaignId()
        // A null stored id is compared as an empty string. With nothing stored, any non-empty
        // campaign id gives true, and a repeat of the same id gives false.
        val isDismissRequired = (lastDisplayedCampaignId ?: "") != payload.campaignId()
        sdkInstance.logger.log(message = {
            "$tag shouldDismissPreviousCampaign() : should previous campaign be dismissed? $isDismissRequired"
        })
        return isDismissRequired
    }

    fun isNotificationExpired(payload: NotificationPayload): Boolean {
        // Expiry is stored in seconds; -1 means the payload carries no expiry.
        val expiry = payload.settings().expiry()
        if (expiry == -1L) return false
        // Seconds are turned into milliseconds before the comparison. An expiry of 1700 becomes
        // 1,700,000 ms and counts as expired once the clock reaches that value, the equal case
        // included.
        return (expiry * 1000) <= Clock.currentMillis()
    }

    /**
     * Persistent only when PushUtils marks the payload persistent, some template view was built,
     * and either the expanded view exists or the device runs below API level S. On S and later, a
     * template with only a collapsed view is not made persistent.
     */
    fun shouldMakePersistent(payload: NotificationPayload, state: TemplateState): Boolean {
        // Calls isTemplateRendered, so its log line is also written here.
        val isPersistent =
            PushUtils.isPersistent(payload, sdkInstance) && isTemplateRendered(state) && (state.isExpandedBuilt || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        sdkInstance.logger.log(message = {
            "$tag shouldMakeNotificationPersistent() : should make notification persistent? $isPersistent"
        })
        return isPersistent
    }

    fun canShowInCurrentState(): Boolean {
        sdkInstance.logger.log(message = {
            "$tag canShowPushNotificationInCurrentState() : Check if notification can be shown in current state."
        })
        // Whether a notification can be shown here depends only on isSdkEnabled for this instance.
        return isSdkEnabled(sdkInstance)
    }

    fun hasMinimumDisplayCriteria(payload: NotificationPayload): Boolean {
        sdkInstance.logger.log(message = {
            "$tag hasMinimumDisplayCriteriaMet() : Validating minimum display criteria, campaign-id: ${payload.campaignId()}"
        })
        // PayloadValidator has no fields, so a fresh one per call carries nothing over between
        // checks.
        val payloadValidator = PayloadValidator()
        // Order matters: the first failing branch returns false. hasSmallIcon, and its assertion,
        // runs only for payloads that already have a campaign id, title and body.
        when {
            !payloadValidator.hasRequiredFields(payload) -> {
                sdkInstance.logger.log(message = {
                    "$tag hasMinimumDisplayCriteriaMet() : Not a valid payload."
                })
                return false
            }

            !payloadValidator.hasSmallIcon(sdkInstance.initConfig) -> {
                sdkInstance.logger.log(message = {
                    "$tag hasMinimumDisplayCriteriaMet() : required meta to display push is missing"
                })
                return false
            }

            else -> {
                sdkInstance.logger.log(message = {
                    "$tag hasMinimumDisplayCriteriaMet() : Minimum display criteria met, campaign-id: ${payload.campaignId()}"
                })
                return true
            }
        }
    }

    fun isCampaignAlreadyShown(context: Context, payload: PushPayload): Boolean {
        sdkInstance.logger.log(message = {
            "$tag isCampaignAlreadyShown() : Checking if campaign is shown, campaign-id: ${payload.campaignId()}"
        })
        val storage = PushComponentProvider.getStorage(context, sdkInstance)
        // A campaign counts as shown only when PushUtils.isReNotification is false for its extras and storage already
        // holds its id.
        if (!PushUtils.isReNotification(payload.extras()) && storage.doesCampaignExist(payload.campaignId())) {
            sdkInstance.logger.log(message = {
                "$tag isCampaignAlreadyShown() : Campaign already shown, ignoring. campaign-id: ${payload.campaignId()}"
            })
            return true
        }

        sdkInstance.logger.log(message = {
            "$tag isCampaignAlreadyShown() : Campaign is not shown yet, will try to show, campaign-id: ${payload.campaignId()}"
        })
        return false
    }

    fun isWithinDisplayLimit(context: Context, payload: NotificationPayload): Boolean {
        // A null or blank limit tag means no limit applies, and storage is not read.
        if (payload.settings().limitTag().isNullOrBlank()) {
            return true
        }

        val totalPushPerDay =
            PushComponentProvider.getStorage(context, sdkInstance).getShownCount(payload.settings().limitTag())
        // Passes while fewer than maxCount were shown: maxCount 3 with 3 shown fails.
        return totalPushPerDay < payload.limits().maxCount()
    }

    /**
     * A campaign is the latest of its collapse key unless the one stored under that key expires
     * later.
     */
    fun isLatestCampaign(context: Context, payload: NotificationPayload): Boolean {
        // A campaign with no collapse key, or nothing stored under its key, counts as the latest.
        val collapseKey = payload.addOnFeatures.collapseKey() ?: return true
        val stored = PushComponentProvider.getStorage(context, sdkInstance)
            .getCampaignPayloadForCollapseKey(collapseKey) ?: return true
        // Example: stored expiry 200 against new expiry 150 gives false, while equal expiries give
        // true.
        return stored.settings().expiry() <= payload.settings().expiry()
    }
}

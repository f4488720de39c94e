/*
 * Holds small extensions used across the in-app code: a cache lookup for each instance, checks on
 * campaign type, and the conversion of a campaign payload into the config meta that the display
 * code works with. The non-intrusive checks compare templateType with the exact, case-sensitive
 * string NON_INTRUSIVE, on the payload in one case and on the campaign meta in the other.
 */
package inapp

import campaign.Campaign
import configmeta.HtmlConfigMeta
import configmeta.InAppConfigMeta
import configmeta.NonIntrusiveNativeConfigMeta
import configmeta.NudgeConfigMeta
import inapp.html.campaignStyle
import inapp.cache.InAppCache
import model.SdkInstance
import model.CampaignType
import payload.CampaignPayload
import payload.HtmlCampaignPayload
import payload.NativeCampaignPayload
import payload.NudgeCampaignPayload

internal fun SdkInstance.getInAppCache(): InAppCache {
    // The cache is resolved through InAppModule for this instance on every call, so this extension
    // holds no state of its own.
    return InAppModule.getCache(this)
}

fun Campaign.isHtmlInApp(): Boolean {
    return campaignMeta.campaignType == CampaignType.HTML
}

fun CampaignPayload.isNonIntrusive() =
    templateType == "NON_INTRUSIVE"

fun Campaign.isNonIntrusiveCampaign() =
    campaignMeta.templateType == "NON_INTRUSIVE"

fun CampaignPayload.toInAppConfigMeta(sdkInstance: SdkInstance): InAppConfigMeta {
    // Dispatch is by payload subclass. A payload of any other kind reaches the else branch and
    // throws ClassCastException instead of returning.
    return when (this) {
        is NativeCampaignPayload -> {
            (if (templateType == "NON_INTRUSIVE") {
                NonIntrusiveNativeConfigMeta(
                    sdkInstance.instanceMeta.instanceId,
                    campaignId,
                    ImageNudgeUtils.getDisplayContainer(this),
                    campaignName,
                    position,
                    campaignContext,
                    templateType,
                    inAppType,
                    supportedOrientations,
                    dismissInterval
                )
            } else {
                // Both native variants get the same display container from ImageNudgeUtils. After
                // construction, also sets primaryContainer to campaignStyle.
                InAppConfigMeta(
                    sdkInstance.instanceMeta.instanceId,
                    campaignId,
                    ImageNudgeUtils.getDisplayContainer(this),
                    campaignName,
                    campaignContext,
                    templateType,
                    inAppType,
                    supportedOrientations,
                    dismissInterval
                )
            }).also { it.primaryContainer = campaignStyle }
        }

        is NudgeCampaignPayload -> {
            // Nudge meta receives the whole payload plus its position and dismiss interval, rather
            // than the separate fields the native path copies.
            NudgeConfigMeta(
                sdkInstance.instanceMeta.instanceId,
                position,
                this,
                dismissInterval
            )
        }

        is HtmlCampaignPayload -> {
            // HTML meta also keeps the whole payload, and it takes its display container from the
            // same helper the native path uses.
            HtmlConfigMeta(
                sdkInstance.instanceMeta.instanceId,
                this,
                ImageNudgeUtils.getDisplayContainer(this)
            )
        }

        else -> throw ClassCastException("Can't convert provided CampaignPayload to InAppConfigMeta")
    }
}

/*
 * Holds what the view layer keeps of a shown in-app. Each subclass fills the shared base
 * constructor from its own inputs.
 */
package configmeta

import campaign.CampaignContext
import campaign.CampaignStyle
import model.CampaignType
import payload.HtmlCampaignPayload
import payload.NudgeCampaignPayload
import position.InAppPosition

/**
 * What the view layer keeps of an in-app it shows: its instance, campaign and container.
 */
open class InAppConfigMeta(
    val instanceId: String,
    val campaignId: String,
    val containerId: Int,
    val campaignName: String,
    val campaignContext: CampaignContext,
    val templateType: String,
    val inAppType: CampaignType,
    val supportedOrientations: Set<String>,
    val dismissInterval: Long,
) {
    /**
     * A native in-app's primary container, whose exit animation plays as it leaves.
     */
    var primaryContainer: CampaignStyle? = null
}

/**
 * Takes every base value as an explicit argument and passes it on unchanged. The on-screen
 * position is kept as its own property.
 */
class NonIntrusiveNativeConfigMeta(
    instanceId: String, campaignId: String, containerId: Int, campaignName: String,
    val position: InAppPosition, campaignContext: CampaignContext, templateType: String,
    inAppType: CampaignType, supportedOrientations: Set<String>, dismissInterval: Long,
) : InAppConfigMeta(
    instanceId, campaignId, containerId, campaignName, campaignContext, templateType, inAppType,
    supportedOrientations, dismissInterval
)

/**
 * Reads the campaign id, name, context, template, type and orientations from the nudge payload.
 * The container id comes from ImageNudgeUtils.getDisplayContainer, and the dismiss interval comes
 * from the caller.
 */
class NudgeConfigMeta(instanceId: String, val position: InAppPosition, payload: NudgeCampaignPayload, dismissInterval: Long) :
    InAppConfigMeta(
        instanceId, payload.campaignId, inapp.ImageNudgeUtils.getDisplayContainer(payload), payload.campaignName, payload.campaignContext,
        payload.templateType, payload.inAppType, payload.supportedOrientations, dismissInterval
    )

/**
 * Unlike the other subclasses, it takes the dismiss interval from the payload itself and keeps the
 * whole payload as a property.
 */
class HtmlConfigMeta(instanceId: String, val payload: HtmlCampaignPayload, containerId: Int) :
    InAppConfigMeta(
        instanceId, payload.campaignId, containerId, payload.campaignName, payload.campaignContext,
        payload.templateType, payload.inAppType, payload.supportedOrientations, payload.dismissInterval
    )

package payload

import campaign.CampaignContext
import kotlinx.serialization.json.JsonObject
import model.CampaignType
import position.InAppPosition

/**
 * A campaign's payload as the campaign detail answer gives it; [content] keeps the whole answer for
 * the view layer.
 */
open class CampaignPayload(
    val campaignId: String,
    val campaignName: String,
    val campaignContext: CampaignContext,
    val templateType: String,
    val inAppType: CampaignType,
    val supportedOrientations: Set<String>,
    val dismissInterval: Long,
    val content: JsonObject,
)

class NativeCampaignPayload(base: CampaignPayload, val position: InAppPosition) : CampaignPayload(
    base.campaignId, base.campaignName, base.campaignContext, base.templateType, base.inAppType,
    base.supportedOrientations, base.dismissInterval, base.content
)

class NudgeCampaignPayload(base: CampaignPayload, val position: InAppPosition) : CampaignPayload(
    base.campaignId, base.campaignName, base.campaignContext, base.templateType, base.inAppType,
    base.supportedOrientations, base.dismissInterval, base.content
)

class HtmlCampaignPayload(base: CampaignPayload) : CampaignPayload(
    base.campaignId, base.campaignName, base.campaignContext, base.templateType, base.inAppType,
    base.supportedOrientations, base.dismissInterval, base.content
)

/**
 * Delivery stats kept for upload: [attributes] holds the stats by formatted campaign id.
 */
class StatsUploadRequest(
    val endTime: Long,
    val source: String,
    val attributes: JsonObject,
    val version: Int,
    val identifier: String = java.util.UUID.randomUUID().toString(),
)

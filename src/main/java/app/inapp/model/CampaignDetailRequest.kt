package app.inapp.model

import util.JsonDataBuilder
import app.core.model.DeviceType
import app.identity.BaseRequest
import campaign.CampaignContext
import campaign.CampaignMeta
import model.CampaignType
import kotlinx.serialization.json.JsonObject

/**
 * Request for the details of a single campaign.
 *
 * @property campaignId The identifier of the campaign to fetch.
 * @property deviceType The type of the device making the request.
 * @property userIdentifiers User identification data.
 * @property queryParams Query parameters sent with the request.
 */
internal class CampaignDetailRequest(
    baseRequest: BaseRequest,
    val campaignId: String,
    val screenName: String? = null,
    val contexts: Set<String>? = null,
    val campaignMeta: CampaignMeta? = null,
    val campaignContext: CampaignContext? = null,
    val deviceType: DeviceType,
    val campaignType: CampaignType? = null,
    val userIdentifiers: JsonObject,
    val queryParams: JsonDataBuilder
) : BaseRequest(baseRequest)

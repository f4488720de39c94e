package app.inapp.model

import util.JsonDataBuilder
import campaign.Campaign
import app.core.model.DeviceType
import app.identity.BaseRequest
import kotlinx.serialization.json.JsonObject

/**
 * Request for the campaigns of a screen.
 *
 * @property campaigns Campaigns sent with the request.
 * @property screenName Name of the current screen.
 * @property contexts Current contexts.
 * @property deviceType Type of the device making the request.
 * @property userIdentifiers User identifiers.
 * @property queryParams Device query params.
 */
internal class ScreenCampaignsRequest(
    baseRequest: BaseRequest,
    val campaigns: List<Campaign>,
    val screenName: String,
    val contexts: Set<String>,
    val deviceType: DeviceType,
    val userIdentifiers: JsonObject,
    val queryParams: JsonDataBuilder
) : BaseRequest(baseRequest)

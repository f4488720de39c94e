package campaign

import entity.CampaignState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import model.CampaignType

/**
 * A stored in-app campaign: its meta as the backend gave it and its local display state.
 */
data class Campaign(val campaignMeta: CampaignMeta, val state: CampaignState)

/**
 * A campaign's meta, as the meta sync returns it. A campaign without a trigger is shown on app
 * open or on its screen; one with a trigger on the event it names.
 */
@Serializable
data class CampaignMeta(
    @SerialName("campaign_id") val campaignId: String,
    @SerialName("campaign_name") val campaignName: String,
    @SerialName("inapp_type") val campaignType: CampaignType = CampaignType.NATIVE,
    @SerialName("template_type") val templateType: String = "POP_UP",
    @SerialName("campaign_context") val campaignContext: CampaignContext? = null,
    val priority: Int = 0,
    @SerialName("expiry_time") val expiryTime: Long = Long.MAX_VALUE,
    @SerialName("trigger_event") val triggerEvent: String? = null,
    @SerialName("screen_name") val screenName: String? = null,
    @SerialName("max_times") val maxTimes: Int = -1,
    @SerialName("min_delay") val minDelay: Long = 0,
    @SerialName("is_test") val isTestCampaign: Boolean = false,
)

/**
 * The campaign's context sent back with its stats and events.
 */
@Serializable
data class CampaignContext(@SerialName("cid") val formattedCampaignId: String)

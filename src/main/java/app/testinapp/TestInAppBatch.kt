package app.testinapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Batch data for a processed campaign. It contains the campaign path
 * and attributes for the campaign
 *
 * [campaignId] : Campaign ID of each campaign
 * [campaignAttributes] : Campaign Attributes
 * [events] : List of events
 * [campaignPath] : campaign path details
 */
@Serializable
data class TestInAppBatch(

    @SerialName("campaignId")
    val campaignId: String,

    @SerialName("moe_cid_attr")
    val campaignAttributes: JsonObject,

    @SerialName("events")
    val events: List<TestInAppEvent>,

    @SerialName("campaign_path_android")
    val campaignPath: JsonObject? = null
)

/*
 * Serializable payload for test in-app events, pairing a campaign id and its attributes with
 * events, query parameters and request metadata; only the campaign path may be omitted.
 */
package app.inapp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class TestInAppEventsPayload(
    @SerialName("campaignId")
    val campaignId: String,
    @SerialName("moe_cid_attr")
    val cidAttributes: JsonObject,
    @SerialName("events")
    val events: JsonArray,
    @SerialName("campaign_path_android")
    val campaignPath: JsonObject? = null,
    @SerialName("query_params")
    val queryParams: JsonObject,
    @SerialName("meta")
    val meta: TestInAppMetaData
)

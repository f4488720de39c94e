/*
 * Bundles a universal link click's metadata, tracking data and optional raw JSON debug details
 * into one serializable payload.
 */
package campaign.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Because debugMeta defaults to null, decoding accepts input without debug_meta.
 */
@Serializable
@SerialName("com.moengage.campaigns.core.internal.model.ulink.UniversalClickTrackPayload")
data class UniversalClickTrackPayload(
    @SerialName("meta_data")
    val metaData: UniversalClickTrackMetaData,
    @SerialName("tracking_data")
    val trackingData: UniversalLinkClickTrackData,
    @SerialName("debug_meta")
    val debugMeta: JsonObject? = null
)

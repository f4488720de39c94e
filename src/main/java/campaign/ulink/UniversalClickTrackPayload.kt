package campaign.ulink

import Yc.x_2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys: meta_data, tracking_data, debug_meta; a missing debug_meta decodes as null.
 */
@Serializable
@SerialName("com.moengage.campaigns.core.internal.model.ulink.UniversalClickTrackPayload")
data class UniversalClickTrackPayload(
    @SerialName("meta_data")
    val metaData: UniversalClickTrackMetaData,
    @SerialName("tracking_data")
    val trackingData: UniversalLinkClickTrackData,
    @SerialName("debug_meta")
    val debugMeta: x_2? = null
)

package campaign.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tracking data of a universal link click: the [campaignInfo] and the [clickTimestamp].
 */
@Serializable
@SerialName("com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackData")
data class UniversalLinkClickTrackData(
    @SerialName("moeq")
    val campaignInfo: String,
    @SerialName("timestamp")
    val clickTimestamp: Long
)

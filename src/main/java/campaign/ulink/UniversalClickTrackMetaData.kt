package campaign.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The header of a click-tracking request's body.
 */
@Serializable
data class UniversalClickTrackMetaData(
    @SerialName("app_id")
    val appId: String,
    @SerialName("request_id")
    val requestId: String,
    @SerialName("push_id")
    val pushToken: String?,
    @SerialName("feature_set_ids")
    val featureSetIds: String,
    @SerialName("sdk_ver")
    val sdkVersion: String,
    @SerialName("os")
    val platform: String,
    @SerialName("user_id")
    val userId: String,
    @SerialName("device_id")
    val deviceId: String
)

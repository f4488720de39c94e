package campaign.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Debug details of a universal link click: the retry count and the retry reason (the last failed
 * answer).
 */
@Serializable
@SerialName("com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickDebugMetaData")
data class UniversalLinkClickDebugMetaData(
    @SerialName("r_c")
    val retryCount: Int,
    @SerialName("r_r")
    val retryReason: String
)

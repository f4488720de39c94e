/*
 * Holds a click's request id, serialized under a fixed serial name.
 */
package campaign.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickMetaData")
data class UniversalLinkClickMetaData(val requestId: String)

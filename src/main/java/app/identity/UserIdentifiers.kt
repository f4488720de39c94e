/*
 * Serializable record holding an optional unique id plus current and previous identity maps, each
 * defaulting to null, under fixed serial names.
 */
package app.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.internal.model.network.UserIdentifiers")
data class UserIdentifiers constructor(
    @SerialName("uid")
    val uniqueId: String? = null,
    @SerialName("user_identities")
    val userIdentity: kotlin.collections.Map<String, String>? = null,
    @SerialName("previous_identities")
    val previousUserIdentity: kotlin.collections.Map<String, String>? = null
)

package app.core.model

import kotlinx.serialization.Serializable

enum class DeviceType { MOBILE, TABLET, TV }

/**
 * The user's current session, sent with the in-app meta request.
 */
@Serializable
data class UserSessionAttributes(val sessionId: String? = null)

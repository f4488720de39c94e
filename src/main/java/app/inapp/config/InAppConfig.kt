package app.inapp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The backend's frequency-capping settings for in-apps.
 */
@Serializable
data class InAppConfig(@SerialName("max_count") val maxCount: Int = -1, @SerialName("interval") val interval: Long = 0)

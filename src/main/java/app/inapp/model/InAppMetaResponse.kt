/*
 * Describes the in-app meta response JSON, mapping its snake_case keys onto campaign, timing and
 * frequency-capping fields.
 */
package app.inapp.model

import app.core.defaultJsonArray
import app.inapp.config.InAppConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

@Serializable
internal data class InAppMetaResponse(
    @SerialName("campaigns")
    val campaigns: JsonArray = defaultJsonArray(),
    @SerialName("sync_interval")
    val syncInterval: Long = -1,
    @SerialName("min_delay_btw_inapps")
    val globalDelay: Long,
    @SerialName("fc_settings")
    val frequencyCappingSettings: InAppConfig? = null
)

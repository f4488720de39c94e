/*
 * Serializable body for frequency-capping user activity. Properties map to snake_case JSON keys,
 * and identifiers default to null when absent.
 */
package app.inapp.model

import app.identity.UserIdentifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityPayload")
internal class FrequencyCappingUserActivityPayload(
    @SerialName("query_params")
    val queryParams: JsonObject,
    val identifiers: UserIdentifiers? = null,
    @SerialName("frequency_data")
    val frequencyCappingData: JsonObject
) {
}

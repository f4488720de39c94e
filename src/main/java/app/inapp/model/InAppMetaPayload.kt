/*
 * Serializable in-app meta body holding query params, session attributes, optional test data and
 * optional identifiers. The optional fields default to null, so decoding accepts missing keys.
 * SerialName sets each snake_case JSON key.
 */
package app.inapp.model

import app.core.model.UserSessionAttributes
import app.identity.UserIdentifiers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("com.moengage.inapp.internal.model.network.InAppMetaPayload")
internal data class InAppMetaPayload(
    @SerialName("query_params")
    val queryParams: JsonObject,
    @SerialName("test_data")
    val testData: JsonObject? = null,
    @SerialName("user_session_attributes")
    val userSessionAttributes: UserSessionAttributes,
    val identifiers: UserIdentifiers? = null
)

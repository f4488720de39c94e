/*
 * Serializable body holding optional identifiers for a test campaign request.
 */
package app.inapp.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class TestCampaignRequest(val identifiers: JsonObject? = null)

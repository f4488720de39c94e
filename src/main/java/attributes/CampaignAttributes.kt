package attributes

import kotlinx.serialization.json.JsonObject

/**
 * The attributes a test in-app session is started with.
 */
data class CampaignAttributes(val attributes: JsonObject)

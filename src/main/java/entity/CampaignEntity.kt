package entity

/**
 * A campaign's local display state: times shown, when last shown (millis) and when it was last
 * updated from the backend (millis).
 */
data class CampaignState(val count: Int, val lastShowTime: Long, val lastUpdate: Long)

/**
 * A row of the campaign table: the meta is kept as the backend's JSON.
 */
data class CampaignEntity(
    val campaignId: String,
    val status: String,
    val state: CampaignState,
    val meta: String,
)

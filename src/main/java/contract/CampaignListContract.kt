package contract

/**
 * CAMPAIGNLIST: the campaigns an instance has shown, with their expiry and collapse (limit) tag.
 */
object CampaignListContract {
    const val CREATE = "CREATE TABLE IF NOT EXISTS CAMPAIGNLIST (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "campaign_id TEXT, ttl INTEGER, last_updated INTEGER, tag TEXT)"

    fun campaignListProjection() = arrayOf("_id", "campaign_id", "ttl", "last_updated", "tag")
}

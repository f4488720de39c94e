package contract

/**
 * PUSH_REPOST_CAMPAIGNS: campaigns kept to be posted again, with their payload and expiry.
 */
object PushRepostContract {
    const val CREATE = "CREATE TABLE IF NOT EXISTS PUSH_REPOST_CAMPAIGNS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "campaign_id TEXT, campaign_payload TEXT, expiry_time INTEGER)"

    fun pushRepostProjection() = arrayOf("_id", "campaign_id", "campaign_payload", "expiry_time")
}

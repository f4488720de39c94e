package app.entity

/**
 * A message kept in the inbox (the MESSAGES table).
 */
data class InboxEntity(
    val campaignId: String,
    val payload: String,
    val tag: String,
    val receivedTime: Long,
    val expiry: Long,
    val isClicked: Boolean = false
)

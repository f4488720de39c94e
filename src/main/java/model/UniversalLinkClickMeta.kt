package model

/**
 * A ULINK_DATA_POINTS row: one universal-link click, its debug and request data as JSON text.
 */
data class UniversalLinkClickMeta(
    val id: Int,
    val campaignInfo: String,
    val eventTimestamp: Long,
    val debugMeta: String,
    val meta: String
)

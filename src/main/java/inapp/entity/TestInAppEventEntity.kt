package inapp.entity

/**
 * Entity representation of a test in-app event
 */
data class TestInAppEventEntity(
    val id: Long,
    val campaignId: String,
    val time: Long,
    val details: String,
)

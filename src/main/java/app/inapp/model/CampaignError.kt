/*
 * Error details for a campaign, including whether parsing failed.
 */
package app.inapp.model

public data class CampaignError(
    val code: Int,
    val message: String,
    val hasParsingException: Boolean,
)

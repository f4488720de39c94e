package app.nortavan

/**
 * Data of a test campaign.
 *
 * [campaignId] : Campaign ID of each campaign
 * [isTestCampaign] : tells if it is a test campaign
 * [timeDelay] : Time delay for the campaign
 * [nortaVanVersion] : Version of the test in-app
 */
data class NortaVanCampaignData(
    val campaignId: String,
    val isTestCampaign: Boolean,
    val timeDelay: Long,
    val nortaVanVersion: String
)

package app.testinapp

/**
 * Data of a test campaign.
 *
 * [campaignId] : Campaign ID of each campaign
 * [isTestCampaign] : tells if it is a test campaign
 * [timeDelay] : Time delay for the campaign
 * [testInAppVersion] : Version of the test in-app
 */
data class TestInAppCampaignData(
    val campaignId: String,
    val isTestCampaign: Boolean,
    val timeDelay: Long,
    val testInAppVersion: String
)

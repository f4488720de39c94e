/*
 * Loads a test campaign by id from the campaign repository, marks its meta as a test campaign and
 * passes it to the controller to show. If no campaign is fetched, this is logged and nothing is
 * shown.
 */
package inapp.task

import android.content.Context
import campaign.Campaign
import campaign.CampaignMeta
import entity.CampaignState
import inapp.InAppController
import inapp.InAppModule
import model.SdkInstance
import model.TriggerType

/**
 * Fetches a test campaign by id and hands it to the view layer.
 */
internal class TestInAppShowTask(private val context: Context, private val sdkInstance: SdkInstance, private val campaignId: String) {

    fun show() {
        // When the fetch yields null, the run block logs and returns from show().
        val payload = InAppModule.campaignRepository(context, sdkInstance).fetchTestCampaign(campaignId) ?: run {
            sdkInstance.logger.log(1) { "InApp_10.2.0_TestInAppShowTask show() : test campaign $campaignId not fetched" }
            return
        }
        val meta = CampaignMeta(
            payload.campaignId, payload.campaignName, payload.inAppType, payload.templateType, payload.campaignContext,
            isTestCampaign = true
        )
        InAppController(context, sdkInstance).showDelayedInApp(Campaign(meta, CampaignState(0, 0, 0)), payload, null, TriggerType.GENERAL)
    }
}

/*
 * Records one state change for a stored campaign. update() loads the campaign by id and, if asked,
 * requires a self-handled template. It stamps the repository's last update time, writes a state
 * with the count raised by one and the show time set to now, then commits. Exceptions are caught
 * and logged, not thrown.
 */
package inapp.task

import inapp.InAppModule
import inapp.cache.CampaignListMapper
import entity.CampaignState
import model.UpdateType
import android.content.Context
import model.SdkInstance
import utils.Clock

internal class UpdateCampaignState(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val updateType: UpdateType,
    private val campaignId: String,
    private val selfHandledOnly: Boolean,
) {
    private val tag = "InApp_10.2.0_UpdateCampaignState"

    fun update() {
        try {
            sdkInstance.logger.log { "$tag update() : Update State: $updateType, Campaign-id:$campaignId" }
            val currentTime = Clock.currentMillis()
            val storage = InAppModule.campaignRepository(context, sdkInstance)
            // An unknown campaign id ends the call with no write and no log entry.
            val entity = storage.getCampaign(campaignId) ?: return
            val campaign = CampaignListMapper().toCampaign(entity)
            // When selfHandledOnly is false, any template type passes; when it is true, only the
            // exact string SELF_HANDLED does.
            if (selfHandledOnly && campaign.campaignMeta.templateType != "SELF_HANDLED") {
                sdkInstance.logger.log { "$tag update() : Expected template type was self-handled. Not a self handled campaign will ignore update." }
                return
            }
            // This is stamped before the state write, whatever number of rows that write changes.
            storage.updateLastUpdateTime(currentTime)
            // Each call adds one to the count and stamps lastShowTime with now; lastUpdate is
            // carried over unchanged.
            val updatedRows = storage.updateCampaignState(
                state = CampaignState(
                    count = campaign.state.count + 1,
                    lastShowTime = currentTime,
                    lastUpdate = campaign.state.lastUpdate
                ),
                campaignId = campaign.campaignMeta.campaignId
            )
            storage.commit()
            sdkInstance.logger.log { "$tag update() : State Updates: $campaignId, Count: $updatedRows" }
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag update() : " }
        }
    }
}

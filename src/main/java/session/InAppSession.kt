package session

import android.content.Context
import app.testinapp.TestInAppCampaignData
import attributes.CampaignAttributes
import app.user.state.UserStateData
import inapp.InAppModule
import inapp.createShowOnSessionChangeTask
import model.SdkInstance

/**
 * A running test in-app session: its campaign and attributes.
 */
data class SessionInfo(val campaignData: TestInAppCampaignData, val attributes: CampaignAttributes, val startTime: Long)

/**
 * Per-session counts of the campaigns shown.
 */
class CampaignStats

/**
 * A new user session: in-apps meant for a new session are chosen again.
 */
class SessionChangeHandler {
    fun onSessionChanged(context: Context, sdkInstance: SdkInstance, data: UserStateData) {
        sdkInstance.logger.log { "InApp_10.2.0_SessionChangeHandler onSessionChanged() : $data" }
        InAppModule.getCache(sdkInstance).updateCache(InAppModule.campaignRepository(context, sdkInstance))
        sdkInstance.taskHandler.execute(createShowOnSessionChangeTask(context, sdkInstance))
    }
}

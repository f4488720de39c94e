/*
 * Runs the in-app work for an app open. Each call reads the clock. If more than fifteen minutes
 * have passed since the stored sync time, it deletes the cached assets of HTML campaigns and saves
 * the new time. It then has the controller handle the open and sends the APP_OPEN event. Any
 * Throwable is logged at level 1 and skips the remaining steps.
 */
package inapp.task

import inapp.InAppModule
import inapp.cache.CampaignListMapper
import inapp.cache.CampaignRepository
import inapp.cache.InAppViewBuilder
import model.CampaignEvent
import model.CampaignType
import android.content.Context
import model.SdkInstance
import utils.Clock

class AppOpenHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {
    private val tag = "InApp_10.2.0_AppOpenHandler"

    private val storage: CampaignRepository = InAppModule.campaignRepository(context, sdkInstance)

    fun onAppOpen() {
        try {
            sdkInstance.logger.log { "$tag onAppOpen() : Processing app open" }
            val lastSyncTime = Clock.currentMillis()
            // Assets are cleared before the time is stored, so a throw while clearing leaves the
            // old time, and the check passes again on the next open.
            if (isAppOpenSyncDue(lastSyncTime)) {
                clearHtmlAssetsCache()
                storage.updateSyncTime(lastSyncTime)
            }
            val controller = InAppModule.inAppController(sdkInstance)
            controller.handleAppOpen(context)
            InAppModule.inAppController(sdkInstance).sendEvent(
                context,
                CampaignEvent.APP_OPEN
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag onAppOpen() : " }
        }
    }

    private fun clearHtmlAssetsCache() {
        sdkInstance.logger.log { "$tag clearHtmlAssetsCache() : clearing html assets" }
        val allCampaigns = CampaignListMapper().map(storage.getAllCampaigns())
        val htmlCampaigns = allCampaigns.filter {
            it.campaignMeta.campaignType == CampaignType.HTML
        }
        val campaignIds = htmlCampaigns.map { it.campaignMeta.campaignId }.toSet()
        InAppViewBuilder(context, sdkInstance).clearHtmlAssets(campaignIds)
    }

    fun isAppOpenSyncDue(lastSyncTime: Long): Boolean {
        // The comparison is strict: with a stored time of 0, a call at 900000 returns false and a
        // call at 900001 returns true.
        return storage.lastSyncTime() + APP_OPEN_SYNC_INTERVAL < lastSyncTime
    }
    companion object {
        private const val APP_OPEN_SYNC_INTERVAL = 15 * 60 * 1000 // 15 minutes, in milliseconds
    }
}

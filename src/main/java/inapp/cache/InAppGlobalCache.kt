/*
 * Keeps process-wide records of which in-app nudges and campaign views are on screen. Nudges are
 * added and removed under the activity name that ActivityStateHolder reports at call time, so both
 * calls do nothing when no activity is set. getAllVisibleInAppForInstance merges lastShownNudge
 * with the current activity's nudges, filtered by instance id. Views are stored only on TV
 * devices, and clear empties all three stores.
 */
package inapp.cache

import android.content.Context
import android.view.View
import model.SdkInstance
import inapp.ActivityStateHolder
import app.logger.Logger
import configmeta.InAppConfigMeta
import utils.PlatformUtils
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

internal object InAppGlobalCache {

    private const val tag = "InApp_10.2.0_InAppGlobalCache"

    var lastShownNudge: InAppConfigMeta? = null

    // Nudges shown per activity name
    val nudgesByActivity = ConcurrentHashMap<String, MutableList<InAppConfigMeta>>()

    /**
     * Maps campaign id to its shown view, wrapped so each single map call is synchronized.
     */
    val visibleCampaignViews: MutableMap<String, View> = Collections.synchronizedMap(mutableMapOf<String, View>())

    fun addLastShownNudge(nudgeConfigMeta: InAppConfigMeta) {
        val currentActivity = ActivityStateHolder.currentActivityName ?: return
        Logger.log {
            "$tag addLastShownNudge() : Added Last Shown Nudge to cache, Activity: " +
                "$currentActivity , Nudge: $nudgeConfigMeta"
        }
        // The list is created on the first nudge for an activity. Repeated adds of the same nudge
        // are all kept, and each remove call takes out only one of them.
        nudgesByActivity.getOrPut(currentActivity) { mutableListOf() }.add(nudgeConfigMeta)
    }

    fun removeLastShownNudge(nudgeConfigMeta: InAppConfigMeta) {
        val currentActivity = ActivityStateHolder.currentActivityName ?: return
        Logger.log {
            "$tag removeLastShownNudge() : Removed Last Shown Nudge from cache, Activity: " +
                "$currentActivity , Nudge: $nudgeConfigMeta"
        }
        // Only the current activity's list is searched, so a nudge added while another activity
        // was current stays cached.
        nudgesByActivity[currentActivity]?.remove(nudgeConfigMeta)
    }

    fun getAllVisibleInAppForInstance(sdkInstance: SdkInstance): Map<String, InAppConfigMeta> {
        sdkInstance.logger.log { "$tag getAllVisibleInAppForInstance() : " }

        val visibleCampaigns = LinkedHashMap<String, InAppConfigMeta>()
        // When lastShownNudge and an activity nudge share a campaign id, the later put replaces
        // the value, but the entry keeps its first position in the LinkedHashMap.
        lastShownNudge?.takeIf { it.instanceId == sdkInstance.instanceMeta.instanceId }?.let {
            visibleCampaigns[it.campaignId] = it
        }

        ActivityStateHolder.currentActivityName?.let { activity ->
            nudgesByActivity[activity]?.forEach { nudge ->
                if (nudge.instanceId == sdkInstance.instanceMeta.instanceId) visibleCampaigns[nudge.campaignId] = nudge
            }
        }

        sdkInstance.logger.log { "$tag getAllVisibleInAppForInstance() : visible campaigns $visibleCampaigns" }

        return visibleCampaigns
    }

    /**
     * Specifically needed for Tv platforms.
     * @param [sdkInstance] Sdk instance for which we cache in-app campaigns
     * @param [view] View which need to be cached
     * @param [context] App context
     */
    fun cacheVisibleCampaignViewInRequired(sdkInstance: SdkInstance, context: Context, campaignId: String, view: View) {
        sdkInstance.logger.log { "$tag cacheVisibleCampaignViewInRequired() : " }
        if (!PlatformUtils.isTvDevice(context)) {
            sdkInstance.logger.log { "$tag cacheVisibleCampaignViewInRequired() : platform type is not tv" }
            return
        }
        // A later view for the same campaign id replaces the earlier one.
        visibleCampaignViews[campaignId] = view
    }

    /**
     * Forgets every nudge and view kept.
     */
    fun clear() {
        lastShownNudge = null
        nudgesByActivity.clear()
        visibleCampaignViews.clear()
    }
}

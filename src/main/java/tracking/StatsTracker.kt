/*
 * Turns delivery stats and meta-sync failures into TestInAppEvents, but only for the campaign of
 * the running test in-app session; calls for any other campaign are dropped. Each event gets a
 * campaign_id attribute and the current ISO time.
 */
package tracking

import app.testinapp.MetaSyncFailureEvent
import app.testinapp.TestInAppEvent
import inapp.InAppModule
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import model.SdkInstance
import utils.Clock

/**
 * Tells a running test in-app session of the stats logged for its campaign, as session events.
 */
internal object StatsTracker {

    fun logStat(sdkInstance: SdkInstance, reason: String, campaignId: String) =
        record(sdkInstance, campaignId, "DELIVERY_STAT", mapOf("reason" to JsonPrimitive(reason)))

    /**
     * The competing ids are joined with ", ", so ids a and b give "a, b".
     */
    fun logHigherPriorityStat(sdkInstance: SdkInstance, reason: String, campaignId: String, higherPriorityCampaignIds: List<String>) =
        record(
            sdkInstance, campaignId, "DELIVERY_STAT",
            mapOf("reason" to JsonPrimitive(reason), "higher_priority" to JsonPrimitive(higherPriorityCampaignIds.joinToString()))
        )

    fun trackEvent(sdkInstance: SdkInstance, event: MetaSyncFailureEvent) {
        // A null localCampaign has no id to match, so nothing is recorded.
        val campaign = event.localCampaign ?: return
        record(sdkInstance, campaign.campaignId, event.eventName, emptyMap())
    }

    private fun record(sdkInstance: SdkInstance, campaignId: String, name: String, attributes: Map<String, JsonPrimitive>) {
        val cache = InAppModule.getCache(sdkInstance)
        // No session, or a session for another campaign, returns here without recording.
        if (cache.sessionData?.campaignData?.campaignId != campaignId) return
        // campaign_id is added last, so it overrides a same-named key in attributes.
        cache.addTestEvent(TestInAppEvent(name, JsonObject(attributes + ("campaign_id" to JsonPrimitive(campaignId))), Clock.currentISOTime()))
    }
}

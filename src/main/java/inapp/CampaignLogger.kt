/*
 * Collects in-app campaign delivery statistics in memory and hands them to the instance's
 * repository to be stored and uploaded. Each logging method takes a reason string, either given
 * directly or looked up from a status code, and passes it to addStat, which records a timestamped
 * entry under the campaign's formatted id and that reason. Several methods also report the plain
 * campaign id to StatsTracker. addStat and writeStatsToStorage share campaignStats under one lock,
 * and no entry enters that map while the remote config disables stats. uploadStats first writes
 * the pending map to storage, which empties it, and then asks the repository to upload.
 */
package inapp

import campaign.CampaignContext
import kotlinx.serialization.json.JsonObject
import android.content.Context
import payload.CampaignPayload
import payload.StatsUploadRequest
import status.StatusCode
import campaign.Campaign
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import campaignstats.CampaignStat
import campaignstats.StatEntry
import model.SdkInstance
import utils.Clock
import app.utils.JsonProvider
import utils.ThreadUtils
import tracking.StatsTracker

internal class CampaignLogger(private val sdkInstance: SdkInstance) {
    private val logTag = "InApp_10.2.0_DeliveryLogger"

    /**
     * Pending stats keyed by formatted campaign id, each holding one entry list per reason.
     * addStat fills it and writeStatsToStorage empties it.
     */
    private var campaignStats: MutableMap<String, CampaignStat> = HashMap()

    /**
     * Guards campaignStats: the changes made through addStat and writeStatsToStorage's reads.
     */
    private val lock = Any()

    fun logEvaluationStageFailures(
        campaigns: List<Campaign>,
        statusCode: StatusCode,
    ) {
        sdkInstance.logger.log {
            "$logTag logEvaluationStageFailures() : logging evaluation stage failures"
        }

        campaigns.forEach {
            sdkInstance.logger.log {
                "$logTag logEvaluationStageFailures() : Campaign-id: ${it.campaignMeta.campaignId}, status code: $statusCode"
            }

            // The lookup depends only on statusCode, so a missing reason is missing for every
            // campaign in the list, and the plain return below ends the whole call.
            val reason = evaluationStageFailureReasons[statusCode]
            if (reason == null) {
                sdkInstance.logger.log {
                    "$logTag logEvaluationStageFailures() : reason can't be null"
                }
                return
            }

            val campaignContext = it.campaignMeta.campaignContext
            if (campaignContext == null) {
                sdkInstance.logger.log {
                    "$logTag logEvaluationStageFailures() : campaignContext can't be null"
                }
                // Skips only this campaign; the rest of the list is still logged.
                return@forEach
            }

            addStat(campaignContext, reason)
        }
    }

    fun logHighPriorityCampaignsAvailableError(
        campaign: Campaign,
        reason: String,
        timestamp: String = Clock.currentISOTime(),
        higherPriorityCampaignIds: List<String> = listOf(),
        higherPriorityFormattedCampaignIds: List<String> = listOf(),
    ) {
        sdkInstance.logger.log {
            "$logTag logHighPriorityCampaignsAvailableError() : Campaign-id: " +
                "${campaign.campaignMeta.campaignId}, reason: $reason, " +
                "higherPriorityCampaignIds: $higherPriorityCampaignIds"
        }

        // Without a context there is no formatted id to key the stat, so neither the stat nor the
        // StatsTracker report is made.
        val campaignContext = campaign.campaignMeta.campaignContext ?: return

        // The formatted ids of the higher-priority campaigns go into the stored entry, while the
        // plain ids go to StatsTracker below.
        addStat(
            campaignContext,
            reason,
            timestamp,
            higherPriorityFormattedCampaignIds,
        )

        StatsTracker.logHigherPriorityStat(
            sdkInstance,
            reason,
            campaign.campaignMeta.campaignId,
            higherPriorityCampaignIds,
        )
    }

    fun updateStatForPayload(
        campaignPayload: CampaignPayload,
        reason: String,
    ) {
        sdkInstance.logger.log {
            "$logTag updateStatForCampaign() : Campaign-id: " +
                "${campaignPayload.campaignId}, reason: $reason"
        }
        // The payload's context is passed straight through, unlike the Campaign-based methods,
        // which skip campaigns with a null context.
        addStat(campaignPayload.campaignContext, reason)

        StatsTracker.logStat(
            sdkInstance,
            reason,
            campaignPayload.campaignId,
        )
    }

    fun logSessionUnchangedFailure(campaignMetaList: MutableList<Campaign>) {
        sdkInstance.logger.log {
            "$logTag logSessionUnchangedFailure() : logging session unchanged failures for ${campaignMetaList.size} campaigns"
        }
        // Each campaign gets its own timestamp from updateStatForCampaign's default, and campaigns
        // without a context are skipped there.
        campaignMetaList.forEach {
            updateStatForCampaign(
                campaign = it,
                reason = "SESN_UNCHNG",
            )
        }
    }

    fun updateStatForCampaign(
        campaign: Campaign,
        reason: String,
        timestamp: String = Clock.currentISOTime(),
    ) {
        sdkInstance.logger.log {
            "$logTag updateStatForCampaign() : Campaign-id: " +
                "${campaign.campaignMeta.campaignId}, reason: $reason"
        }
        val campaignContext = campaign.campaignMeta.campaignContext ?: return

        addStat(
            campaignContext,
            reason,
            timestamp,
        )

        StatsTracker.logStat(
            sdkInstance,
            reason,
            campaign.campaignMeta.campaignId,
        )
    }

    fun logImpressionStageFailure(
        campaign: CampaignPayload,
        statusCode: StatusCode,
    ) {
        sdkInstance.logger.log {
            "$logTag logImpressionStageFailure() : Campaign-id: " +
                "${campaign.campaignId}, status code: $statusCode"
        }

        // A status code with no mapped reason is only written to the debug log; no stat is stored
        // and nothing is reported.
        val reason = impressionStageFailureReasons[statusCode] ?: return

        addStat(campaign.campaignContext, reason)

        StatsTracker.logStat(sdkInstance, reason, campaign.campaignId)
    }

    fun logPriorityStageFailure(
        campaign: Campaign,
        statusCode: StatusCode,
    ) {
        sdkInstance.logger.log {
            "$logTag logPriorityStageFailure() : Campaign-id: ${campaign.campaignMeta.campaignId}, " +
                "status code: $statusCode"
        }

        // The reason is looked up before the context is checked, and either one missing ends the
        // call with nothing recorded.
        val reason = priorityStageFailureReasons[statusCode] ?: return

        val campaignContext = campaign.campaignMeta.campaignContext ?: return

        addStat(campaignContext, reason)

        StatsTracker.logStat(sdkInstance, reason, campaign.campaignMeta.campaignId)
    }

    fun bulkLogAtmStats(campaignMetaList: List<Campaign>) {
        bulkLogging(campaignMetaList, "ATM")
    }

    fun bulkLogging(
        campaignList: List<Campaign>,
        reason: String,
    ) {
        // addStat checks this flag again, but checking here avoids the loop entirely when stats
        // are off.
        if (isStatsLoggingEnabled().not()) {
            sdkInstance.logger.log {
                "$logTag bulkLogging() : stats logging is not enabled."
            }
            return
        }

        // One timestamp is taken for the whole batch, so every entry this call adds carries the
        // same time.
        val endDate = Clock.currentISOTime()

        campaignList.forEach {
            val campaignContext = it.campaignMeta.campaignContext ?: return@forEach

            addStat(
                campaignContext = campaignContext,
                reason = reason,
                timestamp = endDate,
            )
        }
    }

    fun isStatsLoggingEnabled(): Boolean {
        // Read from the remote config on each call, so a config change applies from the next stat
        // onward.
        val isEnabled = sdkInstance.remoteConfig.inAppConfig.isStatsEnabled
        sdkInstance.logger.log {
            "$logTag isStatsLoggingEnabled() : $isEnabled"
        }
        return isEnabled
    }

    fun writeStatsToStorage(context: Context) {
        // Under the lock that addStat takes, so a stat added meanwhile is neither lost by the
        // clear below nor added while the map is encoded.
        synchronized(lock) {
            try {
                if (!isStatsLoggingEnabled()) {
                    sdkInstance.logger.log {
                        "$logTag writeStatsToStorage() : Stats upload is disabled, will not store stats."
                    }
                    // Stats gathered before logging was switched off are dropped instead of being
                    // kept for a later write.
                    campaignStats.clear()
                    return
                }
                if (campaignStats.isNotEmpty()) {
                    val statsAttribute = toJsonObject(campaignStats)
                    sdkInstance.logger.log {
                        "$logTag writeStatsToStorage() : Recorded v1 Stats: $statsAttribute"
                    }

                    // The map is only cleared after writeStats returns, so if it throws, the catch
                    // below leaves the stats in memory. An empty encoded object skips the write
                    // but the map is still cleared.
                    if (statsAttribute.isNotEmpty()) {
                        val remoteRepository = InAppModule.getRepositoryForInstance(context, sdkInstance)

                        // identifier is left to its default value
                        val request = StatsUploadRequest(
                            endTime = Clock.currentMillis(),
                            source = ThreadUtils.getRequestSource(),
                            attributes = statsAttribute,
                            version = 2,
                        )

                        remoteRepository.writeStats(request)
                    }

                    campaignStats.clear()
                }
            } catch (e: Throwable) {
                // Any failure, including one from the repository or the encoding, is logged and
                // not rethrown, so callers such as uploadStats carry on.
                sdkInstance.logger.log(1, e) {
                    "$logTag writeStatsToStorage() : "
                }
            }
        }
    }

    /**
     * Encodes the map as a JSON object keyed by formatted campaign id. The cast holds because a
     * String-keyed map always encodes to an object.
     */
    fun toJsonObject(stats: Map<String, CampaignStat>): JsonObject =
        JsonProvider.json().encodeToJsonElement(
            MapSerializer(
                keySerializer = String.serializer(),
                valueSerializer = CampaignStat.serializer(),
            ),
            stats,
        ) as JsonObject

    fun uploadStats(context: Context) {
        try {
            // The repository is fetched before the module check, so the check does not guard this
            // lookup.
            val remoteRepository = InAppModule.getRepositoryForInstance(context, sdkInstance)

            if (!isModuleEnabled(context, sdkInstance)) {
                return
            }

            // Runs first so that stats still held in memory reach the repository before its upload
            // runs.
            writeStatsToStorage(context)

            remoteRepository.uploadStats()
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$logTag uploadStats() : "
            }
        }
    }

    fun addStat(
        campaignContext: CampaignContext,
        reason: String,
        timestamp: String = Clock.currentISOTime(),
        higherPriorityCampaignIds: List<String> = listOf(),
    ) {
        // Taking the same lock as writeStatsToStorage means an entry is never added between the
        // encode and the clear. Returning inside the block releases the lock.
        synchronized(lock) {
            if (!isStatsLoggingEnabled()) {
                return
            }

            // For example, two calls for "c1" with reason "ATM" give {"c1": {"ATM": [e1, e2]}}; a
            // later "SESN_UNCHNG" call for "c1" adds a second key under the same CampaignStat.
            val stats = campaignStats[campaignContext.formattedCampaignId]
            val statEntry = StatEntry(
                timestamp = timestamp,
                higherPriorityCampaignIds = higherPriorityCampaignIds,
            )

            if (stats == null) {
                val newStat = CampaignStat(mutableMapOf(reason to mutableListOf(statEntry)))
                campaignStats[campaignContext.formattedCampaignId] = newStat
            } else {
                val statList = stats.reasons[reason]
                if (statList == null) {
                    stats.reasons[reason] = mutableListOf(statEntry)
                } else {
                    statList.add(statEntry)
                }
            }
        }
    }

    /**
     * The view layer's impression failures, logged under the reason it gives.
     */
    fun logImpressionStageFailure(campaign: CampaignPayload, reason: String) = updateStatForPayload(campaign, reason)

    /**
     * Delivery failures that the campaign API answers give, logged under their status.
     */
    fun logDeliveryFailure(campaignContext: CampaignContext, status: String) = addStat(campaignContext, status)

    /**
     * Shares updateStatForCampaign's default timestamp and its rule of skipping campaigns that
     * have no context.
     */
    fun logCampaignDeliveryFailure(campaign: Campaign, status: String) = updateStatForCampaign(campaign, status)

    /**
     * Passes straight to bulkLogging, so the enabled check and the shared batch timestamp apply
     * here too.
     */
    fun bulkLogging2(campaigns: List<Campaign>, status: String) = bulkLogging(campaigns, status)

    fun logPriorityFailure(
        campaign: Campaign,
        status: String,
        highestPriorityCampaignIds: List<String>,
        highestPriorityCampaignNames: List<String>,
    ) {
        // The names reach only this log line; the id list fills both the plain and the formatted
        // id arguments below.
        sdkInstance.logger.log { "$logTag logPriorityFailure() : higher priority campaigns: $highestPriorityCampaignNames" }
        logHighPriorityCampaignsAvailableError(
            campaign,
            status,
            higherPriorityCampaignIds = highestPriorityCampaignIds,
            higherPriorityFormattedCampaignIds = highestPriorityCampaignIds,
        )
    }
}

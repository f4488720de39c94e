package inapp

import android.content.Context
import inapp.cache.CampaignRepository
import model.SdkInstance
import campaign.Campaign
import entity.CampaignState
import model.CampaignEvent
import model.CampaignsPayload
import app.inapp.model.CampaignDetailRequest
import app.inapp.model.CampaignError
import app.inapp.model.ScreenCampaignsRequest
import org.json.JSONObject
import utils.Clock

/**
 * Handles campaign response errors and state updates.
 *
 * This handler processes the following campaign API error scenarios:
 * - Server errors (control group state updates, segment re-evaluation)
 * - Payload level errors
 * - Campaign level failures
 * - Priority stage failures
 * - Mandatory parameter misses
 */
internal class CampaignResponseHandler(
    val sdkInstance: SdkInstance,
    val repository: CampaignRepository
) {
    private val tag = "InApp_10.2.0_CampaignResponseHandler"

    // ============================================================================
    // Segment Re-evaluation Handlers
    // ============================================================================

    /**
     * Handles segment re-evaluation error for a single campaign.
     * Sets campaign state to "IN_ACTIVE", syncs the in-memory state and triggers a sync.
     *
     * @param errorResponse The server error response
     * @param campaignId The ID of the campaign that needs re-evaluation
     * @param context Android context
     */
    fun handleSegmentReEvaluationError(
        errorResponse: String,
        campaignId: String,
        context: Context
    ) {
        // A throw at any step is caught and logged, and every later step is skipped. If the status
        // update fails, neither the in-memory sync nor the campaign sync runs.
        try {
            sdkInstance.logger.log {
                segmentReEvaluationErrorLog(campaignId, errorResponse)
            }

            // Update campaign state to inactive for re-evaluation
            repository.updateCampaignStatus(
                campaignId = campaignId,
                state = "IN_ACTIVE"
            )

            // Sync in-memory state
            repository.syncInMemoryCampaignState()

            // Trigger a sync for segment re-evaluation
            val campaignHelper = InAppModule.getController(sdkInstance)
            // A single sync is triggered with the SEGMENT_RE_EVALUATION event.
            campaignHelper.syncCampaigns(
                context = context,
                campaignEvent = CampaignEvent.SEGMENT_RE_EVALUATION
            )

        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { segmentReEvaluationFailureLog() }
        }
    }

    /**
     * Handles segment re-evaluation errors for multiple campaigns.
     *
     * @param campaignIds List of campaign IDs that need re-evaluation
     * @param context Android context
     */
    private fun handleSegmentReEvaluationBatch(
        campaignIds: List<String>,
        context: Context
    ) {
        try {
            sdkInstance.logger.log {
                segmentReEvaluationBatchLog(campaignIds)
            }

            // Update state for all campaigns in a batch
            campaignIds.forEach { campaignId ->
                repository.updateCampaignStatus(
                    campaignId = campaignId,
                    state = "IN_ACTIVE",
                )
            }

            // Sync in-memory state
            repository.syncInMemoryCampaignState()

            // Single sync for all campaigns
            val campaignHelper = InAppModule.getController(sdkInstance)
            campaignHelper.syncCampaigns(
                context = context,
                campaignEvent = CampaignEvent.SEGMENT_RE_EVALUATION
            )

        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { segmentReEvaluationBatchFailureLog() }
        }
    }

    // ============================================================================
    // Server Error Handlers (Campaign Payload Level)
    // ============================================================================

    /**
     * Processes campaign-level failures from the server response.
     *
     * Each failed campaign has a status code, an error code and a campaign ID.
     * Codes:
     * - 410:E001 - Control group, campaign state is updated
     * - 412:E002 - Segment re-evaluation, campaigns are marked inactive and re-evaluated
     * - 2001 - Mandatory param miss (log failure)
     * - 409/200 - No action
     * - Other codes - API failure (log failure)
     *
     * @param campaignsPayload The campaigns response payload
     * @param request The original campaigns request
     * @param context Android context
     */
    private fun processCampaignErrors(
        campaignsPayload: CampaignsPayload,
        request: ScreenCampaignsRequest,
        context: Context
    ) {
        sdkInstance.logger.log {
            serverErrorCampaignsLog()
        }

        // Group campaigns by their error codes
        val controlGroupIds = mutableListOf<String>()
        val segmentReEvaluationIds = mutableListOf<String>()
        // These two lists keep the request's Campaign objects, because delivery logging needs
        // them. The two lists above keep only ids.
        val logMandatoryParamFailureList = mutableListOf<Campaign>()
        val logApiFailureList = mutableListOf<Campaign>()

        campaignsPayload.failedCampaigns.forEach { failedCampaign ->
            try {
                // `first` throws when no request campaign has this id. The catch below logs it and
                // moves on, so an unmatched failed campaign is skipped entirely, even if its code
                // is control group or re-evaluation.
                val matchedCampaign = request.campaigns.first {
                    it.campaignMeta.campaignId == failedCampaign.campaignId
                }

                when {
                    // Check for control group error code
                    failedCampaign.statusCode == 410 && "E001" == failedCampaign.errorCode -> {
                        controlGroupIds.add(failedCampaign.campaignId)
                    }
                    // Check for segment re-evaluation error code
                    failedCampaign.statusCode == 412 && failedCampaign.errorCode == "E002" -> {
                        segmentReEvaluationIds.add(failedCampaign.campaignId)
                    }
                    // Check for mandatory parameters error code
                    failedCampaign.statusCode == 2001 -> {
                        logMandatoryParamFailureList.add(matchedCampaign)
                    }
                    failedCampaign.statusCode == 409 || failedCampaign.statusCode == 200 -> {
                        // No action needed for these codes
                    }
                    // API failure error
                    else -> {
                        logApiFailureList.add(matchedCampaign)
                    }
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) {
                    serverErrorCampaignsPayloadLog()
                }
            }
        }

        // Handle control group campaigns
        if (controlGroupIds.isNotEmpty()) {
            // The saved states are not synced to memory here. The sync further down covers them.
            markControlGroupBatch(controlGroupIds)
        }
        // Handle re-evaluation (mark inactive + notify)
        if (segmentReEvaluationIds.isNotEmpty()) {
            // Marks the campaigns inactive and triggers one sync for all of them.
            handleSegmentReEvaluationBatch(segmentReEvaluationIds, context)
        }
        // Log mandatory param failures
        if (logMandatoryParamFailureList.isNotEmpty()) {
            val logger = InAppModule.getDeliveryLogger(sdkInstance)
            logMandatoryParamFailureList.forEach { campaign ->
                val campaignContext = campaign.campaignMeta.campaignContext
                val status = "DLV_MAND_PARM_MIS"
                // Without campaignContext no delivery failure can be recorded, so only an error is
                // logged.
                if (campaignContext != null) {
                    logger.logDeliveryFailure(
                        campaignContext = campaignContext,
                        status = status
                    )
                } else {
                    sdkInstance.logger.log(1) {
                        serverErrorCampaignsParseLog()
                    }
                }
            }
        }
        // Log API failures
        if (logApiFailureList.isNotEmpty()) {
            InAppModule.getDeliveryLogger(sdkInstance).let { logger ->
                logApiFailureList.forEach { campaign ->
                    logger.logCampaignDeliveryFailure(
                        campaign = campaign,
                        status = "DLV_API_FLR"
                    )
                }
            }
        }

        // Sync in-memory state if any campaigns were updated
        if (controlGroupIds.isNotEmpty() || segmentReEvaluationIds.isNotEmpty()) {
            // The control group batch never syncs on its own, so this sync is what makes its
            // updates visible in memory. The re-evaluation batch has already synced by this point.
            repository.syncInMemoryCampaignState()
        }
    }

    /**
     * Marks a campaign as control group.
     *
     * @param campaignId The campaign ID to mark as control group
     */
    fun markControlGroupCampaign(campaignId: String) {
        sdkInstance.logger.log {
            controlGroupStateLog(campaignId)
        }

        // Get current campaign
        val campaign = repository.getCampaignById(campaignId) ?: return

        // Update campaign state for control group
        val currentState = campaign.state
        // A fresh state is built from three fields. The count goes up by one (3 becomes 4),
        // lastShowTime is set to now, and lastUpdate is carried over
        // unchanged.
        val newState = CampaignState(
            // Increment delivery count for control group
            count = currentState.count + 1,
            lastShowTime = Clock.currentMillis(),
            lastUpdate = currentState.lastUpdate
        )

        // Update campaign state in storage
        repository.saveCampaignState(newState, campaignId)

        // Sync in-memory state
        repository.syncInMemoryCampaignState()
    }

    /**
     * Marks a batch of campaigns as control group.
     * The in-memory state is not synced here.
     *
     * @param campaignIds List of campaign IDs to mark as control group
     */
    private fun markControlGroupBatch(campaignIds: List<String>) {
        sdkInstance.logger.log {
            controlGroupStateBatchLog(campaignIds)
        }

        // Update state for all control group campaigns
        campaignIds.forEach { campaignId ->
            val campaign = repository.getCampaignById(campaignId) ?: return@forEach

            val currentState = campaign.state
            // Same state change as markControlGroupCampaign: count plus one, lastShowTime set
            // to now, lastUpdate kept.
            val newState = CampaignState(
                // Increment delivery count for control group
                count = currentState.count + 1,
                lastShowTime = Clock.currentMillis(),
                lastUpdate = currentState.lastUpdate
            )
            // Update campaign state in storage
            repository.saveCampaignState(newState, campaignId)
        }
    }

    // ============================================================================
    // Payload Level Error Handlers
    // ============================================================================

    /**
     * Handles campaign payload error for a single campaign.
     */
    fun handleCampaignPayloadError(
        error: CampaignError,
        request: CampaignDetailRequest,
        context: Context
    ) {
        sdkInstance.logger.log {
            campaignPayloadErrorLog(request, error)
        }

        val logger = InAppModule.getDeliveryLogger(sdkInstance)

        // Handle specific HTTP error codes
        when {
            // Parsing exception - log mandatory parameter miss
            error.hasParsingException && request.campaignContext != null -> {
                logger.logDeliveryFailure(
                    campaignContext = request.campaignContext,
                    status = "DLV_MAND_PARM_MIS"
                )
            }
            // Server error codes are parsed from the error response
            error.code == 410 || error.code == 412 -> {
                handleServerError(
                    errorJson = error.message,
                    campaignId = request.campaignId,
                    context = context
                )
            }
            // API failure cases
            error.code != 409 && error.code != 200 && request.campaignContext != null -> {
                logger.logDeliveryFailure(
                    campaignContext = request.campaignContext,
                    status = "DLV_API_FLR"
                )
            }
        }
    }

    /**
     * Handles campaigns payload-level error.
     * All campaigns in the request failed together with same error.
     */
    fun handleCampaignsPayloadError(
        error: CampaignError,
        request: ScreenCampaignsRequest
    ) {
        sdkInstance.logger.log {
            campaignsPayloadErrorLog(error)
        }

        // Bulk log for all campaigns
        val logger = InAppModule.getDeliveryLogger(sdkInstance)
        when {
            // Parsing exception - log mandatory parameter miss
            error.hasParsingException && request.campaigns.isNotEmpty() -> {
                logger.bulkLogging2(
                    campaigns = request.campaigns,
                    status = "DLV_MAND_PARM_MIS",
                )
            }
            // Default case - log API failure for all campaigns
            else -> {
                logger.bulkLogging2(
                    campaigns = request.campaigns,
                    status = "DLV_API_FLR",
                )
            }
        }
    }

    /**
     * Handles failed campaigns from success response.
     */
    fun handleFailedCampaigns(
        campaignsPayload: CampaignsPayload,
        request: ScreenCampaignsRequest,
        context: Context
    ) {
        sdkInstance.logger.log {
            failedCampaignsLog()
        }
        sdkInstance.logger.log {
            failedCampaignsSizeLog(campaignsPayload)
        }
        processCampaignErrors(campaignsPayload, request, context)
        // Runs after the error processing and runs on every call, so priority failures are logged
        // even when failedCampaigns is empty.
        handlePriorityStages(campaignsPayload, request)
    }

    /**
     * Handles server-level error responses.
     * Parses error JSON and takes appropriate action based on error code.
     *
     * @param errorJson The server error response as JSON string
     * @param campaignId The campaign ID that failed
     * @param context Android context for operations
     */
    private fun handleServerError(
        errorJson: String,
        campaignId: String,
        context: Context
    ) {
        // A blank body does nothing. Malformed JSON is caught and logged below. A missing "code"
        // becomes "", which matches neither branch.
        if (errorJson.isBlank()) return

        try {
            val json = JSONObject(errorJson)
            val errorCode = json.optString("code", "")

            when (errorCode) {
                // Re-evaluation required for failed campaign
                "E002" -> {
                    handleSegmentReEvaluationError(
                        errorResponse = errorJson,
                        campaignId = campaignId,
                        context = context
                    )
                }
                // Mark campaign as control group
                "E001" -> {
                    markControlGroupCampaign(campaignId)
                }
            }

        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { serverErrorLog() }
        }
    }

    /**
     * Handles priority stage failure.
     * Logs the campaigns outside the priority stage together with the campaigns inside it.
     */
    private fun handlePriorityStages(
        campaignsPayload: CampaignsPayload,
        request: ScreenCampaignsRequest
    ) {
        sdkInstance.logger.log {
            priorityStageFailureLog()
        }

        // Campaigns are split by their position in the request, not by any field. With
        // eligibleCampaignCount = 2 and five campaigns, indices 0 and 1 are eligible and indices 2
        // to 4 get a priority failure log. A count of 0 or less marks every campaign ineligible; a
        // count at or above the size logs nothing.
        val (eligibleCampaigns, ineligibleCampaigns) = request.campaigns.withIndex().partition { (index, _) ->
            index < campaignsPayload.eligibleCampaignCount
        }

        // Ids and names of the eligible campaigns
        val (highestPriorityCampaignIds, highestPriorityCampaignNames) = Pair(
            eligibleCampaigns.map { it.value.campaignMeta.campaignId },
            eligibleCampaigns.map { campaign ->
                campaign.value.campaignMeta.campaignName
            }
        )

        // Log for all other campaigns
        ineligibleCampaigns.forEach { (_, campaign) ->
            InAppModule.getDeliveryLogger(sdkInstance).logPriorityFailure(
                campaign = campaign,
                status = "PRT_HIGH_PRT_CMP_AVL",
                highestPriorityCampaignIds = highestPriorityCampaignIds,
                highestPriorityCampaignNames = highestPriorityCampaignNames
            )
        }
    }

    /**
     * These are extensions on the handler so they can read the private tag.
     */
    companion object {
        private fun CampaignResponseHandler.segmentReEvaluationErrorLog(campaignId: String, errorResponse: String): String {
            return "$tag processSegmentReEvaluation() : Campaign id: $campaignId, error response: $errorResponse"
        }

        private fun CampaignResponseHandler.segmentReEvaluationFailureLog(): String {
            return "$tag processSegmentReEvaluation() : "
        }

        private fun CampaignResponseHandler.segmentReEvaluationBatchLog(campaignIds: List<String>): String {
            return "$tag processSegmentReEvaluationBatch() : Campaign ids: $campaignIds"
        }

        private fun CampaignResponseHandler.segmentReEvaluationBatchFailureLog(): String {
            return "$tag processSegmentReEvaluationBatch() : "
        }

        private fun CampaignResponseHandler.serverErrorCampaignsLog(): String {
            return "$tag processServerErrorCampaigns() : "
        }

        private fun CampaignResponseHandler.serverErrorCampaignsPayloadLog(): String {
            return "$tag processServerErrorCampaigns(): "
        }

        private fun CampaignResponseHandler.serverErrorCampaignsParseLog(): String {
            return "$tag processServerErrorCampaigns(): couldn't log payload parsing error"
        }

        private fun CampaignResponseHandler.controlGroupStateLog(campaignId: String): String {
            return "$tag updateCampaignStateForControlGroup() : Campaign: $campaignId"
        }

        private fun CampaignResponseHandler.controlGroupStateBatchLog(campaignIds: List<String>): String {
            return "$tag updateCampaignStateForControlGroupBatch() : Campaign ids: $campaignIds"
        }

        private fun CampaignResponseHandler.campaignPayloadErrorLog(request: CampaignDetailRequest, error: CampaignError): String {
            return "$tag handleCampaignPayloadError() : Campaign: ${request.campaignId}, Error: $error"
        }

        private fun CampaignResponseHandler.campaignsPayloadErrorLog(error: CampaignError): String {
            return "$tag handleCampaignsPayloadError() : will bulk log. Error: $error"
        }

        private fun CampaignResponseHandler.failedCampaignsLog(): String {
            return "$tag handleFailedCampaigns() : "
        }

        private fun CampaignResponseHandler.failedCampaignsSizeLog(campaignsPayload: CampaignsPayload): String {
            return "$tag handleFailedCampaigns() : processing campaigns server. Size: ${campaignsPayload.failedCampaigns.size}, \ncampaigns: ${campaignsPayload.failedCampaigns}"
        }

        private fun CampaignResponseHandler.serverErrorLog(): String {
            return "$tag handleServerError() : "
        }

        private fun CampaignResponseHandler.priorityStageFailureLog(): String {
            return "$tag logPriorityStageFailure() : logging priority stage failure"
        }
    }
}

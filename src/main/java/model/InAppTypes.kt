package model

import kotlinx.serialization.Serializable

@Serializable
enum class CampaignType { NATIVE, HTML }

/**
 * What starts a campaign sync.
 */
enum class CampaignEvent { APP_OPEN, IMMEDIATE, SEGMENT_RE_EVALUATION }

enum class UpdateType { SHOWN }

/**
 * What a campaign was chosen on: app open or a screen (GENERAL), or a tracked event.
 */
enum class TriggerType { GENERAL, EVENT }

enum class StateChangeReason { DELETE_USER, UNREGISTER_USER, ENVIRONMENT_SWITCH, LOGOUT }

/**
 * Why a test in-app session ended.
 */
data class SessionTerminationMeta(val reason: String)

/**
 * A campaign the backend could not serve, with its status and error code.
 */
data class FailedCampaign(val campaignId: String, val statusCode: Int, val errorCode: String?)

/**
 * The backend's answer for a screen's campaigns: the first eligibleCampaignCount of the request's
 * campaigns may be shown; failedCampaigns could not be served.
 */
data class CampaignsPayload(val failedCampaigns: List<FailedCampaign>, val eligibleCampaignCount: Int)

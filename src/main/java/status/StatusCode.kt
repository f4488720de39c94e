package status

/**
 * Why a campaign was not shown at one stage of the choice.
 */
enum class StatusCode { EXPIRED, OPT_OUT_ACTIVITY, SCREEN_MISMATCH, MAX_COUNT, CAMPAIGN_DELAY, GLOBAL_DELAY, ORIENTATION_NOT_SUPPORTED }

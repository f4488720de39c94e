package inapp

import android.content.Context
import app.inapp.loader.InAppHandlerLoader
import model.SdkInstance
import status.StatusCode

/**
 * Whether in-apps may run for the instance: the module is loaded, and neither the backend nor the
 * SDK's state turned it off.
 */
internal fun isModuleEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
    InAppHandlerLoader.isInAppEnabled(sdkInstance) && sdkInstance.remoteConfig.moduleStatus.isInAppEnabled

/**
 * The reasons delivery stats are logged under, for each stage of the choice.
 */
internal val evaluationStageFailureReasons = mapOf(
    StatusCode.EXPIRED to "EVL_EXPIRED",
    StatusCode.OPT_OUT_ACTIVITY to "EVL_OPT_OUT_ACTVT",
    StatusCode.SCREEN_MISMATCH to "EVL_SCRN_MISMATCH",
)

internal val priorityStageFailureReasons = mapOf(
    StatusCode.MAX_COUNT to "PRT_MAX_COUNT",
    StatusCode.CAMPAIGN_DELAY to "PRT_MIN_DELAY",
    StatusCode.GLOBAL_DELAY to "PRT_GLOBAL_DELAY",
)

internal val impressionStageFailureReasons = mapOf(
    StatusCode.ORIENTATION_NOT_SUPPORTED to "IMP_ORT_UNSPP",
)

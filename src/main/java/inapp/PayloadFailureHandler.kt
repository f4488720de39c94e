/*
 * Handles a chosen in-app that fails. A show failure is logged at level 1 and passed to
 * InAppViewUtils.onInAppShowFailed, while a build failure is only logged together with its
 * throwable.
 */
package inapp

import inapp.html.InAppViewUtils
import model.SdkInstance
import payload.CampaignPayload

/**
 * What follows when a chosen in-app can't be built or shown.
 */
internal object PayloadFailureHandler {
    fun handleShowFailure(payload: CampaignPayload, sdkInstance: SdkInstance) {
        sdkInstance.logger.log(1) { "InApp_10.2.0_PayloadFailureHandler handleShowFailure() : no activity to show ${payload.campaignId}" }
        InAppViewUtils.onInAppShowFailed(sdkInstance, payload)
    }

    fun handleBuildFailure(throwable: Throwable, payload: CampaignPayload, sdkInstance: SdkInstance) {
        sdkInstance.logger.log(1, throwable) { "InApp_10.2.0_PayloadFailureHandler handleBuildFailure() : ${payload.campaignId} not built" }
    }
}

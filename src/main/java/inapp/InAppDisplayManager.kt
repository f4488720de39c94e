package inapp

import android.app.Activity
import configmeta.InAppConfigMeta
import app.logger.Logger
import model.SdkInstance

/**
 * The process-wide manager of the in-apps on screen.
 */
internal class InAppDisplayManager private constructor() {

    /**
     * The in-app shown before an orientation change is built again by the view layer for the
     * activity.
     */
    fun reRenderInApp(activity: Activity, sdkInstance: SdkInstance, inAppConfigMeta: InAppConfigMeta) {
        sdkInstance.logger.log {
            "InApp_10.2.0_InAppDisplayManager reRenderInApp() : ${inAppConfigMeta.campaignId} on ${activity.javaClass.name}, handed to InAppViewHandler"
        }
    }

    fun onNudgeDismissed(inAppConfigMeta: InAppConfigMeta) {
        Logger.log { "InApp_10.2.0_InAppDisplayManager onNudgeDismissed() : ${inAppConfigMeta.campaignId}" }
    }

    fun onIntrusiveInAppDismissed() {
        Logger.log { "InApp_10.2.0_InAppDisplayManager onIntrusiveInAppDismissed() : " }
    }

    companion object {
        private val manager by lazy { InAppDisplayManager() }

        fun getInstance() = manager
    }
}

/**
 * Device-wide frequency: when an in-app was last shown, read against the backend's global delay.
 */
internal object DeviceFrequencyUpdater {
    fun updateFrequencyData(context: android.content.Context, sdkInstance: SdkInstance, frequencyData: frequency.FrequencyData, epochTime: Long) {
        sdkInstance.logger.log { "InApp_10.2.0_DeviceFrequencyUpdater updateFrequencyData() : ${frequencyData.campaignId} at $epochTime" }
        InAppModule.campaignRepository(context, sdkInstance).updateLastShowTime(epochTime)
    }
}

/*
 * Turns an in-app's action requests into effects for one instance. handleAction dispatches on the
 * action type string, and onActionPerformed reacts to navigation events. Both dismiss paths go
 * through the instance's InAppViewHandler and then track the dismissal. They use the application
 * context of the activity, or of the in-app view when no activity was given.
 */
package inapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.analytics.AnalyticsHelper
import events.EventProperties
import inapp.html.campaignMeta
import inapp.model.actions.Action
import inapp.model.actions.NavigationEvent
import inapp.model.enums.NavigationActionType
import model.SdkInstance
import payload.CampaignPayload

/**
 * Runs what an in-app's widgets and pages ask for on [activity]: dismiss the in-app, navigate to a
 * link, or track an event.
 */
internal class InAppDismissHandler(private val activity: Activity?, private val sdkInstance: SdkInstance) {
    private val tag = "InApp_10.2.0_InAppDismissHandler"

    fun handleAction(inAppView: View, action: Action, payload: CampaignPayload) {
        sdkInstance.logger.log { "$tag handleAction() : ${action.actionType} ${action.value ?: ""} for ${payload.campaignId}" }
        val context = (activity ?: inAppView.context).applicationContext
        when (action.actionType) {
            "dismiss" -> dismiss(inAppView, payload)
            "navigate" -> {
                // Without an activity no link is opened, but the in-app is still dismissed.
                activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action.value)))
                dismiss(inAppView, payload)
            }
            "track" -> AnalyticsHelper.trackEventForApp(
                context,
                requireNotNull(action.value),
                EventProperties().apply { action.attributes.forEach { (name, value) -> addAttribute(name, value) } },
                sdkInstance.instanceMeta.instanceId,
            )
            else -> sdkInstance.logger.log(2) { "$tag handleAction() : unknown action ${action.actionType}" }
        }
    }

    fun onActionPerformed(inAppView: View, event: NavigationEvent, payload: CampaignPayload) {
        // Only DISMISS navigation is acted on. Every other navigation type is ignored.
        if (event.navigationType == NavigationActionType.DISMISS) dismiss(inAppView, payload)
    }

    /**
     * The in-app leaves the screen and its dismissal is tracked.
     */
    private fun dismiss(inAppView: View, payload: CampaignPayload) {
        val context = (activity ?: inAppView.context).applicationContext
        // The view handler removes the in-app before the dismissal is tracked.
        InAppModule.getViewHandler(sdkInstance).dismissInApp(context, payload.toInAppConfigMeta(sdkInstance), inAppView)
        trackDismissed(context, sdkInstance, payload.campaignMeta())
    }
}

/*
 * Builds an event-properties object for one in-app campaign and tracks it as a named app event for
 * the SDK instance's id. Every event carries campaign_id and campaign_name, and carries cid only
 * when a campaign context exists. Shown and auto-dismiss events are marked non-interactive.
 * Clicked and dismissed events add widget_id only for usable ids.
 */
package inapp

import app.analytics.AnalyticsHelper
import android.content.Context
import campaign.CampaignContext
import campaign.CampaignMeta
import configmeta.InAppConfigMeta
import events.EventProperties
import model.SdkInstance

// Tracking of events related to InApp.

/**
 * Tracks InApp auto-dismiss event
 */
internal fun trackAutoDismiss(
    context: Context,
    sdkInstance: SdkInstance,
    inAppConfigMeta: InAppConfigMeta,
    dismissReason: String,
) {
    EventProperties().apply {
        with(inAppConfigMeta) {
            // Inside with, this refers to the config meta, so this@apply is needed to call the
            // extension on the EventProperties being built.
            this@apply.addAttributesToProperties(this.campaignId, this.campaignName, this.campaignContext)
        }
        addAttribute("source", dismissReason)
        setNonInteractive()
    }.run {
        AnalyticsHelper.trackEventForApp(
            context,
            "MOE_IN_APP_AUTO_DISMISS",
            this,
            sdkInstance.instanceMeta.instanceId,
        )
    }
}

/**
 * Tracks InApp Clicked event
 */
internal fun trackClicked(
    context: Context,
    sdkInstance: SdkInstance,
    data: CampaignMeta,
    widgetId: Any?,
) {
    EventProperties().apply {
        with(data) {
            this@apply.addAttributesToProperties(this.campaignId, this.campaignName, this.campaignContext)
        }
        // Only a positive Int or a non-blank String is added: 3 or "close" is kept, while 0, " ",
        // null or any other type such as a Long leaves widget_id out.
        if (widgetId is Int && widgetId > 0 ||
            widgetId is String && !widgetId.isBlank()
        ) {
            addAttribute("widget_id", widgetId)
        }
    }.run {
        AnalyticsHelper.trackEventForApp(
            context,
            "MOE_IN_APP_CLICKED",
            this,
            sdkInstance.instanceMeta.instanceId,
        )
    }
}

/**
 * Tracks InApp Dismissed Events
 */
internal fun trackDismissed(
    context: Context,
    sdkInstance: SdkInstance,
    data: CampaignMeta,
    widgetId: Any? = null,
) {
    EventProperties().apply {
        with(data) {
            this@apply.addAttributesToProperties(this.campaignId, this.campaignName, this.campaignContext)
        }
        if (widgetId is Int && widgetId > 0 ||
            widgetId is String && !widgetId.isBlank()
        ) {
            addAttribute("widget_id", widgetId)
        }
    }.run {
        AnalyticsHelper.trackEventForApp(
            context,
            "MOE_IN_APP_DISMISSED",
            this,
            sdkInstance.instanceMeta.instanceId,
        )
    }
}

/**
 * Tracks InApp Shown Events
 */
internal fun trackShown(
    context: Context,
    sdkInstance: SdkInstance,
    data: CampaignMeta,
) {
    EventProperties().apply {
        with(data) {
            this@apply.addAttributesToProperties(this.campaignId, this.campaignName, this.campaignContext)
        }
        setNonInteractive()
    }.run {
        AnalyticsHelper.trackEventForApp(
            context,
            "MOE_IN_APP_SHOWN",
            this,
            sdkInstance.instanceMeta.instanceId,
        )
    }
}

/**
 * The campaign's id, name and context, as every in-app event carries them.
 */
internal fun EventProperties.addAttributesToProperties(campaignId: String, campaignName: String, campaignContext: CampaignContext?) {
    addAttribute("campaign_id", campaignId)
    addAttribute("campaign_name", campaignName)
    // With a null context the event simply has no cid attribute.
    campaignContext?.let { addAttribute("cid", it.formattedCampaignId) }
}

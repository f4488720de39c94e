/*
 * Builds a nudge's view: a frame that takes its id from ImageNudgeUtils for this payload holds a
 * web view of the payload's HTML, full width and as tall as its content. The frame's gravity then
 * follows the nudge's position.
 */
package inapp.html

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import inapp.ImageNudgeUtils
import inapp.cache.InAppViewBuilder
import model.SdkInstance
import model.ViewCreationMeta
import payload.NudgeCampaignPayload

/**
 * An HTML nudge: the payload's HTML in a web view at the nudge's position.
 */
internal class HtmlNudgeView(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val payload: NudgeCampaignPayload,
    private val viewCreationMeta: ViewCreationMeta,
) {
    fun createInApp(): View {
        sdkInstance.logger.log { "InApp_10.2.0_HtmlNudgeView createInApp() : ${payload.campaignId} at ${payload.position}" }
        val container = FrameLayout(context).apply { id = ImageNudgeUtils.getDisplayContainer(payload) }
        container.addView(
            InAppViewBuilder(context, sdkInstance).createWebViewWrapper(payload.htmlContent),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // The frame is as wide as the device and wraps its height; the web view inside is made on
        // the main thread even when this runs on another thread.
        container.layoutParams = FrameLayout.LayoutParams(viewCreationMeta.deviceDimensions.width, ViewGroup.LayoutParams.WRAP_CONTENT)
            .also { InAppViewUtils.applyPositionGravity(sdkInstance, it, payload.position) }
        return container
    }
}

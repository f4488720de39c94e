/*
 * Base for HTML in-app views: a subclass supplies createView, and createInApp calls it and keeps
 * the result in inAppView, which stays null until then. The status bar height and the dimensions
 * are read from the view creation meta on each access.
 */
package inapp.html

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import core.Dimensions
import model.SdkInstance
import model.ViewCreationMeta
import payload.HtmlCampaignPayload

/**
 * Builds an HTML in-app's view with [createView] and keeps it as [inAppView].
 */
internal abstract class InAppViewEngine(
    val context: Context,
    val sdkInstance: SdkInstance,
    val payload: HtmlCampaignPayload,
    val viewCreationMeta: ViewCreationMeta,
) {
    val statusBarHeight: Int get() = viewCreationMeta.statusBarHeight

    val viewDimensions: Dimensions get() = viewCreationMeta.deviceDimensions

    var inAppView: View? = null

    abstract fun createView(): View

    fun createInApp(): View = createView().also { inAppView = it }

    /**
     * Keeps the view clear of the navigation bar.
     */
    fun addNavigationBarMargin(sdkInstance: SdkInstance, view: View) {
        // The view must already have MarginLayoutParams or the cast throws; its bottom margin
        // becomes the navigation bar's height from the view creation meta.
        sdkInstance.logger.log { "InApp_10.2.0_InAppViewEngine addNavigationBarMargin() : ${viewCreationMeta.navigationBarHeight}" }
        (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = viewCreationMeta.navigationBarHeight
    }

    /**
     * The view is added to fill the container in both directions.
     */
    fun addToContainer(container: RelativeLayout, view: View) {
        container.addView(
            view,
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }
}

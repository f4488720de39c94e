package model

import android.content.Context
import components.Component
import core.Dimensions
import enums.ViewType
import inapp.model.actions.Action
import payload.NativeCampaignPayload

/**
 * Insets in pixels; the constructor takes left, right, top, bottom.
 */
data class Spacing(val left: Int, val right: Int, val top: Int, val bottom: Int)

/**
 * The screen an in-app is built for: its size, its bars' heights, and the height that is not the
 * in-app's.
 */
data class ViewCreationMeta(
    val deviceDimensions: Dimensions,
    val statusBarHeight: Int,
    val navigationBarHeight: Int,
    val verticalOffset: Int = 0,
) {
    val dimensions: Dimensions get() = deviceDimensions
}

/**
 * One widget of a native in-app: its id (tracked on a click), kind, content and style, and actions.
 */
data class Widget(val id: Int, val viewType: ViewType, val component: Component, val actions: List<Action>)

/**
 * What each widget of a native in-app is built with.
 */
class WidgetBuilderMeta(
    val context: Context,
    val sdkInstance: SdkInstance,
    val viewCreationMeta: ViewCreationMeta,
    val payload: NativeCampaignPayload,
    val densityScale: Float,
)

/**
 * A campaign's pending auto-dismiss.
 */
data class AutoDismissEntry(val campaignId: String, val runnable: Runnable)

/**
 * Why an in-app left the screen.
 */
enum class DismissReason { DISMISS }

/*
 * Sizes and positions the primary container of a nudge inside its frame parent.
 * setPrimaryContainerDimensions chooses width and height from the display size and turns the
 * campaign margin into pixel spacing with transformMarginForPosition. It then applies gravity for
 * the payload position and writes the resulting layout params onto the container. Status bar and
 * navigation bar heights enter the margins only when their feature flags are enabled. Positions
 * other than TOP and the three bottom ones raise InAppException, so no layout params are set for
 * them.
 */
package inapp.nudge

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.layout.LayoutUtils
import display.DisplaySize
import core.Dimensions
import inapp.exceptions.InAppException
import inapp.html.FeatureFlags
import inapp.html.InAppViewUtils
import position.InAppPosition
import style.ContainerStyle
import campaign.Margin
import model.Spacing
import model.WidgetBuilderMeta

/**
 * Base class for Nudge Builders
 */
open class NudgeBuilder(
    private val widgetBuilderMeta: WidgetBuilderMeta
) {
    private val logTag = "InApp_10.2.0_NudgeBuilder"

    /**
     * Gives subclasses the shared metadata: the SDK instance, the payload and the view creation
     * values.
     */
    fun getWidgetBuilderMeta() = widgetBuilderMeta

    /**
     * For FULLSCREEN the caller's campaignDimensions object is overwritten with the content size,
     * so later reads of it see the fullscreen width and height. Other display sizes keep the given
     * width and wrap the height.
     */
    @Throws(InAppException::class)
    fun setPrimaryContainerDimensions(
        containerLayout: RelativeLayout,
        containerStyle: ContainerStyle,
        campaignDimensions: Dimensions
    ) {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag setPrimaryContainerDimensions() : will set primary container dimensions for nudges." }

        val params: FrameLayout.LayoutParams

        if (containerStyle.displaySize == DisplaySize.FULLSCREEN) {
            val fullScreenDimensions =
                LayoutUtils.contentDimension(widgetBuilderMeta.viewCreationMeta, containerStyle)

            widgetBuilderMeta.sdkInstance.logger
                .log { "$logTag setPrimaryContainerDimensions() : fullScreen dimension: $fullScreenDimensions" }

            campaignDimensions.width = fullScreenDimensions.width
            campaignDimensions.height = fullScreenDimensions.height

            // The height fills the parent, while the width is the content width computed above.
            params = FrameLayout.LayoutParams(campaignDimensions.width, FrameLayout.LayoutParams.MATCH_PARENT)
        } else {
            params = FrameLayout.LayoutParams(campaignDimensions.width, FrameLayout.LayoutParams.WRAP_CONTENT)
        }

        val spacing = transformMarginForPosition(
            containerStyle.margin,
            widgetBuilderMeta.payload.position
        )
        // This must come before the when block, because FULLSCREEN ORs TOP into the gravity set
        // here instead of replacing it.
        InAppViewUtils.applyPositionGravity(widgetBuilderMeta.sdkInstance, params, widgetBuilderMeta.payload.position)
        val statusBarOffset =
            if (FeatureFlags.isStatusBarInsetEnabled()) widgetBuilderMeta.viewCreationMeta.statusBarHeight else 0

        // For example, with the status bar flag on, a status bar of 24 px and a spacing.top of 16,
        // FULLSCREEN and MINIMISED get a top margin of 40, and any other display size gets 16.
        when (containerStyle.displaySize) {
            DisplaySize.FULLSCREEN -> {
                params.gravity = params.gravity or Gravity.TOP
                params.setMargins(
                    spacing.left,
                    spacing.top + statusBarOffset,
                    spacing.right,
                    spacing.bottom
                )
            }
            DisplaySize.MINIMISED -> {
                params.setMargins(
                    spacing.left,
                    spacing.top + statusBarOffset,
                    spacing.right,
                    spacing.bottom
                )
            }
            else -> {
                params.setMargins(spacing.left, spacing.top, spacing.right, spacing.bottom)
            }
        }

        containerLayout.layoutParams = params

        widgetBuilderMeta.sdkInstance.logger.log { "$logTag setPrimaryContainerDimensions() : " }
    }

    /**
     * Top position can take the statusBar height into account.
     * Bottom positions can take the navigationBar height into account.
     * This function takes a margin and transforms it for the
     * actual position based on position type.
     */
    @Throws(InAppException::class)
    fun transformMarginForPosition(margin: Margin, position: InAppPosition): Spacing {
        // The margin is converted against the device dimensions before any bar offset is added.
        val inset = LayoutUtils.marginInsets(widgetBuilderMeta.viewCreationMeta.deviceDimensions, margin)
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag transformMarginForInAppPosition() : Position: $position" }
        widgetBuilderMeta.sdkInstance.logger
            .log { "$logTag transformMarginForInAppPosition() : widgetBuilderMeta.viewCreationMeta: ${widgetBuilderMeta.viewCreationMeta}" }
        val statusBarOffset =
            if (FeatureFlags.isStatusBarInsetEnabled()) widgetBuilderMeta.viewCreationMeta.statusBarHeight else 0
        // For example, an inset.bottom of 12 and a navigation bar of 48 give the bottom positions
        // a bottom spacing of 60 when the flag is on, and 12 when it is off.
        val navigationBarOffset =
            if (FeatureFlags.isNavigationBarInsetEnabled()) widgetBuilderMeta.viewCreationMeta.navigationBarHeight else 0
        // TOP adds the status bar offset to the top inset, and the bottom positions add the
        // navigation bar offset to the bottom inset. The remaining inset values pass through
        // unchanged, and any other position throws before spacing is returned.
        return when (position) {
            InAppPosition.TOP -> Spacing(
                inset.left,
                inset.right,
                inset.top + statusBarOffset,
                inset.bottom
            )
            InAppPosition.BOTTOM,
            InAppPosition.BOTTOM_LEFT,
            InAppPosition.BOTTOM_RIGHT -> Spacing(
                inset.left,
                inset.right,
                inset.top,
                inset.bottom + navigationBarOffset
            )
            else -> throw InAppException("Unsupported InApp position: $position")
        }
    }
}

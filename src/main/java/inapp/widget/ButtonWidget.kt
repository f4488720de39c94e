/*
 * Builds an Android Button from a widget's component and ButtonStyle, applying text, font, size,
 * padding, margins, background and alignment in one pass through createButtonView. Sizing starts
 * from LayoutUtils.styleDimension on the device dimensions. A configured minimum height can then
 * raise it, and non-intrusive templates narrow it. A full-width container style replaces the width
 * with MATCH_PARENT. The caller owns focus handling: when the style has a focus setting, the
 * finished button is passed to updateStartFocusView.
 */
package inapp.widget

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import app.layout.ContainerStyleUtils
import app.layout.LayoutUtils
import core.Dimensions
import enums.Orientation
import inapp.ViewDimensionUtils
import inapp.html.InAppViewUtils
import model.Widget
import model.WidgetBuilderMeta
import styles.ButtonStyle
import utils.ThreadUtils

/**
 * Widget for handling button UI components in in-app campaigns.
 * Handles creation and styling of buttons with various configurations.
 */
class ButtonWidget(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val updateStartFocusView: (Button) -> Unit
) : BaseWidget(widgetBuilderMeta) {

    private val logTag = "InApp_10.2.0_ButtonWidget"

    /**
     * Creates a button view based on the specified widget, orientation, and dimensions.
     *
     * @param widget The widget configuration
     * @param parentOrientation The orientation of the parent container
     * @param toExclude Dimensions to exclude from the total space
     * @return Configured Button
     */
    fun createButtonView(
        widget: Widget,
        parentOrientation: Orientation,
        toExclude: Dimensions
    ): View {
        widgetBuilderMeta.sdkInstance.logger.log { " $logTag create() : Will create button widget: $widget" }
        val button = Button(widgetBuilderMeta.context)
        // Buttons are often shown in all caps by platform themes; applyText turns that off so the
        // content appears as written.
        applyText(button, widget.component)

        // The cast throws ClassCastException when the component's style is not a ButtonStyle, so
        // callers must only route button widgets here.
        val baseWidgetStyle = widget.component.style as ButtonStyle

        // Font and style configuration
        widgetBuilderMeta.sdkInstance.logger.log { " $logTag create() : Style: $baseWidgetStyle" }
        button.textSize = baseWidgetStyle.font.size
        button.setTextColor(InAppViewUtils.getTextColor(widgetBuilderMeta.sdkInstance, baseWidgetStyle))
        // Looks up a font resource in the host app by the style's font name; Android returns 0
        // when no such resource exists.
        val resourceId = widgetBuilderMeta.context.resources.getIdentifier(
            baseWidgetStyle.font.name,
            "font",
            widgetBuilderMeta.context.packageName
        )
        // Only a found resource id replaces the typeface; otherwise the button keeps its default
        // font.
        if (resourceId > 0) {
            button.typeface = ResourcesCompat.getFont(widgetBuilderMeta.context, resourceId)
        }

        // Returns a mutable Dimensions whose width and height are overwritten further down, so the
        // style-derived values are only the starting point.
        val widgetDimensions = LayoutUtils.styleDimension(
            widgetBuilderMeta.viewCreationMeta.deviceDimensions,
            widget.component.style
        )
        widgetBuilderMeta.sdkInstance.logger.log { " $logTag create() : Campaign Dimension: $widgetDimensions" }

        val paddingInsets = LayoutUtils.paddingInsets(
            baseWidgetStyle.padding,
            widgetBuilderMeta.viewCreationMeta.deviceDimensions
        )
        widgetBuilderMeta.sdkInstance.logger.log { " $logTag create() : Padding: $paddingInsets" }
        button.setPadding(
            paddingInsets.left,
            paddingInsets.top,
            paddingInsets.right,
            paddingInsets.bottom
        )

        // Padding and text are already set at this point, so this measurement is taken on the
        // padded, texted button.
        val minDimensions = ViewDimensionUtils.calculateDimensions(button)
        widgetBuilderMeta.sdkInstance.logger.log { " $logTag create() : Calculated Dimensions: $minDimensions" }
        // Minimum height of the widget in pixels
        val minHeight = ThreadUtils.transformToPx(
            widgetBuilderMeta.context,
            baseWidgetStyle.minHeight
        )

        widgetBuilderMeta.sdkInstance.logger.log { " $logTag create() : Minimum height for widget: $minHeight" }
        // Only a minimum that exceeds the measured height takes effect: with a measured 90 and
        // minHeight converting to 120, the height becomes 120; with minHeight converting to 60,
        // the style-derived height is kept, not the measured one.
        if (minHeight > minDimensions.height) {
            widgetDimensions.height = minHeight
        }

        // Adjust width for non-intrusive widgets
        if (widgetBuilderMeta.payload.templateType == "NON_INTRUSIVE") {
            // Only non-intrusive templates narrow the button, e.g. a style width of 600 minus an
            // excluded 48 gives 552.
            widgetDimensions.width = widgetDimensions.width - toExclude.width
        }

        widgetBuilderMeta.sdkInstance.logger.log { " $logTag create() : Final Dimensions: $widgetDimensions" }
        // Layout configuration
        val isContainerFullWidth =
            ContainerStyleUtils.getContainerStyle(widgetBuilderMeta.payload).fullWidth != null
        // A non-null fullWidth on the container style makes the width MATCH_PARENT, which discards
        // the computed width including the non-intrusive reduction; the height is used in both
        // branches.
        val layoutParams = if (isContainerFullWidth) {
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, widgetDimensions.height)
        } else {
            LinearLayout.LayoutParams(widgetDimensions.width, widgetDimensions.height)
        }

        InAppViewUtils.setParentOrientation(layoutParams, parentOrientation, baseWidgetStyle)

        val marginInsets =
            LayoutUtils.marginInsets(widgetBuilderMeta.viewCreationMeta.deviceDimensions, baseWidgetStyle.margin)
        layoutParams.setMargins(
            marginInsets.left,
            marginInsets.top,
            marginInsets.right,
            marginInsets.bottom
        )
        button.layoutParams = layoutParams

        // Visual style configuration
        InAppViewUtils.setBackground(
            button,
            InAppViewUtils.createButtonBackground(
                widgetBuilderMeta.sdkInstance,
                widgetBuilderMeta.densityScale,
                baseWidgetStyle
            )
        )

        // Alignment configuration
        val gravity =
            InAppViewUtils.toGravityOrNull(baseWidgetStyle.textAlignment)
        // With no alignment the text is plain CENTER; otherwise the mapped gravity is OR-ed into
        // CENTER.
        button.gravity = if (gravity != null) Gravity.CENTER or gravity else Gravity.CENTER

        // Update the start focus view if focus is configured
        if (baseWidgetStyle.focus != null) {
            // Runs last, so the callback receives a fully configured button with layout params and
            // background already set.
            updateStartFocusView(button)
        }

        return button
    }
}

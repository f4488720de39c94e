/*
 * Builds a TextView from a widget's TextStyle, in the same order of steps as the button widget but
 * with different sizing and defaults. The width always has the excluded width subtracted, whatever
 * the template type. The height is always WRAP_CONTENT, so the text decides it. The background
 * combines an optional fill colour and border. Alignment falls back to centring except for plain
 * non-intrusive text. Visibility, a line limit with ellipsis and the focus callback to
 * updateStartFocusView are applied last.
 */
package inapp.widget

import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.layout.LayoutUtils
import core.Dimensions
import enums.Orientation
import enums.ViewType
import inapp.html.InAppViewUtils
import model.Widget
import model.WidgetBuilderMeta
import styles.TextStyle

/**
 * Widget for handling text UI components in in-app campaigns.
 * Handles creation and styling of text displays with various configurations.
 */
class TextWidget(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val updateStartFocusView: (TextView) -> Unit
) : BaseWidget(widgetBuilderMeta) {

    private val logTag = "InApp_10.2.0_TextWidget"

    /**
     * Creates a text view based on the specified widget, orientation, and dimensions.
     *
     * @param widget The widget configuration
     * @param parentOrientation The orientation of the parent container
     * @param toExclude Dimensions to exclude from the total space
     * @return Configured TextView
     */
    fun createTextView(
        widget: Widget,
        parentOrientation: Orientation,
        toExclude: Dimensions
    ): TextView {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : Will create text widget: $widget" }
        val textView = TextView(widgetBuilderMeta.context)
        // applyText sets the content and turns off all caps before styling starts.
        applyText(textView, widget.component)

        // Throws ClassCastException if the component's style is not a TextStyle.
        val baseWidgetStyle = widget.component.style as TextStyle
        // Font and style configuration
        textView.textSize = baseWidgetStyle.font.size
        textView.setTextColor(InAppViewUtils.getTextColor(widgetBuilderMeta.sdkInstance, baseWidgetStyle))
        // Returns 0 when the app has no font resource with this name, in which case the default
        // typeface stays.
        val resourceId = widgetBuilderMeta.context.resources.getIdentifier(
            baseWidgetStyle.font.name,
            "font",
            widgetBuilderMeta.context.packageName
        )

        if (resourceId > 0) {
            textView.typeface = ResourcesCompat.getFont(widgetBuilderMeta.context, resourceId)
        }

        val widgetDimensions = LayoutUtils.styleDimension(
            widgetBuilderMeta.viewCreationMeta.deviceDimensions,
            widget.component.style
        )
        // Unlike ButtonWidget this subtraction is unconditional: 720 minus an excluded 96 gives
        // 624 for every template type.
        widgetDimensions.width = widgetDimensions.width - toExclude.width
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createTextView() : Campaign Dimension: $widgetDimensions" }
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createTextView() : toExclude: $toExclude" }
        // The style-derived height is discarded so the view grows with its text and padding.
        widgetDimensions.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Apply padding
        val paddingInsets = LayoutUtils.paddingInsets(
            baseWidgetStyle.padding,
            widgetBuilderMeta.viewCreationMeta.deviceDimensions
        )
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createTextView() : Padding: $paddingInsets" }
        textView.setPadding(
            paddingInsets.left,
            paddingInsets.top,
            paddingInsets.right,
            paddingInsets.bottom
        )

        widgetBuilderMeta.sdkInstance.logger.log { "$logTag createTextView() : Final Dimensions: $widgetDimensions" }
        // Layout configuration
        val layoutParams = LinearLayout.LayoutParams(widgetDimensions.width, widgetDimensions.height)
        InAppViewUtils.setParentOrientation(layoutParams, parentOrientation, baseWidgetStyle)

        val marginInsets =
            LayoutUtils.marginInsets(widgetBuilderMeta.viewCreationMeta.deviceDimensions, baseWidgetStyle.margin)
        layoutParams.setMargins(
            marginInsets.left,
            marginInsets.top,
            marginInsets.right,
            marginInsets.bottom
        )
        textView.layoutParams = layoutParams

        // Background and border
        val drawable = GradientDrawable()
        // Copied to a local so the null check below can smart-cast background; color is still read
        // through requireNotNull.
        val background = baseWidgetStyle.background
        // A fill is set only when both the background and its color are present; otherwise the
        // drawable stays unfilled.
        if (background != null && background.color != null) {
            drawable.setColor(InAppViewUtils.toColorInt(requireNotNull(background.color)))
        }

        if (baseWidgetStyle.border != null) {
            InAppViewUtils.handleBorder(
                requireNotNull(baseWidgetStyle.border),
                drawable,
                widgetBuilderMeta.densityScale
            )
        }
        // The view's background is always replaced, even when neither fill nor border applies.
        InAppViewUtils.setBackground(textView, drawable)

        // Alignment
        val gravity =
            InAppViewUtils.toGravityOrNull(baseWidgetStyle.textAlignment)

        // An explicit alignment wins. Without one, intrusive templates and FEEDBACK_TEXT widgets
        // are centred. Non-intrusive text of any other type keeps the TextView's default gravity.
        if (gravity != null) {
            textView.gravity = Gravity.CENTER or gravity
        } else if (widgetBuilderMeta.payload.templateType != "NON_INTRUSIVE" || widget.viewType == ViewType.FEEDBACK_TEXT) {
            // Intrusive campaigns and feedback text are center aligned by default
            textView.gravity = Gravity.CENTER
        }
        // Visibility
        textView.visibility = baseWidgetStyle.visibility.viewVisibility

        // Text limit configuration
        if (baseWidgetStyle.maxLines != -1) {
            // A maxLines of -1 means no limit and skips this; any other value, e.g. 2, caps the
            // text and ends the last visible line with an ellipsis.
            textView.maxLines = baseWidgetStyle.maxLines
            textView.ellipsize = TextUtils.TruncateAt.END
        }

        // Update the start focus view if focus is configured
        if (baseWidgetStyle.focus != null) {
            // Called only when focus is configured, after all styling, so the callback gets the
            // finished view.
            updateStartFocusView(textView)
        }

        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : widget: $widget creation completed" }
        return textView
    }
}

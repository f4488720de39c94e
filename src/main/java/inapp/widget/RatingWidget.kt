/*
 * Builds an interactive rating bar for an in-app widget, choosing between two bar types by
 * viewType. RATING gives a star bar with optional half steps and a single colour. Any other
 * viewType gives a custom-icon bar with whole steps, whose icons come from a
 * CustomRatingComponent. Both paths then share the same sizing, non-intrusive width reduction,
 * margins and border background. Only the custom bar gets a change listener. On each change that
 * listener adds the chosen icon's value to the widget's action and passes the action, the
 * inAppView and the payload to InAppDismissHandler for the current activity.
 */
package inapp.widget

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import app.layout.LayoutUtils
import com.moengage.inapp.internal.widgets.ratingbar.BaseRatingBar
import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar
import com.moengage.inapp.internal.widgets.ratingbar.MoERatingBar
import components.CustomRatingComponent
import core.Dimensions
import enums.Orientation
import enums.RatingIconType
import enums.ViewType
import inapp.ActivityStateHolder
import inapp.InAppDismissHandler
import inapp.html.InAppViewUtils
import model.Widget
import model.WidgetBuilderMeta
import styles.CustomRatingStyle
import styles.RatingStyle
import styles.WidgetStyle

/**
 * Widget for handling rating UI components in in-app campaigns.
 * Supports both standard rating display and custom rating with icons.
 */
class RatingWidget(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val viewType: ViewType,
    private val inAppView: View
) : BaseWidget(widgetBuilderMeta) {

    private val logTag = "InApp_10.2.0_RatingWidget"

    /**
     * Creates a rating view based on the specified widget and orientation.
     *
     * @param widget The widget configuration
     * @param parentOrientation The orientation of the parent container
     * @param toExclude Dimensions to exclude from the total space
     * @return View containing the configured rating bar
     */
    fun createView(
        widget: Widget,
        parentOrientation: Orientation,
        toExclude: Dimensions
    ): View {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : Will create rating widget: $widget, viewType: $viewType" }

        // These three are declared without values and each branch below assigns all of them
        // exactly once, so the shared code after the if can use them.
        val ratingBar: BaseRatingBar
        val baseWidgetStyle: WidgetStyle
        val widgetDimensions: Dimensions

        // Every viewType other than RATING takes the custom branch, which casts both style and
        // component; a widget of another kind would throw ClassCastException there.
        if (viewType == ViewType.RATING) {
            ratingBar = MoERatingBar(widgetBuilderMeta.context)
            baseWidgetStyle = widget.component.style as RatingStyle

            ratingBar.numStars = baseWidgetStyle.numberOfStars
            // Half steps let a 5-star bar accept 0.5, 1.0, 1.5 up to 5.0; otherwise only whole
            // stars.
            if (baseWidgetStyle.isHalfStepAllowed) {
                ratingBar.stepSize = .5f
            } else {
                ratingBar.stepSize = 1f
            }

            ratingBar.setColor(
                InAppViewUtils.toColorInt(baseWidgetStyle.color)
            )

            // Width comes from the style dimension on the device size, but height is the raw style
            // height times densityScale, truncated: height 40 at density 2.75 gives 110 pixels.
            widgetDimensions = Dimensions(
                LayoutUtils.styleDimension(
                    widgetBuilderMeta.viewCreationMeta.deviceDimensions,
                    baseWidgetStyle
                ).width,
                (baseWidgetStyle.height * widgetBuilderMeta.densityScale).toInt()
            )
        } else {
            ratingBar = MoECustomRatingBar(widgetBuilderMeta.context, RatingIconType.STAR)
            baseWidgetStyle = widget.component.style as CustomRatingStyle

            ratingBar.numStars = baseWidgetStyle.numberOfStars
            // Whole steps keep the rating an integer, which matches the integer key used to find
            // the icon in setRatingChangeListener.
            ratingBar.stepSize = 1f

            ratingBar.setRatingIcons(
                (widget.component as CustomRatingComponent).ratingIcons
            )

            widgetDimensions = Dimensions(
                LayoutUtils.styleDimension(
                    widgetBuilderMeta.viewCreationMeta.deviceDimensions,
                    baseWidgetStyle
                ).width,
                (baseWidgetStyle.height * widgetBuilderMeta.densityScale).toInt()
            )

            // Only the custom bar gets a listener here, so rating changes on the RATING bar
            // trigger no action from this class.
            setRatingChangeListener(ratingBar, widget)
        }

        // Both bar types accept user input.
        ratingBar.setIsIndicator(false)

        // Applied after both branches, e.g. a width of 500 with 40 excluded becomes 460, but only
        // for non-intrusive templates.
        if (widgetBuilderMeta.payload.templateType == "NON_INTRUSIVE") {
            widgetDimensions.width = widgetDimensions.width - toExclude.width
        }

        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : Campaign dimensions: $widgetDimensions" }

        // Unlike ButtonWidget there is no full-width check, so the computed width is always used.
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
        ratingBar.layoutParams = layoutParams

        // The background is always replaced, with an empty GradientDrawable when the style has no
        // border.
        val drawable = GradientDrawable()
        if (baseWidgetStyle.border != null) {
            InAppViewUtils.handleBorder(
                requireNotNull(baseWidgetStyle.border),
                drawable,
                widgetBuilderMeta.densityScale
            )
        }
        InAppViewUtils.setBackground(ratingBar, drawable)

        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : widget: $widget creation completed" }
        // Returned as a View; the caller adds it to its parent layout.
        return ratingBar
    }

    /**
     * Sets up a listener for rating changes that handles the appropriate action
     * based on the selected rating.
     *
     * @param ratingBar The custom rating bar to attach the listener to
     * @param widget The widget configuration containing action information
     */
    fun setRatingChangeListener(ratingBar: MoECustomRatingBar, widget: Widget) {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag setOnCustomRatingBarChangeListener() : " }
        // Only the rating value from the callback is used; the other two arguments are ignored.
        ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            try {
                widgetBuilderMeta.sdkInstance.logger.log { "$logTag setOnCustomRatingBarChangeListener() : onRatingChanged() : rating: $rating" }
                // A widget without a usable action makes rating changes do nothing beyond logging.
                val action = InAppViewUtils.toJsonActionOrNull(widget.actions)

                if (action == null) {
                    widgetBuilderMeta.sdkInstance.logger.log { "$logTag setOnCustomRatingBarChangeListener() onRatingChanged() : rating change action is null." }
                    return@setOnRatingBarChangeListener
                }
                val ratingIcons = (widget.component as CustomRatingComponent).ratingIcons
                // The float rating is truncated to an integer key, e.g. 4.0 becomes 4; if no icon
                // is found for that key, the change is logged and ignored.
                val ratingIcon = ratingIcons[rating.toInt()]
                if (ratingIcon == null) {
                    widgetBuilderMeta.sdkInstance.logger.log(1) { "$logTag setOnCustomRatingBarChangeListener() : Couldn't find rating icon for rating $rating" }
                    return@setOnRatingBarChangeListener
                }
                // The icon's value is written into the action's attributes before the action is
                // handled, so the handler sees the rating the user picked.
                InAppViewUtils.addRatingAttribute(action.attributes, ratingIcon.value)
                // Accessibility text follows the selected icon and becomes null when that icon has
                // none.
                ratingBar.contentDescription = ratingIcon.accessibility?.text
                val activity = ActivityStateHolder.getActivity()

                // With no current activity the action cannot be handled and the change is dropped.
                if (activity == null) {
                    widgetBuilderMeta.sdkInstance.logger.log { "$logTag addAction() : Activity is null, Returning" }
                    return@setOnRatingBarChangeListener
                }
                // A new handler is built for every rating change, using the activity current at
                // that moment.
                InAppDismissHandler(activity, widgetBuilderMeta.sdkInstance).handleAction(
                    inAppView,
                    action,
                    widgetBuilderMeta.payload
                )
            } catch (t: Throwable) {
                // Any Throwable in the listener, including a failed cast, is logged at level 1 and
                // swallowed so it never escapes the rating callback.
                widgetBuilderMeta.sdkInstance.logger.log(1, t) { " $logTag setOnCustomRatingBarChangeListener() : " }
            }
        }
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag setOnCustomRatingBarChangeListener() : completed" }
    }
}

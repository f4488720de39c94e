/*
 * Turns a native campaign payload into an Android view tree. The parsing helpers below read the
 * payload's primary_container JSON into a container style and a list of widgets. createNativeInApp
 * then builds one view per widget with the matching widget builder and stacks the views in a
 * vertical LinearLayout. That stack is wrapped in a RelativeLayout, which carries the background,
 * border and size. A close button is kept out of the stack and pinned to the container's top-end
 * corner. Widgets with actions get a click listener that tracks the click and passes every action,
 * together with the built container, to the dismiss handler.
 */
package inapp.html

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.layout.ContainerStyleUtils
import app.layout.LayoutUtils
import campaign.CampaignStyle
import campaign.Margin
import campaign.Padding
import components.Accessibility
import components.Component
import components.CustomRatingComponent
import components.RatingIcon
import core.Dimensions
import display.DisplaySize
import enums.Orientation
import enums.ViewType
import exceptions.ViewBuildException
import inapp.ActivityStateHolder
import inapp.ImageNudgeUtils
import inapp.InAppDismissHandler
import inapp.model.actions.Action
import inapp.nudge.NudgeBuilder
import inapp.widget.ButtonWidget
import inapp.widget.CloseButtonWidget
import inapp.widget.ImageWidget
import inapp.widget.RatingWidget
import inapp.widget.TextWidget
import inapp.widget.VideoWidget
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import model.SdkInstance
import model.ViewCreationMeta
import model.Widget
import model.WidgetBuilderMeta
import payload.CampaignPayload
import payload.NativeCampaignPayload
import style.Animation
import style.ContainerStyle
import style.ImageStyle
import styles.Background
import styles.Border
import styles.ButtonStyle
import styles.CustomRatingStyle
import styles.Font
import styles.RatingStyle
import styles.TextAlignment
import styles.TextStyle
import styles.Visibility

/**
 * Builds a native in-app from its payload's "primary_container": the container's "style" and its
 * "widgets" (text, button, image, rating, close button, video), each with its content, style and
 * actions. Sizes, margins and padding are percentages of the screen; a height of -2 wraps.
 */
internal class NativeInAppView(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val payload: NativeCampaignPayload,
    private val viewCreationMeta: ViewCreationMeta,
) {
    private val tag = "InApp_10.2.0_NativeInAppView"
    /**
     * Screen density, handed to every widget builder and to the border drawing so that stroke
     * widths and radii scale with the device.
     */
    private val densityScale = context.resources.displayMetrics.density
    /**
     * One shared meta for every widget builder created below, so they all read the same context,
     * instance, payload, device dimensions and density.
     */
    private val widgetBuilderMeta = WidgetBuilderMeta(context, sdkInstance, viewCreationMeta, payload, densityScale)

    fun createNativeInApp(): View {
        sdkInstance.logger.log { "$tag createNativeInApp() : ${payload.campaignId}" }
        // The padding, background, border and campaign size further down all come from this one
        // style object.
        val containerStyle = ContainerStyleUtils.getContainerStyle(payload)
        // The container's id comes from ImageNudgeUtils for this payload; the image, rating and
        // video builders also receive this container.
        val primaryContainer = RelativeLayout(context).apply { id = ImageNudgeUtils.getDisplayContainer(payload) }
        val widgetsLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val padding = LayoutUtils.paddingInsets(containerStyle.padding, viewCreationMeta.deviceDimensions)
        widgetsLayout.setPadding(padding.left, padding.top, padding.right, padding.bottom)
        // Padding is in pixels, derived from the style's percentages of the device dimensions.
        // toExclude is the total horizontal and vertical padding, passed to each builder so that
        // widgets can leave room for it; e.g. 16px left and 16px right give a width of 32.
        val toExclude = Dimensions(padding.left + padding.right, padding.top + padding.bottom)
        // Set when a close-button widget is built and holds the most recent one; the loop uses it
        // to keep that view out of the vertical stack.
        var closeButton: View? = null
        // Widgets are built in payload order, which is also their top-to-bottom order in the
        // stack.
        for (widget in widgets(payload)) {
            val view = when (widget.viewType) {
                // Every builder gets VERTICAL as its parent orientation because each widget goes
                // into the vertical LinearLayout.
                ViewType.TEXT, ViewType.FEEDBACK_TEXT -> TextWidget(widgetBuilderMeta) {}.createTextView(widget, Orientation.VERTICAL, toExclude)
                ViewType.BUTTON -> ButtonWidget(widgetBuilderMeta) {}.createButtonView(widget, Orientation.VERTICAL, toExclude)
                // The image builder may return FrameLayout params. These are converted to
                // LinearLayout params with the gravity copied explicitly, because the
                // MarginLayoutParams-based copy constructor keeps only size and margins.
                ViewType.IMAGE -> ImageWidget(widgetBuilderMeta, primaryContainer).createView(widget, Orientation.VERTICAL, toExclude)
                    .also { image -> (image.layoutParams as? FrameLayout.LayoutParams)?.let { image.layoutParams = LinearLayout.LayoutParams(it).apply { gravity = it.gravity } } }
                ViewType.RATING, ViewType.CUSTOM_RATING ->
                    RatingWidget(widgetBuilderMeta, widget.viewType, primaryContainer).createView(widget, Orientation.VERTICAL, toExclude)
                ViewType.VIDEO -> VideoWidget(widgetBuilderMeta, primaryContainer).createVideoView(widget, Orientation.VERTICAL, toExclude)
                ViewType.CLOSE_BUTTON -> CloseButtonWidget(widgetBuilderMeta).createCloseButton(widget, Orientation.VERTICAL, toExclude)
                    .also { closeButton = it }
            }
            // Custom rating widgets get no listener here even if they have actions. Any other
            // widget with actions does, including a close button, whose parsed actions default to
            // a single dismiss.
            if (widget.actions.isNotEmpty() && widget.viewType != ViewType.CUSTOM_RATING) {
                view.setOnClickListener { onWidgetClicked(primaryContainer, widget) }
            }
            // The identity check works because closeButton was just set to this same view; close
            // buttons go into the RelativeLayout below instead of the stack.
            if (view !== closeButton) widgetsLayout.addView(view)
        }
        // The stack spans the container's width and wraps its height. It is added before the close
        // button, so the button is drawn on top of the widgets.
        primaryContainer.addView(
            widgetsLayout,
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // The close button builder must have set RelativeLayout.LayoutParams, or this cast throws
        // ClassCastException; the two rules pin the button to the top-end corner, overlapping the
        // stack.
        closeButton?.let {
            (it.layoutParams as RelativeLayout.LayoutParams).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_END)
            }
            primaryContainer.addView(it)
        }
        // Fill colour and border share one GradientDrawable. A style with neither still gets a
        // drawable, with no fill or stroke.
        val background = GradientDrawable()
        containerStyle.background?.color?.let { background.setColor(InAppViewUtils.toColorInt(it)) }
        containerStyle.border?.let { InAppViewUtils.handleBorder(it, background, densityScale) }
        InAppViewUtils.setBackground(primaryContainer, background)

        // The campaign size is the style's size relative to the device dimensions.
        val campaignDimensions = LayoutUtils.styleDimension(viewCreationMeta.deviceDimensions, containerStyle)
        // NON_INTRUSIVE templates are sized by NudgeBuilder. Every other template gets FrameLayout
        // params, centred and with the style's margins, matching a FrameLayout parent.
        if (payload.templateType == "NON_INTRUSIVE") {
            NudgeBuilder(widgetBuilderMeta).setPrimaryContainerDimensions(primaryContainer, containerStyle, campaignDimensions)
        } else {
            val margin = LayoutUtils.marginInsets(viewCreationMeta.deviceDimensions, containerStyle.margin)
            primaryContainer.layoutParams = FrameLayout.LayoutParams(campaignDimensions.width, campaignDimensions.height, Gravity.CENTER)
                .apply { setMargins(margin.left, margin.top, margin.right, margin.bottom) }
        }
        return primaryContainer
    }

    /**
     * A click is tracked with the widget's id, then each of its actions runs.
     */
    private fun onWidgetClicked(inAppView: View, widget: Widget) {
        sdkInstance.logger.log { "$tag onWidgetClicked() : widget ${widget.id}" }
        // Close-button clicks are not tracked; any other widget's click is tracked under this
        // campaign's meta.
        if (widget.viewType != ViewType.CLOSE_BUTTON) inapp.trackClicked(context, sdkInstance, payload.campaignMeta(), widget.id)
        // A new handler is made on each click, bound to whichever activity ActivityStateHolder
        // holds at click time.
        val handler = InAppDismissHandler(ActivityStateHolder.getActivity(), sdkInstance)
        // Actions run in payload order, and each receives the whole in-app container rather than
        // the clicked view.
        widget.actions.forEach { handler.handleAction(inAppView, it, payload) }
    }
}

/**
 * The primary container's style, read from the payload.
 */
internal val NativeCampaignPayload.campaignStyle: CampaignStyle
    get() = CampaignStyle(containerStyle(content["primary_container"]?.jsonObject?.get("style")?.jsonObject ?: JsonObject(emptyMap())))

/**
 * Unlike campaignStyle, which falls back to an empty style, a payload without primary_container
 * makes this throw ViewBuildException.
 */
private fun NativeCampaignPayload.primaryContainer() =
    content["primary_container"]?.jsonObject ?: throw ViewBuildException("No primary container in ${campaignId}'s payload")

/**
 * A missing widgets array gives an empty list. Every element must be a JSON object, or jsonObject
 * throws.
 */
internal fun widgets(payload: NativeCampaignPayload): List<Widget> =
    payload.primaryContainer()["widgets"]?.jsonArray.orEmpty().map { widget(it.jsonObject) }

/**
 * The HTML an HTML in-app or nudge shows.
 */
internal val CampaignPayload.htmlContent: String?
    get() = content["html"]?.jsonPrimitive?.contentOrNull

/**
 * Built from the payload's id, name, in-app type, template type and context; used to label tracked
 * widget clicks.
 */
internal fun CampaignPayload.campaignMeta() =
    campaign.CampaignMeta(campaignId, campaignName, inAppType, templateType, campaignContext)

/**
 * An absent key or a JSON null gives null; an object or array under the key throws, because
 * jsonPrimitive rejects it.
 */
private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull

/**
 * Falls back to the default when the key is absent or its content doesn't parse as a number; a
 * numeric string such as "12" still parses.
 */
private fun JsonObject.double(key: String, default: Double) = this[key]?.jsonPrimitive?.doubleOrNull ?: default

private fun JsonObject.obj(key: String) = this[key]?.jsonObject

/**
 * Each side defaults to 0.0, both when the object is missing and when that side is missing. The
 * constructor order is left, right, top, bottom.
 */
private fun margin(json: JsonObject?) = Margin(
    json?.double("left", 0.0) ?: 0.0, json?.double("right", 0.0) ?: 0.0,
    json?.double("top", 0.0) ?: 0.0, json?.double("bottom", 0.0) ?: 0.0
)

/**
 * Reuses margin parsing, so padding reads the same keys with the same zero defaults.
 */
private fun padding(json: JsonObject?) = margin(json).let { Padding(it.left, it.right, it.top, it.bottom) }

/**
 * A missing border object gives null, so no border is drawn. Inside an object, width and radius
 * default to 0 and the colour may be null.
 */
private fun border(json: JsonObject?) = json?.let { Border(it.string("color"), it.double("width", 0.0), it.double("radius", 0.0)) }

private fun background(json: JsonObject?) = json?.let { Background(it.string("color")) }

/**
 * Defaults are an empty font name, size 14 and black text.
 */
private fun font(json: JsonObject?) =
    Font(json?.string("name") ?: "", json?.double("size", 14.0)?.toFloat() ?: 14f, json?.string("color") ?: "#000000")

/**
 * An absent key gives null. Any other value is upper-cased and looked up in TextAlignment, e.g.
 * "center" as "CENTER"; valueOf throws IllegalArgumentException on a miss.
 */
private fun alignment(json: JsonObject) = json.string("text_alignment")?.let { TextAlignment.valueOf(it.uppercase()) }

/**
 * Width defaults to 100 and height to -2. exit_animation is looked up by name among the platform's
 * android anim resources, and an unknown name gives id 0. display_size must name a DisplaySize
 * constant once upper-cased.
 */
private fun containerStyle(json: JsonObject) = ContainerStyle(
    json.double("width", 100.0), json.double("height", -2.0), margin(json.obj("margin")), padding(json.obj("padding")),
    background(json.obj("background")), border(json.obj("border")),
    json.string("exit_animation")?.let { Animation(android.content.res.Resources.getSystem().getIdentifier(it, "anim", "android")) },
    json.string("display_size")?.let { DisplaySize.valueOf(it.uppercase()) },
    json["full_width"]?.jsonPrimitive?.booleanOrNull,
)

private fun widget(json: JsonObject): Widget {
    // type is required: a missing type fails the !! with NullPointerException, and an unknown type
    // makes valueOf throw.
    val type = ViewType.valueOf(json.string("type")!!.uppercase())
    // An absent style acts as an empty object, so every value below takes its default.
    val style = json.obj("style") ?: JsonObject(emptyMap())
    val width = style.double("width", 100.0)
    val height = style.double("height", -2.0)
    val margin = margin(style.obj("margin"))
    val padding = padding(style.obj("padding"))
    val border = border(style.obj("border"))
    val accessibility = json.string("accessibility")?.let { Accessibility(it) }
    val focus = style["focus"]?.jsonPrimitive?.booleanOrNull
    // The style class follows the widget type. The when covers every ViewType, so a new constant
    // needs a branch here.
    val widgetStyle = when (type) {
        ViewType.BUTTON -> ButtonStyle(
            width, height, margin, padding, border, background(style.obj("background")), font(style.obj("font")),
            style.double("min_height", 0.0), alignment(style), focus
        )
        // Defaults are 5 stars, no half steps and colour #FFC107; a fractional star count is
        // truncated, e.g. 4.7 gives 4.
        ViewType.RATING -> RatingStyle(
            width, height, margin, padding, border, style.double("number_of_stars", 5.0).toInt(),
            style["half_step_allowed"]?.jsonPrimitive?.booleanOrNull ?: false, style.string("color") ?: "#FFC107"
        )
        ViewType.CUSTOM_RATING -> CustomRatingStyle(width, height, margin, padding, border, style.double("number_of_stars", 5.0).toInt())
        ViewType.IMAGE, ViewType.VIDEO, ViewType.CLOSE_BUTTON -> ImageStyle(width, height, margin, padding, border) {}
        // Visibility defaults to VISIBLE and max_lines to -1; an unknown visibility name makes
        // valueOf throw.
        ViewType.TEXT, ViewType.FEEDBACK_TEXT -> TextStyle(
            width, height, margin, padding, border, background(style.obj("background")), font(style.obj("font")), alignment(style),
            style.string("visibility")?.let { Visibility.valueOf(it.uppercase()) } ?: Visibility.VISIBLE,
            style.double("max_lines", -1.0).toInt(), focus
        )
    }
    val component = if (type == ViewType.CUSTOM_RATING) {
        // Keys are parsed as Ints, so a non-numeric key throws NumberFormatException. An icon
        // without an integer value uses its key, e.g. key "3" gives value 3.
        val icons = json.obj("rating_icons").orEmpty().entries.associate { (rating, icon) ->
            rating.toInt() to RatingIcon(
                icon.jsonObject["value"]?.jsonPrimitive?.intOrNull ?: rating.toInt(),
                icon.jsonObject.string("accessibility")?.let { Accessibility(it) }
            )
        }
        CustomRatingComponent(json.string("content"), widgetStyle, accessibility, icons)
    } else {
        Component(json.string("content"), widgetStyle, accessibility)
    }
    // Each action needs a type, or the !! throws. Attribute values keep only their string content,
    // so the number 5 is stored as "5".
    val actions = json["actions"]?.jsonArray.orEmpty().map { action ->
        val attributes = action.jsonObject.obj("attributes").orEmpty()
        Action(
            action.jsonObject.string("type")!!, action.jsonObject.string("value"),
            attributes.mapValuesTo(mutableMapOf<String, Any>()) { it.value.jsonPrimitive.content }
        )
    }
    // A close button dismisses the in-app unless its payload gives it other actions
    val closeActions = if (type == ViewType.CLOSE_BUTTON && actions.isEmpty()) listOf(Action("dismiss", null, mutableMapOf())) else actions
    // A missing or non-integer id becomes 0, so several widgets can share id 0 in tracked clicks.
    return Widget(json["id"]?.jsonPrimitive?.intOrNull ?: 0, type, component, closeActions)
}

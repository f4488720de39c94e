/*
 * Helpers the in-app views call while they are built and shown: colour parsing, density-scaled
 * borders and button backgrounds, gravity for alignments and positions, and the steps taken when
 * an in-app is dismissed, made intrusive or fails to show. It keeps no state of its own; its
 * changes go to the instance's cache, the current activity or the views passed in.
 */
package inapp.html

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.moengage.inapp.internal.activity.MoEInAppActivity
import core.Dimensions
import enums.Orientation
import inapp.ActivityStateHolder
import inapp.InAppModule
import inapp.model.actions.Action
import model.SdkInstance
import payload.CampaignPayload
import position.InAppPosition
import style.ImageStyle
import styles.Border
import styles.ButtonStyle
import styles.TextAlignment
import styles.TextStyle
import styles.WidgetStyle

/**
 * What the in-app views share: colours, borders, gravity, and the steps around showing one.
 */
internal object InAppViewUtils {

    /**
     * After a dismiss, the host activity that held the in-app closes.
     */
    fun handleDismiss(sdkInstance: SdkInstance, context: Context) {
        // Only the in-app host activity is finished; when another activity is current, or none is,
        // nothing happens.
        val activity = ActivityStateHolder.getActivity()
        if (activity is MoEInAppActivity) {
            sdkInstance.logger.log { "InApp_10.2.0_InAppViewUtils handleDismiss() : closing the host activity" }
            activity.finish()
        }
    }

    /**
     * An intrusive in-app takes the focus and the touches over the screen beneath it.
     */
    fun prepareIntrusiveView(activity: Activity, sdkInstance: SdkInstance, view: View, payload: CampaignPayload) {
        sdkInstance.logger.log { "InApp_10.2.0_InAppViewUtils prepareIntrusiveView() : ${payload.campaignId} on ${activity.javaClass.name}" }
        view.isClickable = true
        view.isFocusable = true
    }

    fun onInAppShowFailed(sdkInstance: SdkInstance, payload: CampaignPayload) {
        sdkInstance.logger.log(1) { "InApp_10.2.0_InAppViewUtils onInAppShowFailed() : ${payload.campaignId} not shown" }
        // The campaign is taken out of the cache's visible campaigns, so a failed show isn't left
        // recorded as showing.
        InAppModule.getCache(sdkInstance).removeVisibleCampaign(payload.campaignId)
    }

    fun getTextColor(sdkInstance: SdkInstance, style: WidgetStyle): Int {
        // Only button and text styles carry a font; any other style, or a font with no colour,
        // gives black, #000000.
        val font = when (style) {
            is ButtonStyle -> style.font
            is TextStyle -> style.font
            else -> null
        }
        sdkInstance.logger.log { "InApp_10.2.0_InAppViewUtils getTextColor() : ${font?.color}" }
        return toColorInt(font?.color ?: "#000000")
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it can't read, such as
     * "blue-ish"; nothing here catches it.
     */
    fun toColorInt(color: String): Int = android.graphics.Color.parseColor(color)

    /**
     * In a vertical container a widget is centred across it; in a horizontal one, along it.
     */
    fun setParentOrientation(layoutParams: LinearLayout.LayoutParams, orientation: Orientation, style: WidgetStyle) {
        layoutParams.gravity = if (orientation == Orientation.VERTICAL) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
    }

    /**
     * Same rule as setParentOrientation, applied to an image in a frame.
     */
    fun updateLayoutGravity(layoutParams: FrameLayout.LayoutParams, orientation: Orientation, style: ImageStyle) {
        layoutParams.gravity = if (orientation == Orientation.VERTICAL) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL
    }

    fun setBackground(view: View, drawable: Drawable) {
        view.background = drawable
    }

    fun createButtonBackground(sdkInstance: SdkInstance, densityScale: Float, style: ButtonStyle): Drawable {
        val drawable = GradientDrawable()
        // With no background colour the fill stays unset; corners and stroke come only from a
        // border.
        style.background?.color?.let { drawable.setColor(toColorInt(it)) }
        style.border?.let { handleBorder(it, drawable, densityScale) }
        return drawable
    }

    fun handleBorder(border: Border, drawable: GradientDrawable, densityScale: Float) {
        // Sizes are multiplied by the density scale: a radius of 4 at scale 2.5 becomes 10 pixels,
        // and a width of 1 becomes a stroke of 2, since the product is truncated. With no border
        // colour no stroke is drawn, but the radius still applies.
        drawable.cornerRadius = (border.radius * densityScale).toFloat()
        border.color?.let { drawable.setStroke((border.width * densityScale).toInt(), toColorInt(it)) }
    }

    /**
     * A null alignment gives null rather than a default gravity.
     */
    fun toGravityOrNull(textAlignment: TextAlignment?): Int? = when (textAlignment) {
        TextAlignment.LEFT -> Gravity.START
        TextAlignment.CENTER -> Gravity.CENTER_HORIZONTAL
        TextAlignment.RIGHT -> Gravity.END
        null -> null
    }

    /**
     * A zero or negative width or height gives null instead of a bitmap; otherwise a filtered,
     * scaled copy is made.
     */
    fun scaleBitmap(bitmap: Bitmap, dimensions: Dimensions): Bitmap? =
        if (dimensions.width <= 0 || dimensions.height <= 0) null
        else Bitmap.createScaledBitmap(bitmap, dimensions.width, dimensions.height, true)

    /**
     * The action that tracks what the user chose, if the widget has one.
     */
    fun toJsonActionOrNull(actions: List<Action>): Action? = actions.firstOrNull { it.actionType == "track" }

    /**
     * Any earlier rating in the map is overwritten.
     */
    fun addRatingAttribute(attributes: MutableMap<String, Any>, value: Int) {
        attributes["rating"] = value
    }

    fun applyPositionGravity(sdkInstance: SdkInstance, layoutParams: FrameLayout.LayoutParams, position: InAppPosition) {
        sdkInstance.logger.log { "InApp_10.2.0_InAppViewUtils applyPositionGravity() : $position" }
        // TOP and BOTTOM are centred horizontally, the two bottom corners keep to their sides, and
        // every other position, such as ANY, is centred both ways.
        layoutParams.gravity = when (position) {
            InAppPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            InAppPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
            InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
            else -> Gravity.CENTER
        }
    }
}

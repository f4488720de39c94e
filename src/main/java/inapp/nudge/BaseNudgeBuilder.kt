/*
 * Lets a nudge switch between a minimised size and full screen. The builder keeps the current
 * display size, starting from the container style's or MINIMISED. handleNudgeContainer adds a
 * button that flips the size on each tap, resizes the primary container and the image view, and
 * calls the start and end hooks around the change so subclasses can react. Subclasses supply the
 * image view through buildImageView.
 */
package inapp.nudge

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import app.layout.ContainerStyleUtils
import app.layout.LayoutUtils
import com.brinenix.R
import core.Dimensions
import display.DisplaySize
import enums.Orientation
import model.WidgetBuilderMeta

/**
 * A resizeable nudge: it starts at its container's display size, and its control switches it
 * between that and the full screen.
 */
internal abstract class BaseNudgeBuilder(widgetBuilderMeta: WidgetBuilderMeta) : NudgeBuilder(widgetBuilderMeta) {
    private val logTag = "InApp_10.2.0_BaseNudgeBuilder"
    private val containerStyle = ContainerStyleUtils.getContainerStyle(widgetBuilderMeta.payload)
    /**
     * Starts from the style's display size, or MINIMISED when none is set; changed only by the
     * resize control's click handler.
     */
    private var displaySize = containerStyle.displaySize ?: DisplaySize.MINIMISED
    private var imageDimensions: Dimensions? = null

    abstract fun buildImageView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: Dimensions
    ): FrameLayout

    fun setImageDimensions(dimensions: Dimensions) {
        imageDimensions = dimensions
    }

    /**
     * The size the nudge takes at its current display size.
     */
    fun computeImageDimensions(): Dimensions = dimensionsFor(displaySize)

    fun getCurrentDisplaySize(): DisplaySize = displaySize

    /**
     * Full screen uses the content dimensions from the view meta; any other size uses the style's
     * dimensions relative to the device.
     */
    private fun dimensionsFor(size: DisplaySize): Dimensions =
        if (size == DisplaySize.FULLSCREEN) {
            LayoutUtils.contentDimension(getWidgetBuilderMeta().viewCreationMeta, containerStyle)
        } else {
            LayoutUtils.styleDimension(getWidgetBuilderMeta().viewCreationMeta.deviceDimensions, containerStyle)
        }

    /**
     * Puts the resize control in [imageContainer]; a tap on it resizes the nudge's container and
     * its image, keeping the image's ratio.
     */
    fun handleNudgeContainer(
        primaryContainerLayout: RelativeLayout,
        nudgesLayout: FrameLayout,
        dimensions: Dimensions,
        displaySize: DisplaySize,
        imageContainer: FrameLayout,
        imageView: ImageView
    ) {
        val context = getWidgetBuilderMeta().context
        val control = Button(context)
        // The first label follows the displaySize argument; after each tap the label follows the
        // builder's own field.
        control.setText(if (displaySize == DisplaySize.FULLSCREEN) R.string.inapp_nudge_minimise else R.string.inapp_nudge_expand)
        control.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END
        )
        control.setOnClickListener {
            // this.displaySize is the field, not the parameter of the same name, which only sets
            // the first label.
            val next = if (this.displaySize == DisplaySize.FULLSCREEN) DisplaySize.MINIMISED else DisplaySize.FULLSCREEN
            getWidgetBuilderMeta().sdkInstance.logger.log { "$logTag handleNudgeContainer() : resizing to $next" }
            onDisplaySizeChangeStart(next)
            val size = dimensionsFor(next)
            // At full screen the container matches its parent's height, and when minimised it
            // wraps its content; in both cases the width comes from the target size.
            primaryContainerLayout.layoutParams = primaryContainerLayout.layoutParams.apply {
                width = size.width
                height = if (next == DisplaySize.FULLSCREEN) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            }
            imageView.layoutParams = imageView.layoutParams.apply {
                width = size.width
                // The height scales with the width to keep the original ratio, e.g. 400x300
                // resized to width 800 gives 300*800/400 = 600 with integer division. A zero
                // original width keeps the current height.
                height = if (dimensions.width > 0) dimensions.height * size.width / dimensions.width else height
            }
            // Updated before the end hook, so onDisplaySizeChangeEnd sees getCurrentDisplaySize()
            // equal to next.
            this.displaySize = next
            control.setText(if (next == DisplaySize.FULLSCREEN) R.string.inapp_nudge_minimise else R.string.inapp_nudge_expand)
            onDisplaySizeChangeEnd(next)
        }
        imageContainer.addView(control)
    }

    /**
     * Hidden containers are GONE rather than INVISIBLE, so they take no layout space.
     */
    fun changeImageContainerVisibility(imageContainer: FrameLayout, visible: Boolean) {
        imageContainer.visibility = if (visible) View.VISIBLE else View.GONE
    }

    open fun onDisplaySizeChangeStart(displaySize: DisplaySize) {
        getWidgetBuilderMeta().sdkInstance.logger.log { "$logTag onDisplaySizeChangeStart() : $displaySize" }
    }

    open fun onDisplaySizeChangeEnd(displaySize: DisplaySize) {
        getWidgetBuilderMeta().sdkInstance.logger.log { "$logTag onDisplaySizeChangeEnd() : $displaySize" }
    }
}

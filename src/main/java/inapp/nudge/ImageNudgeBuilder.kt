/*
 * Builds the image or gif view of a nudge. The image view is wrapped in a frame layout and sized
 * through computeImageDimensions and setImageDimensions. A bottom-aligned container is built from
 * that size and filled by handleNudgeContainer, and tapping the frame shows the container again.
 * When a display size change to fullscreen ends, the gif file, if there is one, is loaded into the
 * same image view, at most once per builder.
 */
package inapp.nudge

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import display.DisplaySize
import core.Dimensions
import enums.Orientation
import inapp.exceptions.InAppException
import inapp.ImageNudgeUtils
import style.ImageStyle
import model.WidgetBuilderMeta
import java.io.File

/**
 * gifFile may be null, and then display size changes never load a gif; style supplies the border
 * passed to the gif loader.
 */
internal class ImageNudgeBuilder(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val imageView: ImageView,
    private val gifFile: File?,
    private val style: ImageStyle
) : BaseNudgeBuilder(widgetBuilderMeta) {

    private val logTag = "InApp_10.2.0_ImageNudgeBuilder"

    // The gif is reloaded only once, the first time the nudge is shown fullscreen
    private var shouldLoadGif = true

    /**
     * Returns a frame holding the image view and its container. The frame is MATCH_PARENT in both
     * directions with weight 0.9, which only shares space out when its parent is a LinearLayout.
     */
    @Throws(InAppException::class)
    override fun buildImageView(
        parentOrientation: Orientation,
        primaryContainerLayout: RelativeLayout,
        toExclude: Dimensions
    ): FrameLayout {
        getWidgetBuilderMeta().sdkInstance.logger.log {
            "$logTag createView() : will create image view"
        }

        val nudgesLayout = FrameLayout(getWidgetBuilderMeta().context)

        nudgesLayout.addView(imageView)

        // This must run before the container is built, since the next step reads
        // imageView.layoutParams width and height as the nudge dimensions.
        setImageDimensions(computeImageDimensions())

        val imageContainer = createImageContainer(
            primaryContainerLayout,
            nudgesLayout,
            Dimensions(imageView.layoutParams.width, imageView.layoutParams.height),
            getCurrentDisplaySize(),
            imageView
        )

        // It is added after the image view, so the container draws above it in the frame.
        nudgesLayout.addView(imageContainer)

        nudgesLayout.setOnClickListener {
            changeImageContainerVisibility(imageContainer, true)
        }

        // The container starts GONE in createImageContainer, so it is made visible here right
        // away, and the click listener above shows it again after a tap.
        changeImageContainerVisibility(imageContainer, true)

        val linearParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        linearParams.weight = 0.9f
        nudgesLayout.layoutParams = linearParams

        getWidgetBuilderMeta().sdkInstance.logger.log {
            "$logTag createView() : completed"
        }

        return nudgesLayout
    }

    /**
     * Creates the container and lets handleNudgeContainer fill it from the given sizes and display
     * size. It then stretches the container over the frame, anchors it to the bottom and hides it,
     * so callers must change its visibility to show it.
     */
    fun createImageContainer(
        primaryContainerLayout: RelativeLayout,
        nudgesLayout: FrameLayout,
        dimensions: Dimensions,
        displaySize: DisplaySize,
        imageView: ImageView
    ): FrameLayout {
        getWidgetBuilderMeta().sdkInstance.logger.log {
            "$logTag getImageController(): Will create the image/gif controller"
        }

        val imageContainer = FrameLayout(getWidgetBuilderMeta().context)

        handleNudgeContainer(
            primaryContainerLayout,
            nudgesLayout,
            dimensions,
            displaySize,
            imageContainer,
            imageView
        )

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        params.gravity = Gravity.BOTTOM
        imageContainer.layoutParams = params

        imageContainer.visibility = View.GONE

        getWidgetBuilderMeta().sdkInstance.logger.log {
            "$logTag getImageController(): Will create the image/gif controller"
        }

        return imageContainer
    }

    override fun onDisplaySizeChangeEnd(displaySize: DisplaySize) {
        super.onDisplaySizeChangeEnd(displaySize)

        getWidgetBuilderMeta().sdkInstance.logger.log {
            "$logTag onDisplaySizeChangeEnd(): "
        }

        // For example, a change to MINIMISED, or any change while gifFile is null, leaves
        // shouldLoadGif true, so the first later FULLSCREEN end still reloads the gif.
        if (shouldLoadGif && displaySize == DisplaySize.FULLSCREEN && gifFile != null) {
            getWidgetBuilderMeta().sdkInstance.logger.log {
                "$logTag onDisplaySizeChangeEnd(): reloading gif "
            }
            // The flag is cleared before loading, so later fullscreen changes skip the reload even
            // if this load throws.
            shouldLoadGif = false
            ImageNudgeUtils.loadGif(
                getWidgetBuilderMeta().sdkInstance,
                getWidgetBuilderMeta().context,
                imageView,
                gifFile,
                style.border,
                getWidgetBuilderMeta().densityScale
            )
        }
    }

    /**
     * This adds nothing to the inherited behaviour; only the end of a size change triggers the gif
     * load.
     */
    override fun onDisplaySizeChangeStart(displaySize: DisplaySize) {
        super.onDisplaySizeChangeStart(displaySize)
    }
}

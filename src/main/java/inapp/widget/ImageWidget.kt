/*
 * Builds the Android ImageView for one in-app image component, either a still bitmap or a GIF,
 * sized to the layout. createView checks for Glide support, decides whether the content is a GIF
 * and whether that GIF is resizeable, then gets a target size from computeImageDimensions.
 * loadBitmap or loadGif downloads the image, rewrites the height of that same Dimensions object to
 * keep an aspect ratio and sets the view's layout params. createView then rebuilds those params
 * with gravity and margins, applies padding, and wraps a resizeable GIF through ImageNudgeBuilder
 * using the downloaded file.
 */
package inapp.widget

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.layout.ContainerStyleUtils
import app.layout.LayoutUtils
import app.widget.ImageCallback
import core.Dimensions
import display.DisplaySize
import enums.Orientation
import inapp.ImageNudgeUtils
import inapp.cache.InAppViewBuilder
import inapp.exceptions.InAppException
import inapp.html.InAppViewUtils
import inapp.nudge.ImageNudgeBuilder
import java.io.File
import model.Spacing
import model.Widget
import model.WidgetBuilderMeta
import style.ContainerStyle
import style.ImageStyle
import utils.ThreadUtils

/**
 * primaryContainer is only handed to ImageNudgeBuilder for resizeable GIFs; still images and fixed
 * GIFs never use it.
 */
class ImageWidget(
    widgetBuilderMeta: WidgetBuilderMeta,
    private val primaryContainer: RelativeLayout
) : BaseWidget(widgetBuilderMeta) {
    private val logTag = "InApp_10.2.0_ImageWidget"
    /**
     * Throws UnsupportedOperationException without Glide support, InAppException when a download
     * fails, and ClassCastException if the component's style is not an ImageStyle.
     */
    fun createView(
        widget: Widget,
        parentOrientation: Orientation,
        toExclude: Dimensions
    ): View {
        this.widgetBuilderMeta.sdkInstance.logger.log(message = {
            createWidgetMessage(
                this,
                widget
            )
        })
        // Checked first and for still images too, so nothing is downloaded or built without Glide
        // support.
        if (!ImageNudgeUtils.hasGlideSupport()) {
            this.widgetBuilderMeta.sdkInstance.logger.log(
                1,
                message = { gifDependencyMissingMessage(this) }
            )
            throw UnsupportedOperationException("Library support not found: Image and GIF require Glide library.")
        }
        // Null content is never a GIF, so it takes the bitmap path.
        val isGif = widget.component.content != null && ThreadUtils.isGif(
            widget.component.content
        )
        val containerStyle: ContainerStyle =
            ContainerStyleUtils.getContainerStyle(widgetBuilderMeta.payload)
        // Only a GIF whose container style sets a displaySize is resizeable; that flag selects the
        // container-based size, centered layout, FIT_XY scaling and the ImageNudgeBuilder wrapper
        // below.
        val isResizeable = isGif && containerStyle.displaySize != null
        val imageStyle: ImageStyle =
            widget.component.style as ImageStyle
        // This Dimensions object is mutated later: loadBitmap or loadGif overwrite its height.
        val dimensions = this.computeImageDimensions(
            isResizeable,
            containerStyle,
            imageStyle,
            toExclude
        )
        val view =
            ImageView(this.widgetBuilderMeta.context)
        // Stays null for bitmaps; only the GIF path yields the file that ImageNudgeBuilder needs.
        val file: File?
        if (isGif) {
            file = this.loadGif(
                view,
                isResizeable,
                widget,
                imageStyle,
                dimensions,
                imageStyle.callback
            )
        } else {
            this.loadBitmap(
                view,
                widget,
                dimensions,
                imageStyle.callback
            )
            file = null
        }
        // Reads the width and height loadBitmap or loadGif just set, so those calls must come
        // first. Both always set params here, because loadGif returns early only on null content,
        // which never reaches the GIF branch. The params are rebuilt as FrameLayout params so
        // gravity can be set.
        val layoutParams =
            FrameLayout.LayoutParams(
                view.layoutParams.width,
                view.layoutParams.height
            )
        if (isResizeable) {
            layoutParams.gravity = android.view.Gravity.CENTER
        } else {
            // Non-resizeable images take their gravity from the parent orientation and the image
            // style.
            InAppViewUtils.updateLayoutGravity(
                layoutParams,
                parentOrientation,
                imageStyle
            )
        }
        // Margins and padding are resolved against the device dimensions; margins go on the layout
        // params, padding on the view itself.
        val marginSpacing: Spacing =
            LayoutUtils.marginInsets(
                widgetBuilderMeta
                    .viewCreationMeta.deviceDimensions, imageStyle.margin
            )
        this.widgetBuilderMeta.sdkInstance.logger.log(
            message = { marginSpacingMessage(this, marginSpacing) }
        )
        layoutParams.setMargins(
            marginSpacing.left,
            marginSpacing.top,
            marginSpacing.right, marginSpacing.bottom
        )
        view.layoutParams = layoutParams
        val padding = LayoutUtils.paddingInsets(
            imageStyle.padding,
            widgetBuilderMeta.viewCreationMeta.deviceDimensions
        )
        this.widgetBuilderMeta.sdkInstance.logger.log(
            message = { paddingMessage(this, padding) }
        )
        view.setPadding(
            padding.left, padding.top,
            padding.right, padding.bottom
        )
        val contentDescription = widget.component.accessibility
        // A component without accessibility data clears the description to null.
        view.setContentDescription(if (contentDescription == null) null else contentDescription.text)
        if (isResizeable) {
            this.widgetBuilderMeta.sdkInstance.logger.log(
                message = { resizeableGifMessage(this) }
            )
            // A resizeable GIF is returned inside the view ImageNudgeBuilder builds, not as the
            // bare ImageView, and the completion log below is skipped.
            return ImageNudgeBuilder(
                this.widgetBuilderMeta,
                view, file, imageStyle
            )
                .buildImageView(parentOrientation, this.primaryContainer, toExclude)
        }
        this.widgetBuilderMeta.sdkInstance.logger.log(
            message = { widgetCreatedMessage(this, widget) }
        )
        return view
    }

    /**
     * Picks the source of the target size, then shrinks it by toExclude. A resizeable GIF in a
     * FULLSCREEN container uses the content dimension, a resizeable GIF with any other display
     * size uses the container style's dimension, and everything else uses the image style's
     * dimension. Example: a style size of 1080×600 with toExclude 40×0 returns 1040×600. The
     * subtraction has no lower bound, so a toExclude larger than the size gives a negative value.
     */
    fun computeImageDimensions(
        isResizeable: Boolean,
        containerStyle: ContainerStyle,
        imageStyle: ImageStyle,
        toExclude: Dimensions
    ): Dimensions {
        val dimensions: Dimensions
        this.widgetBuilderMeta.sdkInstance.logger.log(message = {
            imageDimensionsMessage(
                this
            )
        })
        if (isResizeable) {
            if (containerStyle.displaySize == DisplaySize.FULLSCREEN) {
                dimensions = LayoutUtils.contentDimension(
                    widgetBuilderMeta
                        .viewCreationMeta, containerStyle
                )
                this.widgetBuilderMeta.sdkInstance.logger.log(message = {
                    fullscreenDimensionsMessage(
                        this,
                        dimensions
                    )
                })
            } else {
                dimensions = LayoutUtils.styleDimension(
                    widgetBuilderMeta
                        .viewCreationMeta.deviceDimensions,
                    containerStyle
                )
            }
        } else {
            dimensions = LayoutUtils.styleDimension(
                widgetBuilderMeta
                    .viewCreationMeta.deviceDimensions, imageStyle
            )
        }
        this.widgetBuilderMeta.sdkInstance.logger.log(message = {
            campaignDimensionsMessage(
                this,
                dimensions
            )
        })
        // Returns a new object, so the loaders' later height change touches this copy rather than
        // the source dimension.
        return Dimensions(
            dimensions.width - toExclude.width,
            dimensions.height - toExclude.height
        )
    }

    /**
     * Downloads the bitmap for the content under the campaign id, fits it to the given width and
     * loads it into the view; a null download throws InAppException. The rewritten
     * dimensions.height is seen by the caller.
     */
    fun loadBitmap(
        view: ImageView,
        widget: Widget,
        dimensions: Dimensions,
        callback: ImageCallback
    ) {
        this.widgetBuilderMeta.sdkInstance.logger.log(message = {
            loadBitmapStartMessage(
                this
            )
        })
        // With no content the view stays empty, at the size its style gives.
        if (widget.component.content == null) {
            view.layoutParams = LinearLayout.LayoutParams(dimensions.width, dimensions.height)
            return
        }
        val bitmap = InAppViewBuilder(
            this.widgetBuilderMeta.context,
            this.widgetBuilderMeta.sdkInstance
        ).getImageFromUrl(
            this.widgetBuilderMeta.context,
            widget.component.content,
            this.widgetBuilderMeta.payload.campaignId
        )
            ?: throw InAppException("Image download failure")
        val imageDimensions = Dimensions(bitmap.width, bitmap.height)
        this.widgetBuilderMeta.sdkInstance.logger.log(message = {
            loadBitmapImageDimensionsMessage(
                this,
                imageDimensions
            )
        })
        // Keeps the bitmap's aspect ratio at the target width, with integer division truncating:
        // an 800×400 bitmap at width 1040 gives 400*1040/800 = 520.
        dimensions.height = (imageDimensions.height * dimensions.width) / imageDimensions.width
        this.widgetBuilderMeta.sdkInstance.logger.log(message = {
            loadBitmapFinalDimensionsMessage(
                this,
                dimensions
            )
        })
        view.layoutParams = LinearLayout.LayoutParams(
            dimensions.width,
            dimensions.height
        )
        // The bitmap is scaled to the final width and height before loading, so the view gets
        // pixels already at layout size.
        ImageNudgeUtils.loadBitmapIntoView(
            this.widgetBuilderMeta.context,
            this.widgetBuilderMeta.sdkInstance, view, InAppViewUtils.scaleBitmap(bitmap, dimensions),
            callback, this.widgetBuilderMeta.densityScale, false
        )
        this.widgetBuilderMeta.sdkInstance.logger.log(message = {
            loadBitmapCompletedMessage(
                this
            )
        })
    }

    /**
     * Downloads the GIF to a file, sizes and configures the view, loads the file into it and
     * returns the file. Returns null without touching the view when content is null, and throws
     * InAppException when the file is null or does not exist.
     */
    fun loadGif(
        imageView: ImageView,
        isResizeable: Boolean,
        widget: Widget,
        style: ImageStyle,
        dimensions: Dimensions,
        callback: ImageCallback
    ): File? {
        this.widgetBuilderMeta.sdkInstance.logger.log(message = {
            loadGifStartMessage(
                this
            )
        })
        if (widget.component.content == null) {
            return null
        }
        val gifFile: File? = InAppViewBuilder(
            this.widgetBuilderMeta.context,
            this.widgetBuilderMeta.sdkInstance
        ).getGifFromUrl(
            widget.component.content, this.widgetBuilderMeta.payload.campaignId
        )
        if (gifFile == null || !gifFile.exists()) {
            throw InAppException("Gif Download failure")
        }
        this.widgetBuilderMeta.sdkInstance.logger.log(message = {
            loadGifRealDimensionsMessage(this, style)
        })
        // Height comes from the style's width-to-height ratio, not from the GIF file: style
        // 300×150 at width 1040 gives 150*1040/300 = 520, truncated by toInt().
        dimensions.height =
            ((style.height * dimensions.width) / style.width).toInt()
        this.widgetBuilderMeta.sdkInstance.logger.log(message = {
            loadGifFinalDimensionsMessage(
                this,
                dimensions
            )
        })
        // A resizeable GIF is centered in a FrameLayout slot and stretched with FIT_XY to fill it;
        // a fixed GIF gets LinearLayout params and FIT_CENTER, which keeps its proportions inside
        // the box.
        if (isResizeable) {
            val layoutParams = FrameLayout.LayoutParams(
                dimensions.width,
                dimensions.height
            )
            layoutParams.gravity = android.view.Gravity.CENTER
            imageView.layoutParams = layoutParams
            imageView.setScaleType(ImageView.ScaleType.FIT_XY)
        } else {
            imageView.layoutParams = LinearLayout.LayoutParams(
                dimensions.width,
                dimensions.height
            )
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        }
        ImageNudgeUtils.loadGifIntoView(
            this.widgetBuilderMeta.sdkInstance,
            this.widgetBuilderMeta.context, imageView, gifFile, callback,
            this.widgetBuilderMeta.densityScale
        )
        this.widgetBuilderMeta.sdkInstance.logger.log(message = { loadGifCompletedMessage(this) })
        return gifFile
    }

    /**
     * Builders for the log text; callers pass them inside lambdas, so each string is assembled
     * only if the logger invokes the lambda.
     */
    companion object {
        private fun imageDimensionsMessage(imageWidget: ImageWidget): String {
            return imageWidget.logTag + " getImageDimensions() : "
        }

        private fun fullscreenDimensionsMessage(
            imageWidget: ImageWidget,
            dimensions: Dimensions
        ): String {
            return imageWidget.logTag + " getImageDimensions(): fullscreen Dimensions: " + dimensions
        }

        private fun campaignDimensionsMessage(
            imageWidget: ImageWidget,
            dimensions: Dimensions
        ): String {
            return imageWidget.logTag + " getImageDimensions(): campaign Dimensions:" + dimensions
        }

        private fun loadBitmapStartMessage(imageWidget: ImageWidget): String {
            return imageWidget.logTag + " loadBitmap() : will load bitmap in ImageView."
        }

        private fun loadBitmapImageDimensionsMessage(
            imageWidget: ImageWidget,
            dimensions: Dimensions
        ): String {
            return imageWidget.logTag + " loadBitmap() : Image dimensions: " + dimensions
        }

        private fun loadBitmapFinalDimensionsMessage(
            imageWidget: ImageWidget,
            dimensions: Dimensions
        ): String {
            return imageWidget.logTag + " loadBitmap() : Final dimensions: " + dimensions
        }

        private fun loadBitmapCompletedMessage(imageWidget: ImageWidget): String {
            return imageWidget.logTag + " loadBitmap() : completed"
        }

        private fun loadGifStartMessage(imageWidget: ImageWidget): String {
            return imageWidget.logTag + " loadGif() : will load gif in ImageView."
        }

        private fun loadGifRealDimensionsMessage(
            imageWidget: ImageWidget,
            style: ImageStyle
        ): String {
            return imageWidget.logTag + " loadGif() : Real dimensions: ViewDimension(width:" + style.width
                .toInt() + ", height: " + style.height.toInt()
        }

        private fun loadGifFinalDimensionsMessage(
            imageWidget: ImageWidget,
            dimensions: Dimensions
        ): String {
            return imageWidget.logTag + " loadGif() : Final Dimensions: " + dimensions
        }

        private fun loadGifCompletedMessage(imageWidget: ImageWidget): String {
            return imageWidget.logTag + " loadGif() : completed"
        }

        private fun createWidgetMessage(
            imageWidget: ImageWidget,
            widget: Widget
        ): String {
            return imageWidget.logTag + " create() : Will create image widget: " + widget
        }

        private fun gifDependencyMissingMessage(imageWidget: ImageWidget): String {
            return imageWidget.logTag + " create() : Image is of gif type, Glide dependency is missing"
        }

        private fun marginSpacingMessage(
            imageWidget: ImageWidget,
            marginSpacing: Spacing
        ): String {
            return imageWidget.logTag + " create() : Image marginSpacing: " + marginSpacing
        }

        private fun paddingMessage(imageWidget: ImageWidget, padding: Spacing): String {
            return imageWidget.logTag + " create() : Image Padding: " + padding
        }

        private fun resizeableGifMessage(imageWidget: ImageWidget): String {
            return imageWidget.logTag + " create() : resizeable gif, creating container"
        }

        private fun widgetCreatedMessage(
            imageWidget: ImageWidget,
            widget: Widget
        ): String {
            return imageWidget.logTag + " create() : widget: " + widget + " creation completed"
        }
    }
}

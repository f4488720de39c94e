package inapp.widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import core.Dimensions
import enums.Orientation
import inapp.cache.InAppViewBuilder
import inapp.html.InAppViewUtils
import model.Spacing
import model.Widget
import model.WidgetBuilderMeta
import res.Drawables

/**
 * Widget for handling close button UI components in in-app campaigns.
 * Handles creation and styling of close buttons (X).
 */
class CloseButtonWidget(
    widgetBuilderMeta: WidgetBuilderMeta
) : BaseWidget(widgetBuilderMeta) {

    private val logTag = "InApp_10.2.0_CloseButtonWidget"

    /**
     * Creates a close button view based on the specified widget, orientation, and dimensions.
     *
     * @param widget The widget configuration
     * @param parentOrientation The orientation of the parent container
     * @param toExclude Dimensions to exclude from the total space
     * @return Configured View containing the close button
     */
    fun createCloseButton(
        widget: Widget,
        parentOrientation: Orientation,
        toExclude: Dimensions
    ): View {
        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : Will create close button.$widget" }

        // Try to load custom close icon
        var closeBitmap = widget.component.content?.let { imageUrl ->
            InAppViewBuilder(widgetBuilderMeta.context, widgetBuilderMeta.sdkInstance).getImageFromUrl(
                widgetBuilderMeta.context,
                imageUrl,
                widgetBuilderMeta.payload.campaignId
            )
        }

        // Fall back to default close icon if custom one isn't available
        if (closeBitmap == null) {
            // The bundled icon is used when the component has no content or the custom bitmap
            // could not be loaded.
            closeBitmap = BitmapFactory.decodeResource(
                widgetBuilderMeta.context.resources,
                Drawables.closeIcon
            )
        }

        // Create dimensions for both container and icon
        val dimensionInPixel = (48 * widgetBuilderMeta.densityScale).toInt()
        // The fixed sizes are scaled by density: 48 for the touch area, 24 for the icon, 8 for
        // padding. E.g. at 2.0: a 96 px box, a 48 px icon, and 16 px of padding on each side.
        val widgetDimensions = Dimensions(dimensionInPixel, dimensionInPixel)
        val closeIconDimensionInPixel = (24 * widgetBuilderMeta.densityScale).toInt()
        val closeDimensions = Dimensions(closeIconDimensionInPixel, closeIconDimensionInPixel)

        // Create and configure the close button view
        val button = ImageView(widgetBuilderMeta.context)

        // Scale bitmap if available
        val scaledCloseBitmap: Bitmap?
        if (closeBitmap != null) {
            widgetBuilderMeta.sdkInstance.logger.log { "$logTag create(): scaling close button." }
            // Scaling runs only on a non-null bitmap; if even the bundled resource fails to
            // decode, the image is cleared.
            scaledCloseBitmap = InAppViewUtils.scaleBitmap(closeBitmap, closeDimensions)
        } else {
            scaledCloseBitmap = null
        }

        button.setImageBitmap(scaledCloseBitmap)

        // Configure layout
        val layoutParams = RelativeLayout.LayoutParams(
            widgetDimensions.width,
            widgetDimensions.height
        )

        // Apply padding
        val paddingInPixel = (8 * widgetBuilderMeta.densityScale).toInt()
        val padding = Spacing(paddingInPixel, paddingInPixel, paddingInPixel, paddingInPixel)
        button.setPadding(
            padding.left,
            padding.top,
            padding.right,
            padding.bottom
        )

        button.layoutParams = layoutParams
        // The view is made clickable, but no click listener is attached here.
        button.isClickable = true
        // When the component has no accessibility text, the content description is set to null.
        button.contentDescription = widget.component.accessibility?.text

        widgetBuilderMeta.sdkInstance.logger.log { "$logTag create() : widget: $widget creation completed" }
        return button
    }
}

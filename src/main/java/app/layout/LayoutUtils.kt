/*
 * Converts percentage-based container styles into pixel sizes and insets. Margins and padding
 * scale against the view's width for left and right, and against its height for top and bottom.
 * contentDimension subtracts those margins and a vertical offset from the available area. Every
 * conversion goes through applyPercentage, which truncates.
 */
package app.layout

import campaign.CampaignStyle
import campaign.Margin
import campaign.Padding
import style.ContainerStyle
import style.ContainerStyleBase
import core.Dimensions
import model.Spacing
import model.ViewCreationMeta

/**
 * Layout arithmetic for the native in-app views.
 */
internal object LayoutUtils {
    /**
     * Example: a 1000x2000 view with 5% side margins, 2% top and bottom margins and an offset of
     * 100 gives 900 x (2000 - 40 - 40 - 100) = 900x1820.
     */
    fun contentDimension(
        viewCreationMeta: ViewCreationMeta,
        primaryContainerStyle: ContainerStyleBase
    ): Dimensions {
        val containerMargin = marginInsets(viewCreationMeta.dimensions, primaryContainerStyle.margin)
        return Dimensions(
            viewCreationMeta.dimensions.width - containerMargin.left - containerMargin.right,
            viewCreationMeta.dimensions.height - containerMargin.top - containerMargin.bottom - viewCreationMeta.verticalOffset,
        )
    }

    fun excludeDimension(
        container: CampaignStyle,
        containerToExclude: Dimensions,
        scale: Float,
    ): Dimensions {
        // Throws ClassCastException unless the container's style is a ContainerStyle.
        val containerStyle = container.style as ContainerStyle
        var borderRadius = 0
        // Twice the scaled height-style value is added only when both width and height styles are
        // set. For example, a value of 10 at scale 2.5 adds 50 to both the width and the height of
        // containerToExclude.
        if (containerStyle.widthStyle != null && containerStyle.heightStyle != null) {
            borderRadius = (containerStyle.heightStyle!!.value * scale).toInt()
        }
        val exclude = Dimensions(borderRadius * 2, borderRadius * 2)
        exclude.width += containerToExclude.width
        exclude.height += containerToExclude.height
        return exclude
    }

    /**
     * A height of -2.0 is passed through as -2 instead of being scaled, while width is always a
     * percentage of the view width.
     */
    fun styleDimension(viewDimension: Dimensions, style: ContainerStyleBase): Dimensions {
        return Dimensions(
            applyPercentage(style.width, viewDimension.width),
            if (style.height == -2.0) -2 else applyPercentage(style.height, viewDimension.height),
        )
    }

    fun marginInsets(viewDimension: Dimensions, margin: Margin): Spacing {
        val left = if (margin.left == 0.0) 0 else applyPercentage(margin.left, viewDimension.width)
        val right = if (margin.right == 0.0) 0 else applyPercentage(margin.right, viewDimension.width)
        val top = if (margin.top == 0.0) 0 else applyPercentage(margin.top, viewDimension.height)
        val bottom = if (margin.bottom == 0.0) 0 else applyPercentage(margin.bottom, viewDimension.height)
        return Spacing(
            left,
            right,
            top,
            bottom,
        )
    }

    /**
     * Follows the same rules as marginInsets, with the arguments in the opposite order.
     */
    fun paddingInsets(padding: Padding, viewDimension: Dimensions): Spacing {
        val left = if (padding.left == 0.0) 0 else applyPercentage(padding.left, viewDimension.width)
        val right = if (padding.right == 0.0) 0 else applyPercentage(padding.right, viewDimension.width)
        val top = if (padding.top == 0.0) 0 else applyPercentage(padding.top, viewDimension.height)
        val bottom = if (padding.bottom == 0.0) 0 else applyPercentage(padding.bottom, viewDimension.height)
        return Spacing(left, right, top, bottom)
    }

    /**
     * Truncates toward zero: 12.5% of 333 is 41.625, which is returned as 41.
     */
    fun applyPercentage(number: Double, total: Int): Int {
        return (number * total / 100).toInt()
    }
}

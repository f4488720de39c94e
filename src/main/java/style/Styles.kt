package style

import app.widget.ImageCallback
import campaign.Margin
import campaign.Padding
import display.DisplaySize
import styles.Background
import styles.Border
import styles.WidgetStyle

/**
 * What every style gives: its size as percentages of the screen (a height of -2 wraps the
 * content), its margin and its padding.
 */
open class ContainerStyleBase(val width: Double, val height: Double, val margin: Margin, val padding: Padding)

/**
 * An anim resource id for the container's exit; -1 when it has none.
 */
class Animation(val exit: Int)

/**
 * A border radius given as a value scaled by the screen's density.
 */
class StyleValue(val value: Float)

/**
 * The primary container: its background and border, its exit animation, the size a resizeable nudge
 * starts at, and whether it spans the screen's width.
 */
class ContainerStyle(
    width: Double,
    height: Double,
    margin: Margin,
    padding: Padding,
    val background: Background?,
    val border: Border?,
    val animation: Animation?,
    val displaySize: DisplaySize?,
    val fullWidth: Boolean?,
    val widthStyle: StyleValue? = null,
    val heightStyle: StyleValue? = null,
) : ContainerStyleBase(width, height, margin, padding)

class ImageStyle(
    width: Double,
    height: Double,
    margin: Margin,
    padding: Padding,
    border: Border?,
    val callback: ImageCallback,
) : WidgetStyle(width, height, margin, padding, border, null)

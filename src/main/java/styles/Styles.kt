/*
 * Value types for widget styling. Font, Background and Border are the parts, and WidgetStyle adds
 * border and background to ContainerStyleBase's size, margin and padding. ButtonStyle and
 * TextStyle add font, alignment and focus, while the two rating styles pass a null background and
 * add a star count.
 */
package styles

import android.view.View
import campaign.Margin
import campaign.Padding
import style.ContainerStyleBase

/**
 * A font by resource name, its size in sp and its colour ("#RRGGBB" or "#AARRGGBB").
 */
class Font(val name: String, val size: Float, val color: String)

class Background(val color: String?)

/**
 * A border's colour, width and corner radius, in dp.
 */
class Border(val color: String?, val width: Double, val radius: Double)

enum class TextAlignment { LEFT, CENTER, RIGHT }

/**
 * Each value carries the matching android.view.View constant, so it can be handed straight to
 * setVisibility.
 */
enum class Visibility(val viewVisibility: Int) { VISIBLE(View.VISIBLE), INVISIBLE(View.INVISIBLE), GONE(View.GONE) }

/**
 * What the styles of all widgets give.
 */
open class WidgetStyle(
    width: Double,
    height: Double,
    margin: Margin,
    padding: Padding,
    val border: Border?,
    val background: Background?,
) : ContainerStyleBase(width, height, margin, padding)

class ButtonStyle(
    width: Double, height: Double, margin: Margin, padding: Padding, border: Border?, background: Background?,
    val font: Font,
    val minHeight: Double,
    val textAlignment: TextAlignment?,
    val focus: Boolean?,
) : WidgetStyle(width, height, margin, padding, border, background)

/**
 * Unlike ButtonStyle, text carries visibility and maxLines and has no minHeight.
 */
class TextStyle(
    width: Double, height: Double, margin: Margin, padding: Padding, border: Border?, background: Background?,
    val font: Font,
    val textAlignment: TextAlignment?,
    val visibility: Visibility,
    val maxLines: Int,
    val focus: Boolean?,
) : WidgetStyle(width, height, margin, padding, border, background)

/**
 * Beside numberOfStars this adds half steps and one colour string; CustomRatingStyle below keeps
 * only the star count.
 */
class RatingStyle(
    width: Double, height: Double, margin: Margin, padding: Padding, border: Border?,
    val numberOfStars: Int,
    val isHalfStepAllowed: Boolean,
    val color: String,
) : WidgetStyle(width, height, margin, padding, border, null)

class CustomRatingStyle(
    width: Double, height: Double, margin: Margin, padding: Padding, border: Border?,
    val numberOfStars: Int,
) : WidgetStyle(width, height, margin, padding, border, null)

package campaign

import style.ContainerStyleBase

/**
 * Margins, as percentages of the screen's width (left, right) and height (top, bottom).
 */
data class Margin(val left: Double, val right: Double, val top: Double, val bottom: Double)

/**
 * Padding, as percentages like [Margin].
 */
data class Padding(val left: Double, val right: Double, val top: Double, val bottom: Double)

/**
 * The style of a native in-app's primary container.
 */
class CampaignStyle(val style: ContainerStyleBase)

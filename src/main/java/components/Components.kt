package components

import style.ContainerStyleBase

class Accessibility(val text: String?)

/**
 * A widget's content (its text, or its image's address) and style.
 */
open class Component(val content: String?, val style: ContainerStyleBase, val accessibility: Accessibility?)

/**
 * A rating icon's value, tracked when it is chosen.
 */
class RatingIcon(val value: Int, val accessibility: Accessibility?)

class CustomRatingComponent(
    content: String?,
    style: ContainerStyleBase,
    accessibility: Accessibility?,
    val ratingIcons: Map<Int, RatingIcon>,
) : Component(content, style, accessibility)

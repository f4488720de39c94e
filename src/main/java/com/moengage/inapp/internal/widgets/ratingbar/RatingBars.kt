package com.moengage.inapp.internal.widgets.ratingbar

import android.content.Context
import android.content.res.ColorStateList
import android.widget.RatingBar
import components.RatingIcon
import enums.RatingIconType

open class BaseRatingBar(context: Context) : RatingBar(context)

/**
 * Stars in the payload's colour.
 */
class MoERatingBar(context: Context) : BaseRatingBar(context) {
    fun setColor(color: Int) {
        progressTintList = ColorStateList.valueOf(color)
        secondaryProgressTintList = ColorStateList.valueOf(color)
    }

    // At most the width it is laid out at: measured wider than its stars, a bar draws more stars than numStars
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST), heightMeasureSpec)
}

/**
 * A bar of [iconType] icons whose ratings carry the payload's icons and values.
 */
class MoECustomRatingBar(context: Context, val iconType: RatingIconType) : BaseRatingBar(context) {
    var ratingIcons: Map<Int, RatingIcon> = emptyMap()
        private set

    fun setRatingIcons(icons: Map<Int, RatingIcon>) {
        ratingIcons = icons
    }
}

package inapp

import android.view.View
import core.Dimensions

internal object ViewDimensionUtils {
    /**
     * The size the view asks for with its content, unconstrained.
     */
    fun calculateDimensions(view: View): Dimensions {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        return Dimensions(view.measuredWidth, view.measuredHeight)
    }
}

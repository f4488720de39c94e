package inapp.html

import android.view.View
import android.view.WindowManager
import inapp.ActivityStateHolder

/**
 * What the current activity's window shows: the in-apps lie over its whole window, so they keep
 * clear of the bars that show.
 */
internal object FeatureFlags {
    private fun window() = ActivityStateHolder.getActivity()?.window

    fun isStatusBarVisible(): Boolean =
        (window()?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0

    @Suppress("DEPRECATION")
    fun isNavBarVisible(): Boolean =
        (window()?.decorView?.systemUiVisibility ?: 0) and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0

    /**
     * Whether the activity draws beneath its bars across the whole screen.
     */
    fun isEdgeToEdge(): Boolean =
        (window()?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS != 0

    fun isStatusBarInsetEnabled(): Boolean = isStatusBarVisible()

    fun isNavigationBarInsetEnabled(): Boolean = isNavBarVisible()
}

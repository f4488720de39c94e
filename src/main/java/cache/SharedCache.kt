package cache

import android.content.Context

/**
 * State shared by all instances, kept in the common preferences.
 */
class SharedCache {
    private fun preferences(context: Context) =
        context.getSharedPreferences("sdk_common", Context.MODE_PRIVATE)

    fun isFirstOpen(context: Context): Boolean =
        preferences(context).getBoolean("is_first_app_open", true)

    fun setFirstOpen(context: Context, firstOpen: Boolean) {
        preferences(context).edit().putBoolean("is_first_app_open", firstOpen).apply()
    }
}

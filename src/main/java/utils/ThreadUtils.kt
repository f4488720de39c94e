package utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import app.core.model.DeviceType
import app.state.AppState

object ThreadUtils {
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun postOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Whether a request is made while the app is in the foreground or the background.
     */
    fun getRequestSource(): String = if (AppState.isAppForeground) "foreground" else "background"

    fun getDeviceType(context: Context): DeviceType = when {
        PlatformUtils.isTvDevice(context) -> DeviceType.TV
        context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >=
            Configuration.SCREENLAYOUT_SIZE_LARGE -> DeviceType.TABLET
        else -> DeviceType.MOBILE
    }

    fun getAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA).versionName ?: ""

    /**
     * Runs [block] now on the main thread, or posts it there from another.
     */
    fun runOnMainThread(block: () -> Unit) {
        if (isMainThread()) block() else postOnMainThread(block)
    }

    fun isLargeDisplayDevice(context: Context): Boolean = getDeviceType(context) == DeviceType.TABLET

    fun transformToPx(context: Context, dp: Double): Int = (dp * context.resources.displayMetrics.density).toInt()

    fun isGif(url: String): Boolean = android.net.Uri.parse(url).path?.lowercase()?.endsWith(".gif") == true
}

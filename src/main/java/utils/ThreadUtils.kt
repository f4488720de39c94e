/*
 * Gathers device, thread and intent helpers: main-thread checks and posting, device type and app
 * version lookups, request codes, the notification permission, file names and PendingIntent
 * builders. Its only state is uniqueNumber, an atomic counter, so concurrent getUniqueNumber calls
 * each get a different count.
 */
package utils

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.core.model.DeviceType
import app.state.AppState
import java.util.concurrent.atomic.AtomicInteger

object ThreadUtils {
    /**
     * Seeded from the clock modulo 100000, so a reading ending in 12345 starts the count at 12345.
     */
    private val uniqueNumber = AtomicInteger((System.currentTimeMillis() % 100_000).toInt())

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Uses a new Handler each time; the block runs later, even when called from the main thread.
     */
    fun postOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Whether a request is made while the app is in the foreground or the background.
     */
    fun getRequestSource(): String = if (AppState.isAppForeground) "foreground" else "background"

    fun getDeviceType(context: Context): DeviceType = when {
        PlatformUtils.isTvDevice(context) -> DeviceType.TV
        // TV is checked first, so a large-screen TV stays TV; the large and xlarge screen sizes
        // count as tablet.
        context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >=
            Configuration.SCREENLAYOUT_SIZE_LARGE -> DeviceType.TABLET
        else -> DeviceType.MOBILE
    }

    /**
     * Falls back to an empty string when the package has no versionName.
     */
    fun getAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA).versionName ?: ""

    /**
     * Runs inline only when already on the main thread and posts otherwise.
     */
    fun runOnMainThread(block: () -> Unit) = if (isMainThread()) block() else postOnMainThread(block)

    fun getAppContext(context: Context): Context = context.applicationContext

    fun getSdkVersion(): Int = Build.VERSION.SDK_INT

    /**
     * A number not handed out before in this process, e.g. for PendingIntent request codes; its
     * low nine bits are clear, so flags a caller sets there (as `or 501`) keep it distinct.
     */
    fun getUniqueNumber(): Int = uniqueNumber.incrementAndGet() shl 9

    /**
     * Below Android 13 notifications need no runtime grant, so this is true without a check.
     */
    fun isPushPermissionGranted(context: Context): Boolean =
        getSdkVersion() < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /** The last path segment of a URL without its extension: ".../a/cat.gif" gives "cat". */
    fun getFileBaseName(url: String): String =
        (Uri.parse(url).lastPathSegment ?: url.hashCode().toString()).substringBeforeLast('.')

    fun getFileProviderAuthority(context: Context): String = "${context.packageName}.sdk.fileprovider"

    fun getPendingIntentActivity(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun getPendingIntentBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun getPendingIntentService(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Only TABLET counts, so a TV with a large screen is not large here.
     */
    fun isLargeDisplayDevice(context: Context): Boolean = getDeviceType(context) == DeviceType.TABLET

    /**
     * toInt truncates: 10.5 dp at density 2.0 gives 21, and 10.3 dp at 1.5 gives 15.
     */
    fun transformToPx(context: Context, dp: Double): Int = (dp * context.resources.displayMetrics.density).toInt()

    /**
     * Only the URL path is checked, ignoring case, so a query string after .gif still matches.
     */
    fun isGif(url: String): Boolean = android.net.Uri.parse(url).path?.lowercase()?.endsWith(".gif") == true
}

/*
 * Reports a TV by the leanback system feature.
 */
package utils

object PlatformUtils {
    fun isTvDevice(context: android.content.Context): Boolean =
        context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
}

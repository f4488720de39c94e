package utils

import app.utils.JsonProvider

object JsonHelper {
    fun getJson() = JsonProvider.json()
}

object ListPairs {
    fun <A, B> of(first: A, second: B): Pair<A, B> = Pair(first, second)
}

object PlatformUtils {
    fun isTvDevice(context: android.content.Context): Boolean =
        context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
}

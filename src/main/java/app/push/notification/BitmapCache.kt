package app.push.notification

import android.graphics.Bitmap
import android.util.LruCache
import model.SdkInstance

/**
 * Downloaded images kept in memory, up to an eighth of the heap.
 */
internal class BitmapCache(private val sdkInstance: SdkInstance) {
    fun getFromCache(url: String): Bitmap? = cache.get(url)

    fun addToCache(url: String, bitmap: Bitmap) {
        cache.put(url, bitmap)
    }

    private companion object {
        val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
        }
    }
}

/*
 * Returns a Bitmap for an image URL. It downloads through MediaUtils with the SDK's network
 * request config and uses an in-memory BitmapCache only when the caller picks
 * CacheStrategy.MEMORY.
 */
package app.push.notification

import media.MediaUtils
import android.graphics.Bitmap
import model.SdkInstance

class ImageHelper internal constructor(private val sdkInstance: SdkInstance) {

    private val tag = "PushBase_9.7.0_ImageHelper"

    private val bitmapCache = BitmapCache(sdkInstance)

    fun getBitmap(url: String, cacheStrategy: CacheStrategy): Bitmap? {
        if (url.isBlank()) {
            sdkInstance.logger.log(message = { "$tag getBitmapFromUrl(): Image Url is Blank" })
            return null
        }

        // Under MEMORY a cache hit returns without any download. Under any other strategy the
        // image is downloaded on every call.
        if (cacheStrategy == CacheStrategy.MEMORY) {
            val bitmap = bitmapCache.getFromCache(url)
            if (bitmap != null) {
                return bitmap
            }
        }
        sdkInstance.logger.log(message = { "$tag getBitmapFromUrl(): Downloading Image - $url" })
        val bitmap = MediaUtils.downloadBitmap(
            sdkInstance.initConfig.network.requestConfig, url
        )
        // A failed download yields null and nothing is cached. A successful MEMORY download is
        // stored under its url for later calls.
        return bitmap?.also {
            if (cacheStrategy == CacheStrategy.MEMORY) {
                bitmapCache.addToCache(url, it)
            }
        }
    }
}

/*
 * Downloads push images over HTTP. One generic helper opens the connection with the instance's
 * timeout and hands the response stream to a reader. That reader either decodes a bitmap or saves
 * the bytes as a campaign file. Any answer other than 200 yields null.
 */
package media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.config.NetworkRequestConfig
import core.storage.UserDataClearer
import model.SdkInstance
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Images of a push, fetched over HTTP.
 */
object MediaUtils {
    /**
     * A null url skips the request and returns null.
     */
    fun downloadBitmap(requestConfig: NetworkRequestConfig, url: String?): Bitmap? =
        url?.let { download(requestConfig, it) { stream -> BitmapFactory.decodeStream(stream) } }

    /** Keeps the image in the campaign's files, where the file provider serves it from. */
    fun downloadAnimatedImageFile(
        context: Context,
        sdkInstance: SdkInstance,
        url: String,
        campaignId: String,
        fileName: String
    ): File? = download(sdkInstance.initConfig.network.requestConfig, url) { stream ->
        UserDataClearer(context, sdkInstance).saveFile(campaignId, fileName, stream)
    }

    private fun <T> download(requestConfig: NetworkRequestConfig, url: String, read: (InputStream) -> T): T? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = requestConfig.timeoutMillis
            connection.readTimeout = requestConfig.timeoutMillis
            // Any status but 200, such as a 302 redirect, returns null without reading the body,
            // and the finally block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            // use closes the stream after the reader returns.
            return connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }
}

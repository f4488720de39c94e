package inapp.cache

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import com.bumptech.glide.Glide
import inapp.InAppModule
import model.SdkInstance
import java.io.File
import java.util.concurrent.FutureTask
import utils.ThreadUtils

/**
 * The files the HTML in-apps of an instance keep, one folder a campaign.
 */
internal class InAppViewBuilder(private val context: Context, private val sdkInstance: SdkInstance) {

    private val htmlFolder get() = File(context.filesDir, "inapp/html/${sdkInstance.instanceMeta.instanceId}")

    /**
     * Deletes the HTML assets of every campaign that is not among those still held.
     */
    fun clearHtmlAssets(heldCampaignIds: Set<String>) {
        htmlFolder.listFiles()?.filter { it.name !in heldCampaignIds }?.forEach {
            sdkInstance.logger.log { "InApp_10.2.0_InAppViewBuilder clearHtmlAssets() : ${it.name}" }
            it.deleteRecursively()
        }
    }

    /**
     * The picture at [url], fetched by Glide; null when it can't be had.
     */
    fun getImageFromUrl(context: Context, url: String, campaignId: String): Bitmap? = try {
        Glide.with(context.applicationContext).asBitmap().load(url).submit().get()
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) { "InApp_10.2.0_InAppViewBuilder getImageFromUrl() : $url of $campaignId" }
        null
    }

    /**
     * The GIF at [url], in Glide's cache; null when it can't be had.
     */
    fun getGifFromUrl(url: String, campaignId: String): File? = try {
        Glide.with(context.applicationContext).downloadOnly().load(url).submit().get()
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) { "InApp_10.2.0_InAppViewBuilder getGifFromUrl() : $url of $campaignId" }
        null
    }

    /**
     * A web view with the HTML, made on the main thread as web views must be; if its page's renderer
     * dies, the in-app is not attached.
     */
    fun createWebViewWrapper(htmlContent: String?): View {
        if (!ThreadUtils.isMainThread()) {
            val task = FutureTask { createWebViewWrapper(htmlContent) }
            ThreadUtils.postOnMainThread { task.run() }
            return task.get()
        }
        val cache = InAppModule.getCache(sdkInstance)
        cache.hasHtmlCreationFailed = false
        return WebView(context).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    cache.hasHtmlCreationFailed = true
                    return true
                }
            }
            loadDataWithBaseURL(null, htmlContent ?: "", "text/html", "utf-8", null)
        }
    }
}

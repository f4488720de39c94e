package inapp.cache

import android.content.Context
import model.SdkInstance
import java.io.File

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
}

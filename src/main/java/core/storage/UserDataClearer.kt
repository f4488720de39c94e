package core.storage

import android.content.Context
import model.SdkInstance
import java.io.File
import java.io.InputStream

/**
 * An instance's files, kept per campaign under the app's files folder.
 */
class UserDataClearer(private val context: Context, private val sdkInstance: SdkInstance) {
    private fun campaignFolder(campaignId: String) =
        File(context.filesDir, "sdk/${sdkInstance.instanceMeta.instanceId}/$campaignId")

    fun fileExists(campaignId: String, fileName: String) = File(campaignFolder(campaignId), fileName).exists()

    fun getFile(campaignId: String, fileName: String): File? =
        File(campaignFolder(campaignId), fileName).takeIf { it.exists() }

    fun saveFile(campaignId: String, fileName: String, input: InputStream): File {
        val file = File(campaignFolder(campaignId).apply { mkdirs() }, fileName)
        file.outputStream().use { input.copyTo(it) }
        return file
    }
}

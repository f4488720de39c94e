package core.storage

import android.content.Context
import model.SdkInstance
import java.io.File
import java.io.InputStream

/**
 * What an instance keeps of its user: clearAll clears the tracked events and attributes not yet
 * sent, and the user's ids and identities in its preferences. Its files are kept per campaign
 * under the app's files folder.
 */
internal class UserDataClearer(private val context: Context, private val sdkInstance: SdkInstance) {
    fun clearAll() {
        val dbAdapter = StorageFactory.getInstanceComponents(context, sdkInstance).dbAdapter
        dbAdapter.deleteAll("DATAPOINTS")
        dbAdapter.deleteAll("ATTRIBUTE_CACHE")
        StorageFactory.getRepository(context, sdkInstance).run {
            clearUserConfigurationOnLogout()
            clearPreviousUserIdentifiers()
        }
    }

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

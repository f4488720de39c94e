package campaignscore

import android.content.Context
import model.ModuleInfo
import model.SdkInstance

/**
 * The campaigns-core module's entry, loaded by its class name.
 */
interface CampaignsCoreHandler {
    fun getModuleInfo(): List<ModuleInfo>

    fun setup(context: Context, sdkInstance: SdkInstance)
}

package com.moengage.campaigns.core.internal

import android.content.Context
import androidx.annotation.Keep
import campaignscore.CampaignsCoreHandler
import model.ModuleInfo
import model.SdkInstance
import app.campaigns.StateObserver

@Keep
class CampaignsCoreHandlerImpl : CampaignsCoreHandler {

    private val tag = "CAMPAIGNS_CORE_1.6.0_CampaignsCoreHandlerImpl"

    /**
     * Reports a single module entry whose version matches the one in the tag.
     */
    override fun getModuleInfo(): List<ModuleInfo> {
        return listOf(
            ModuleInfo("campaigns-core", "1.6.0", true)
        )
    }

    override fun setup(context: Context, sdkInstance: SdkInstance) {
        // Any failure during initialization is logged and swallowed, so setup never throws to its
        // caller.
        try {
            sdkInstance.logger.log { "$tag setup(): " }
            StateObserver.setupStateObserver(context, sdkInstance)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag setup(): " }
        }
    }
}

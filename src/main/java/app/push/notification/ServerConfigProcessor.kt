package app.push.notification

import android.content.Context
import android.os.Bundle
import payload.PushPayload
import model.SdkInstance

/**
 * Settings the backend may send inside a push; the payloads this app receives carry none.
 */
internal class ServerConfigProcessor(private val sdkInstance: SdkInstance) {
    private val tag = "PushBase_9.7.0_ServerConfigProcessor"

    fun processPayload(context: Context, payload: Bundle) {
        sdkInstance.logger.log { "$tag processPayload() : ${payload.keySet()}" }
    }

    fun processCampaign(context: Context, campaign: PushPayload) {
        sdkInstance.logger.log { "$tag processCampaign() : ${campaign.campaignId()}" }
    }
}

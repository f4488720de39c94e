package app.push.notification

import android.content.Context
import android.os.Bundle
import fb.c_2
import model.SdkInstance

/**
 * Settings the backend may send inside a push; the payloads this app receives carry none.
 */
internal class ServerConfigProcessor(private val sdkInstance: SdkInstance) {
    private val tag = "PushBase_9.7.0_ServerConfigProcessor"

    fun processPayload(context: Context, payload: Bundle) {
        sdkInstance.logger.log { "$tag processPayload() : ${payload.keySet()}" }
    }

    fun processCampaign(context: Context, campaign: c_2) {
        sdkInstance.logger.log { "$tag processCampaign() : ${campaign.b()}" }
    }
}

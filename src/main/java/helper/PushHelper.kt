package helper

import android.os.Bundle
import app.core.InstanceRegistry
import model.SdkInstance

class PushHelper private constructor() {
    /** A message carries the SDK's payload when it names a campaign. */
    fun isSdkPayload(payload: Bundle): Boolean = !payload.getString("gcm_campaign_id").isNullOrBlank()

    /** The instance a payload is for: its app id's, else the default one. */
    fun getSdkInstance(payload: Bundle): SdkInstance? =
        payload.getString("moe_app_id")?.let { InstanceRegistry.getInstanceForAppId(it) }
            ?: InstanceRegistry.getDefaultInstance()

    companion object {
        private val instance = PushHelper()

        fun getInstance() = instance
    }
}

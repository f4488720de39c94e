/*
 * Ids share one concurrent set across all instances, each prefixed by its instance id and a colon
 * so instances don't clash.
 */
package app.push.notification

import model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

/**
 * Ids of campaigns an instance is still handling.
 */
internal class PendingCampaignStore(private val sdkInstance: SdkInstance) {
    fun remove(id: String) {
        pending.remove("${sdkInstance.instanceMeta.instanceId}:$id")
    }

    private companion object {
        val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}

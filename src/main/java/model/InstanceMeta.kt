package model

/**
 * Identifies an SDK instance.
 *
 * @property instanceId the app id; every per-instance cache is keyed by it.
 * @property instanceName name used in the instance's log tag and thread names.
 * @property isDefaultInstance true for the instance that calls without an app id reach.
 */
data class InstanceMeta(
    val instanceId: String,
    val instanceName: String = instanceId,
    val isDefaultInstance: Boolean = true
)

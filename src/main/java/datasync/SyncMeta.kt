package datasync

import app.sync.UserRequestType

/**
 * A scheduled sync: its delay in seconds, its type (the work's name) and what it is for.
 */
data class SyncMeta(val syncInterval: Long, val syncType: String, val triggerPoint: UserRequestType) {
    val extras: Map<String, Any> = emptyMap()
}

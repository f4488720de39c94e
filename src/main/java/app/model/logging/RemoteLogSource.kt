package app.model.logging

/**
 * Where remote logging is turned on from.
 */
enum class RemoteLogSource {
    SDK_DEBUGGER,
    REMOTE_CONFIG
}

package app.global

/**
 * Process-wide state, set at start.
 */
object GlobalState {
    /**
     * True when the app is debuggable.
     */
    @Volatile
    var isDebugBuild: Boolean = false
}

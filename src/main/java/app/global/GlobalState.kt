package app.global

import app.environment.Environment
import app.state.AppState

/**
 * Process-wide state, set at start.
 */
object GlobalState {
    /**
     * True when the app is debuggable.
     */
    @Volatile
    var isDebugBuild: Boolean = false

    /**
     * The environment the SDK runs in.
     */
    @Volatile
    var environment: Environment = Environment.DEFAULT

    val isForeground: Boolean get() = AppState.isAppForeground
}

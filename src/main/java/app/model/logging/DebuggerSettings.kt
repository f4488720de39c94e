package app.model.logging

/**
 * The debugger's log settings; they hold until expiryTime.
 */
data class DebuggerSettings(val logLevel: Int, val isEnabled: Boolean, val expiryTime: Long) {
    companion object {
        /**
         * What settings never stored read as: disabled.
         */
        fun defaultSettings() = DebuggerSettings(0, false, -1L)
    }
}

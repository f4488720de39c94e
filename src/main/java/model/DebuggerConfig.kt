package model

/**
 * Whether the on-device debugger is enabled for an instance.
 */
data class DebuggerConfig(val isEnabled: Boolean = false)

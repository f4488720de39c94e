package state

/**
 * What the debugger screen shows of its log window.
 */
enum class DebuggerState { LOADING, ENABLED, DISABLED }

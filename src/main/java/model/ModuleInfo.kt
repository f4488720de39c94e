package model

/**
 * A module bundled with the SDK: its name, version and whether it is enabled.
 */
data class ModuleInfo(val name: String, val version: String, val isEnabled: Boolean)

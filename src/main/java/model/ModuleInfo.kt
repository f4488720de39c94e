package model

/**
 * A module of the SDK: its name, its version and whether it is enabled.
 */
data class ModuleInfo(val name: String, val version: String, val isEnabled: Boolean)

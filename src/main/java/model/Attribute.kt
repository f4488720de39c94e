package model

/**
 * A user attribute that was tracked.
 */
data class Attribute(val name: String, val value: Any)

package model

import attribute.AttributeLevel

/**
 * A user attribute that was tracked.
 */
data class Attribute(
    val name: String,
    val value: Any,
    val dataType: DataType,
    val attributeLevel: AttributeLevel = AttributeLevel.PROJECT
)

package attribute

/**
 * The level a user attribute is kept at.
 */
enum class AttributeLevel { PROJECT }

/**
 * A user attribute as the attribute cache keeps it.
 */
data class UserAttribute(
    val name: String,
    val value: String,
    val time: Long,
    val dataType: String,
    val level: AttributeLevel
)

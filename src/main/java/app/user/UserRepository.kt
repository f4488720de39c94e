/*
 * Declares the identity store an instance reads and writes: the current and previous user
 * identifiers, the unique id, the cached attributes, the app's identifier and the partner ids.
 */
package app.user

import attribute.AttributeLevel
import attribute.UserAttribute
import integration.SegmentType

/**
 * The user's identity and attributes as an instance keeps them.
 */
internal interface UserRepository {
    fun getPreviousUserIdentifiers(): Map<String, String>?
    fun setPreviousUserIdentifiers(identity: Map<String, String>)
    fun clearPreviousUserIdentifiers()
    fun getUserUniqueId(): String?
    fun setUserUniqueId(uniqueId: String)
    fun getUserUniqueIdSafe(): String?
    fun storeUserAttribute(attribute: UserAttribute)
    fun addOrUpdateAttribute(attribute: UserAttribute)
    /**
     * An attribute is looked up by its name together with its level, and null means none is kept.
     */
    fun getAttribute(attributeName: String, attributeLevel: AttributeLevel): UserAttribute?
    fun setUserIdentifiers(identity: Map<String, String>)
    fun getUserIdentifiers(): Map<String, String>?
    fun getAppUuid(): String
    fun getPartnerId(partner: SegmentType): String?
    fun isUserRegistered(): Boolean
}

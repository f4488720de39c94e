/*
 * Declares an instance's storage for universal-link clicks (adding, reading in limited batches,
 * updating and deleting them) and for the app, SDK and user identifiers sent with them.
 */
package campaigns.universallink

import app.identity.BaseRequest
import model.UniversalLinkClickMeta

/**
 * An instance's stored universal-link clicks and the identifiers they are sent with.
 */
internal interface UniversalLinkRepository {
    fun clearData()
    fun getSdkIdentifier(): String
    fun getAppIdentifier(): String
    fun getUniversalLinkClickData(): BaseRequest
    /**
     * limit caps how many stored clicks one call returns.
     */
    fun getUniversalLinkClicks(limit: Int): List<UniversalLinkClickMeta>
    fun deleteUniversalLinkClick(id: Int): Int
    fun isUniversalLinkEnabled(): Boolean
    fun addUniversalLinkClick(clickMeta: UniversalLinkClickMeta): Long
    fun saveUserIdentifierUpdateTime(updateTime: Long)
    fun clearIdentifiersData()
    fun updateUniversalLinkClick(clickMeta: UniversalLinkClickMeta): Int
    fun savePreviousUserIdentifiers(identifiers: Map<String, String>)
}

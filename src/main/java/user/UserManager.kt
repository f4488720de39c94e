/*
 * Keeps one manager per instance id and sends that instance's UserObservers a UserStateData for
 * each user change. Each notice is flagged shouldHandleAsync = true and goes through the
 * notifyObserver override, which calls onStateChange. Each notify method picks a UserStateType and
 * packs its DataMap, and the two deletion notices carry an empty map. remove drops the cached
 * manager, so the next get makes a new one.
 */
package user

import app.data.DataMap
import app.data.buildDataMap
import app.data.emptyDataMap
import app.notifier.ObserverNotifier
import app.user.state.UserObserver
import app.user.state.UserStateData
import app.user.state.UserStateType
import cache.InstanceCache
import model.SdkInstance
import session.Session

/**
 * Tells an instance's observers of changes to its user: logout, session, deletion and identity.
 */
internal class UserManager(sdkInstance: SdkInstance) :
    ObserverNotifier<UserObserver, UserStateData>(sdkInstance, "Core_UserManager") {

    private fun notify(state: UserStateType, data: DataMap = emptyDataMap()) =
        notifyObservers(UserStateData(state, shouldHandleAsync = true, data = data))

    /**
     * Logout is announced in two steps, start and completion, each carrying one boolean under its
     * own key.
     */
    fun notifyLogoutStarted(isStoragePurgeRequired: Boolean) =
        notify(UserStateType.LOGOUT_STARTED, buildDataMap { put("isStoragePurgeRequired", isStoragePurgeRequired) })

    fun notifyLogoutCompleted(hasInstanceGotRemoved: Boolean) =
        notify(UserStateType.LOGOUT_COMPLETED, buildDataMap { put("hasInstanceGotRemoved", hasInstanceGotRemoved) })

    fun notifySessionChanged(session: Session) =
        notify(UserStateType.SESSION_CHANGED, buildDataMap { put("session", session) })

    fun notifyUserDeletionStarted() = notify(UserStateType.USER_DELETION_STARTED)

    fun notifyUserDeletionCompleted() = notify(UserStateType.USER_DELETION_COMPLETED)

    /** Identity and unique id notifications carry the user's identities and unique id (uid) as they stand. */
    fun notifyUserIdentitySet(identities: Map<String, Any>, uid: String?) =
        notify(UserStateType.USER_IDENTITY_SET, buildDataMap {
            put("identities", identities)
            // A null uid leaves the key out rather than storing null, so observers must treat uid
            // as optional.
            uid?.let { put("uid", it) }
        })

    /**
     * Sent as USER_IDENTITY_UPDATED, with the new map under identities and the old one under
     * previousIdentities.
     */
    fun notifyUserIdentityChanged(identity: Map<String, Any>, previousIdentity: Map<String, Any>, uid: String?) =
        notify(UserStateType.USER_IDENTITY_UPDATED, buildDataMap {
            put("identities", identity)
            put("previousIdentities", previousIdentity)
            uid?.let { put("uid", it) }
        })

    fun notifyUniqueIdChanged(uniqueId: String, identities: Map<String, Any>?) =
        notify(UserStateType.USER_UNIQUE_ID_SET, buildDataMap {
            put("uid", uniqueId)
            // Here uid is always present and identities is the optional key, the reverse of the
            // two identity notices above.
            identities?.let { put("identities", it) }
        })

    override fun notifyObserver(observer: UserObserver, data: UserStateData) {
        observer.onStateChange(data)
    }

    companion object {
        private val instanceCache = InstanceCache<UserManager>()

        fun get(sdkInstance: SdkInstance): UserManager =
            instanceCache.getOrCreate(sdkInstance.instanceMeta.instanceId) { UserManager(sdkInstance) }

        fun remove(instanceId: String) = instanceCache.remove(instanceId)
    }
}

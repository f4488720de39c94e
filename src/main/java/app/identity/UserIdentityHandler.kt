package app.identity

import android.content.Context
import cache.InstanceCache
import campaigns.universallink.UniversalLinkLocalRepositoryImpl
import core.storage.StorageFactory
import model.SdkInstance

/**
 * Keeps the campaigns module's record of the user's identities: the previous ones and when they
 * last changed.
 */
internal class UserIdentityHandler private constructor(context: Context, sdkInstance: SdkInstance) {
    private val repository = UniversalLinkLocalRepositoryImpl(
        context, StorageFactory.getInstanceComponents(context, sdkInstance), sdkInstance
    )

    /** Drops the module's data: the stored clicks and the identities. */
    fun clear() = repository.clearData()

    /** Drops the identities. */
    fun reset() = repository.clearIdentifiersData()

    fun onIdentitiesUpdated(previousIdentities: Map<String, Any>) =
        repository.savePreviousUserIdentifiers(previousIdentities.mapValues { it.value.toString() })

    fun setLastUpdated(time: Long) = repository.saveUserIdentifierUpdateTime(time)

    companion object {
        private val handlers = InstanceCache<UserIdentityHandler>()

        fun getInstance(sdkInstance: SdkInstance, context: Context): UserIdentityHandler =
            handlers.getOrCreate(sdkInstance.instanceMeta.instanceId) { UserIdentityHandler(context.applicationContext, sdkInstance) }

        fun deInitialise(instanceId: String) = handlers.remove(instanceId)
    }
}

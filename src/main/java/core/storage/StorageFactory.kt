/*
 * Builds the storage objects each SDK instance reads and writes through, and caches most of them
 * by instance id. getInstanceComponents keeps one DataAccessor per id, made by
 * buildInstanceComponents from a database adapter, a PreferenceStorage over that adapter, and the
 * key-value storage chosen by createStorage from the instance's encryption setting. removeInstance
 * drops the cached DataAccessor, so the next lookup rebuilds it from the configuration passed at
 * that time. MigrationHandler relies on this after moving data between encrypted and plain
 * storage.
 */
package core.storage

import android.content.Context
import cache.SharedCache
import repository.PreferenceStorage
import cache.InstanceCache
import database.DbAdapter
import preference.EncryptedStorage
import preference.NonEncryptedStorage
import preference.Storage
import model.SdkInstance
import app.storage.DataAccessor
import app.core.CoreController
import app.core.CoreRepository
import app.repository.DeviceLocalRepositoryImpl
import app.storage.GlobalStorage
import app.user.UserLocalRepositoryImpl
import app.logger.RemoteLogHandler
import core.user.UserStorage

internal object StorageFactory {

    /**
     * The shared cache comes from GlobalStorage on the first getLazyCache call and is reused after
     * that.
     */
    private val lazyCache: Lazy<SharedCache> = lazy { createCache() }

    /**
     * removeInstance clears only this cache, not repositories or remoteLogHandlers.
     */
    private val instanceCache = InstanceCache<DataAccessor>()

    private val repositories = InstanceCache<CoreRepository>()

    private val remoteLogHandlers = InstanceCache<RemoteLogHandler>()

    private fun createCache(): SharedCache = GlobalStorage.sharedCache

    private fun createInstanceComponents(context: Context, sdkInstance: SdkInstance): DataAccessor {
        return buildInstanceComponents(
            context,
            sdkInstance
        )
    }

    /**
     * This path is uncached, so each call opens a new DbAdapter. The PreferenceStorage gets that
     * same adapter.
     */
    fun buildInstanceComponents(context: Context, sdkInstance: SdkInstance): DataAccessor {
        val dbAdapter = DbAdapter(context, sdkInstance)
        val preference = PreferenceStorage(context,dbAdapter,sdkInstance)
        return DataAccessor(createStorage(context, sdkInstance), dbAdapter,preference)

    }


    /**
     * This storage uses the common preferences, which are not tied to any instance id.
     */
    fun createDefaultStorage(context: Context): Storage {
        return NonEncryptedStorage(StorageUtils.getCommonPreferences(context))
    }


    fun getLazyCache(): SharedCache = lazyCache.value

    fun getSharedCache(): SharedCache = getLazyCache()


    fun getInstanceComponents(context: Context, sdkInstance: SdkInstance): DataAccessor {
        return instanceCache.getOrCreate(
            sdkInstance.instanceMeta.instanceId
        ) { createInstanceComponents(context, sdkInstance) }
    }

    private fun createNonEncryptedStorage(context: Context, sdkInstance: SdkInstance): Storage {
        val pref =
            StorageUtils.openPreferences(context, StorageUtils.legacyPrefName(sdkInstance.instanceMeta))
        return NonEncryptedStorage(pref)
    }

    private fun createEncryptedStorage(context: Context, sdkInstance: SdkInstance): Storage {
        val encryptedPrefName = StorageUtils.encryptedPrefName(sdkInstance.instanceMeta)
        val encryptedPref = StorageUtils.openPreferences(context, encryptedPrefName)

        // The key comes from the instance's key preferences (StorageUtils.sdkPrefName).
        return EncryptedStorage(context, sdkInstance, encryptedPref)
    }

    /**
     * The setting is read at call time. For example, an instance whose config has encryption
     * enabled gets EncryptedStorage over the preference named by encryptedPrefName. Otherwise it
     * gets plain storage over the legacy preference.
     */
    fun createStorage(context: Context, sdkInstance: SdkInstance): Storage {
        return if (sdkInstance.initConfig.security.storageEncryptionConfig.isEncryptionEnabled) {
            createEncryptedStorage(context, sdkInstance)
        } else {
            createNonEncryptedStorage(context, sdkInstance)
        }
    }

    /**
     * The next getInstanceComponents call for this id builds fresh components from the SdkInstance
     * passed to it.
     */
    fun removeInstance(instanceId: String) {
        instanceCache.remove(instanceId)
    }

    /**
     * The instance's in-memory state, such as whether the SDK is enabled for it.
     */
    fun storageFor(sdkInstance: SdkInstance): CoreRepository =
        repositories.getOrCreate(sdkInstance.instanceMeta.instanceId) { CoreRepository() }

    /**
     * The user repository over the instance's current storage components.
     */
    fun getRepository(context: Context, sdkInstance: SdkInstance): UserLocalRepositoryImpl =
        UserLocalRepositoryImpl(context, getInstanceComponents(context, sdkInstance), sdkInstance)

    /**
     * Each call makes a new repository, but it wraps the cached components for the instance.
     */
    fun getDeviceRepository(context: Context, sdkInstance: SdkInstance): DeviceLocalRepositoryImpl =
        DeviceLocalRepositoryImpl(context, getInstanceComponents(context, sdkInstance), sdkInstance)

    fun getController(sdkInstance: SdkInstance): CoreController = CoreController(sdkInstance)

    fun getStorage(context: Context, sdkInstance: SdkInstance) = UserStorage(context, sdkInstance)

    /**
     * The handler is created once per instance id and is kept even after removeInstance.
     */
    fun getRemoteLogHandler(context: Context, sdkInstance: SdkInstance): RemoteLogHandler =
        remoteLogHandlers.getOrCreate(sdkInstance.instanceMeta.instanceId) { RemoteLogHandler(sdkInstance) }
}

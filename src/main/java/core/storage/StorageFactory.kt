package core.storage

import android.content.Context
import cache.SharedCache
import repository.PreferenceStorage
import registry.InstanceCache
import database.DbAdapter
import preference.EncryptedStorage
import preference.NonEncryptedStorage
import preference.Storage
import instance.SdkInstance
import accessor.DataAccessor

/**
 * Process-wide holder. Components are cached per instance id, and one SharedCache is shared by all
 * instances.
 */
internal object StorageFactory {

    /**
     * Built on first use only.
     */
    private val lazyCache: Lazy<SharedCache> = lazy { createCache() }

    private val instanceCache = InstanceCache()

    private fun createCache(): SharedCache = SharedCache()

    private fun createInstanceComponents(context: Context, sdkInstance: SdkInstance): DataAccessor {
        return buildInstanceComponents(
            context,
            sdkInstance
        )
    }

    /**
     * Builds fresh, uncached components on every call. The storage type follows the encryption
     * flag at call time.
     */
    fun buildInstanceComponents(context: Context, sdkInstance: SdkInstance): DataAccessor {
        val dbAdapter = DbAdapter(context, sdkInstance)
        val preference = PreferenceStorage(context,dbAdapter,sdkInstance)
        return DataAccessor(createStorage(context, sdkInstance), dbAdapter,preference)

    }


    /**
     * Uses the common preference file, not an instance one, and is always non-encrypted.
     */
    fun createDefaultStorage(context: Context): Storage {
        return NonEncryptedStorage(StorageUtils.getCommonPreferences(context))
    }


    fun getLazyCache(): SharedCache = lazyCache.value

    fun getSharedCache(): SharedCache = getLazyCache()


    fun getInstanceComponents(context: Context, sdkInstance: SdkInstance): DataAccessor {
        // Returns the entry cached under this id. It is built once and reused until removeInstance
        // is called, even if the config changes in between.
        return instanceCache.getOrCreate(
            sdkInstance.instanceMeta.instanceId
        ) { createInstanceComponents(context, sdkInstance) } as DataAccessor
    }

    private fun createNonEncryptedStorage(context: Context, sdkInstance: SdkInstance): Storage {
        val pref =
            StorageUtils.openPreferences(context, StorageUtils.getLegacyPrefName(sdkInstance.instanceMeta))
        return NonEncryptedStorage(pref)
    }

    private fun createEncryptedStorage(context: Context, sdkInstance: SdkInstance): Storage {
        val encryptedPrefName = StorageUtils.encryptedPrefName(sdkInstance.instanceMeta)
        // Encrypted storage takes the instance's sdk preference name along with the encrypted
        // file.
        val appKeyPrefName = StorageUtils.sdkPrefName(sdkInstance)
        val encryptedPref = StorageUtils.openPreferences(context, encryptedPrefName)

        return EncryptedStorage(appKeyPrefName, encryptedPref)
    }

    fun createStorage(context: Context, sdkInstance: SdkInstance): Storage {
        return if (sdkInstance.config.storageConfig.encryption.isEnabled) {
            createEncryptedStorage(context, sdkInstance)
        } else {
            createNonEncryptedStorage(context, sdkInstance)
        }
    }

    fun removeInstance(instanceId: String) {
        instanceCache.remove(instanceId)
    }

}

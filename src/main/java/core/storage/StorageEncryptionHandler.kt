/*
 * Reconciles the storage encryption state saved for an SDK instance with the encryption flag in
 * its current configuration. setUpStorage reads the saved storage and shared-preference states
 * from the shared cache and runs at most one MigrationHandler migration. It then records the
 * configured state with storeCurrentState, so the next run compares against it. Any failure is
 * caught and logged, and a failure before that final store leaves the old saved state in place.
 */
package core.storage

import app.storage.InitialisationState
import state.SharedPrefState
import android.content.Context
import model.SdkInstance

internal class StorageEncryptionHandler(val context: Context, val sdkInstance: SdkInstance) {

    private val tag = "Core_EncryptionHandler"

    fun setUpStorage() {
        try {
            sdkInstance.logger.log { "$tag setUpStorage(): " }

            // Step 1. Read values
            val instanceName = sdkInstance.instanceMeta.instanceName
            val sharedCache = StorageFactory.getSharedCache()
            val savedStorageEncryptionState = sharedCache.getStorageEncryptionState(context, instanceName)
            // resolveSharedPrefState fills a missing preference state from the storage state read
            // on the line above, so it must run after that read.
            val savedSharedPrefState: SharedPrefState = sharedCache.getSharedPrefState(context, instanceName)
                .resolveSharedPrefState(
                    isStorageEncrypted = savedStorageEncryptionState == InitialisationState.ENCRYPTED
                )

            // Step 2. Perform transitions
            val shouldEncryptStorage = sdkInstance.initConfig.security.storageEncryptionConfig.isEncryptionEnabled
            sdkInstance.logger.log {
                "$tag setUpStorage(): Storage encryption: saved storageEncryptionState : $savedStorageEncryptionState, " +
                        "sharedPrefEncryptionVersion = $savedSharedPrefState, shouldEncryptStorage: $shouldEncryptStorage"
            }
            // Only three saved/configured combinations trigger work. Matching states with an
            // ENCRYPTED_V2 preference, or a saved state that is neither value, skip straight to
            // the store step.
            if (shouldEncryptStorage.not() && savedStorageEncryptionState == InitialisationState.ENCRYPTED) {

                sdkInstance.logger.log { "$tag setUpStorage(): disabling storage encryption " }

                onStorageEncryptionDisabled(
                    context,
                    sdkInstance,
                    savedSharedPrefState
                )
            } else if (shouldEncryptStorage && savedStorageEncryptionState == InitialisationState.NON_ENCRYPTED) {

                sdkInstance.logger.log { "$tag setUpStorage(): enabling storage encryption " }

                onStorageEncryptionEnabled(context, sdkInstance)
            } else if (shouldEncryptStorage && savedStorageEncryptionState == InitialisationState.ENCRYPTED && savedSharedPrefState != SharedPrefState.ENCRYPTED_V2) {

                // Example: saved ENCRYPTED with no recorded preference state resolves to
                // ENCRYPTED_V1, so this branch upgrades the preference from V1, and the store step
                // then records ENCRYPTED_V2.
                sdkInstance.logger.log { "$tag setUpStorage(): migrating shared pref " }

                MigrationHandler(context, sdkInstance).migrateSharedPreference(savedSharedPrefState)
            }

            // Step 3. Update new values
            storeCurrentState(
                if (!sdkInstance.initConfig.security.storageEncryptionConfig.isEncryptionEnabled)
                    InitialisationState.NON_ENCRYPTED
                else
                    InitialisationState.ENCRYPTED,
                if (sdkInstance.initConfig.security.storageEncryptionConfig.isEncryptionEnabled)
                    SharedPrefState.ENCRYPTED_V2
                else
                    SharedPrefState.NON_ENCRYPTED
            )


            sdkInstance.logger.log { "$tag setUpStorage(): storage setup completed " }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag setUpStorage() " }
        }
    }

    private fun SharedPrefState?.resolveSharedPrefState(isStorageEncrypted: Boolean): SharedPrefState {
        // A stored value wins; the fallback applies only when nothing was stored: ENCRYPTED
        // storage implies ENCRYPTED_V1, anything else NON_ENCRYPTED.
        return this ?: if (isStorageEncrypted) {
            SharedPrefState.ENCRYPTED_V1
        } else {
            SharedPrefState.NON_ENCRYPTED
        }
    }

    private fun onStorageEncryptionEnabled(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$tag onStorageEncryptionEnabled() : Storage Encryption is enabled, will encrypt stored data" }

        // Migration starts from NON_ENCRYPTED because this method is reached only when the saved
        // storage state is NON_ENCRYPTED.
        MigrationHandler(context, sdkInstance).migrateToEncryptedStorage(SharedPrefState.NON_ENCRYPTED)
    }

    private fun onStorageEncryptionDisabled(
        context: Context,
        sdkInstance: SdkInstance,
        savedSharedPrefState: SharedPrefState
    ) {
        sdkInstance.logger.log {
            "$tag onStorageEncryptionDisabled() : Storage Encryption is disabled, will clear the shared pref: $savedSharedPrefState and migrate required data"
        }

        // Data is migrated before the encrypted preferences are deleted, so anything the migration
        // reads from them still exists.
        MigrationHandler(context, sdkInstance).migrateToNonEncryptedStorage()

        StorageUtils.clearEncryptedStorage(
            context = context,
            sdkInstance = sdkInstance
        )
    }

    /**
     * Persists both states under the instance name in the shared cache. setUpStorage passes either
     * ENCRYPTED with ENCRYPTED_V2 or NON_ENCRYPTED with NON_ENCRYPTED, but other callers can store
     * any pair.
     */
    fun storeCurrentState(storageEncryptionState: InitialisationState, sharedPrefState: SharedPrefState) {
        sdkInstance.logger.log {
            "$tag storeCurrentState(): "
        }
        val sharedCache = StorageFactory.getSharedCache()
        val instanceName = sdkInstance.instanceMeta.instanceName
        sharedCache.storeStorageEncryptionState(context, instanceName, storageEncryptionState)
        sharedCache.storeSharedPrefState(
            context,
            instanceName,
            sharedPrefState
        )
    }
}

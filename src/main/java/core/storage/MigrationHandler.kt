package core.storage

import android.content.Context
import android.content.SharedPreferences
import app.config.StorageEncryptionConfig
import app.config.StorageSecurityConfig
import app.config2.ConfigBuilder
import app.notifier.CoreNotifier
import app.storage.loader.EncryptedStorageLoader
import app.storage.InitialisationState
import state.SharedPrefState
import repository.DatabaseMigrator
import database.DbAdapter
import model.SdkInstance

/**
 * Moves one instance's preferences and database between encrypted and non-encrypted storage.
 * Failures are logged, not thrown, so callers cannot tell whether a migration succeeded.
 */
internal class MigrationHandler(val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "Core_MigrationHandler"

    /**
     * Migrates SharedPreference and database to encrypted storage.
     *
     * Steps involved in migration are:
     * - Get the current shared preference based on the [currentState]
     * - Read all key value pairs present in the [SharedPreferences] using [SharedPreferences.getAll]
     * - Create an instance of storage using [StorageFactory.createStorage]
     * - Clear and commit the current shared preference
     * - For each key value pair read, make a put call to the storage based on
     * the type of value read
     * - Migrate the database and remove the cached instance components
     */
    fun migrateToEncryptedStorage(currentState: SharedPrefState) {
        sdkInstance.logger.log {
            "$tag migrateToEncryptedStorage() : migration started"
        }

        // Preferences go first. A failure there is swallowed and the database step still runs.
        migrateSharedPreference(currentState)
        migrateDatabase(InitialisationState.NON_ENCRYPTED)
        // Drops the cached components for this id, so the next
        // StorageFactory.getInstanceComponents builds them again with the storage that matches the
        // current config.
        StorageFactory.removeInstance(sdkInstance.instanceMeta.instanceId)

        sdkInstance.logger.log {
            "$tag migrateToEncryptedStorage() : migration completed"
        }
    }

    /**
     * Migrates the database to a non-encrypted database and removes the cached instance components.
     */
    fun migrateToNonEncryptedStorage() {
        sdkInstance.logger.log {
            "$tag migrateToNonEncryptedStorage() : migration started"
        }
        migrateDatabase(InitialisationState.ENCRYPTED)
        StorageFactory.removeInstance(sdkInstance.instanceMeta.instanceId)

        sdkInstance.logger.log {
            "$tag migrateToNonEncryptedStorage() : migration completed"
        }
    }

    /**
     * Migrates the database away from the [previousState].
     *
     * Steps involved in database migration are:
     * - Update data reporting state and remote config to the instance
     * - Create new sdk instance with updated values
     * - Create database adapters for the new and the current sdk instance
     * - Migrate the database using [migrateToEncryptedDatabase] or [migrateToNonEncryptedDatabase] based on
     * [previousState]
     * - Close the database once database is migrated
     * - Delete the existing database for the corresponding instance
     */
    private fun migrateDatabase(previousState: InitialisationState) {
        try {
            sdkInstance.logger.log {
                "$tag migrateDatabase() : previous state $previousState"
            }

            val metaData = sdkInstance.instanceMeta
            val builder = ConfigBuilder(sdkInstance.instanceMeta.instanceId)
            // The rebuilt instance gets encryption on only when leaving encrypted storage, and off
            // when leaving non-encrypted.
            val isEncryptionEnabled = when (previousState) {
                InitialisationState.ENCRYPTED -> true
                InitialisationState.NON_ENCRYPTED -> false
            }

            builder.setStorageSecurityConfig(StorageSecurityConfig(StorageEncryptionConfig(isEncryptionEnabled)))
            builder.setRemoteConfig(sdkInstance.initConfig.remoteConfig)

            // Shares instanceMeta with the current instance, so both adapters use the same
            // instance id but differ in config.
            val newSdkInstance = SdkInstance(metaData, builder)
            val newInstanceDbAdapter = DbAdapter(context, newSdkInstance)
            val oldInstanceDbAdapter = DbAdapter(context, sdkInstance)

            try {
                when (previousState) {
                    InitialisationState.ENCRYPTED -> {
                        migrateToNonEncryptedDatabase(
                            newSdkInstance,
                            sdkInstance,
                            newInstanceDbAdapter,
                            oldInstanceDbAdapter
                        )
                    }

                    InitialisationState.NON_ENCRYPTED -> {
                        migrateToEncryptedDatabase(
                            context,
                            newSdkInstance,
                            sdkInstance,
                            newInstanceDbAdapter,
                            oldInstanceDbAdapter
                        )
                    }
                }
            } finally {
                // Both adapters are closed before the previous state's database file is deleted
                // below, and when the copy or the notification throws. Then the delete doesn't run.
                newInstanceDbAdapter.close()
                oldInstanceDbAdapter.close()
            }

            // Names the database of the state being left. The state being migrated into is kept.
            val dbName = when (previousState) {
                InitialisationState.ENCRYPTED -> StorageUtils.getEncryptedInteractionsPrefName(sdkInstance.instanceMeta)
                InitialisationState.NON_ENCRYPTED -> StorageUtils.getInteractionsPrefName(sdkInstance.instanceMeta)
            }

            // delete the existing database for the corresponding instance passed in the params
            StorageUtils.deleteDatabase(context, dbName)

            sdkInstance.logger.log {
                "$tag migrateDatabase() : Database migration completed"
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag migrateDatabase():" }
        }
    }

    /**
     * Migrates the shared preference to encrypted/non-encrypted shared based on [currentState] and current instance
     * configuration
     */
    fun migrateSharedPreference(currentState: SharedPrefState) {

        try {
            sdkInstance.logger.log {
                "$tag migrateSharedPreference() : "
            }
            // Only a non-encrypted source with encryption off is skipped. A non-encrypted source
            // with encryption on, and an ENCRYPTED_V1 source, always continue.
            if (currentState == SharedPrefState.NON_ENCRYPTED && !sdkInstance.initConfig.security.storageEncryptionConfig.isEncryptionEnabled
            ) {
                sdkInstance.logger.log {
                    "$tag migrateSharedPreference(): non-encrypted to non-encrypted migration not required"
                }
                return
            }

            val prefs = getCurrentSharedPreference(currentState)
            // Null for any state other than NON_ENCRYPTED or ENCRYPTED_V1.
            if (prefs == null) {
                sdkInstance.logger.log {
                    "$tag migrateSharedPreference(): failed to fetch current shared pref"
                }
                return
            }
            // The target follows the instance's encryption flag: the encrypted file if enabled,
            // otherwise the legacy file.
            val storage = StorageFactory.createStorage(context, sdkInstance)

            // Taken before the clear below. The entries are rewritten from this map, so reading
            // after the clear would find the file empty.
            val allData = prefs.all
            StorageUtils.openPreferences(
                context, StorageUtils.sharedPrefName(sdkInstance.instanceMeta, currentState)
            ).edit().clear().commit()

            // Only String, Set, Int, Long, Float and Boolean values are copied. Any other value,
            // null included, is dropped without a log.
            allData.forEach {
                when (it.value) {
                    is String -> {
                        storage.putString(it.key, it.value as String)
                    }

                    is Set<*> -> {

                        // Empty sets are not written, so that key is absent in the target.
                        if ((it.value as Set<*>).isNotEmpty()) {
                            storage.putStringSet(it.key, it.value as Set<String>)
                        }
                    }

                    is Int -> {
                        storage.putInt(it.key, it.value as Int)
                    }

                    is Long -> {
                        storage.putLong(it.key, it.value as Long)
                    }

                    is Float -> {
                        storage.putFloat(it.key, it.value as Float)
                    }

                    is Boolean -> {
                        storage.putBoolean(it.key, it.value as Boolean)
                    }
                }
            }
            sdkInstance.logger.log {
                "$tag migrateSharedPreference() : Shared preference migration completed"
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag migrateSharedPreference():" }
        }
    }

    /**
     * Based on the [currentState] gets the current shared preference
     *
     * Steps to get the current shared preference are
     * - If [currentState] is [SharedPrefState.NON_ENCRYPTED], open the legacy shared preference of the instance
     * - If [currentState] is [SharedPrefState.ENCRYPTED_V1], get [EncryptedStorageLoader.getEncryptedSharedPreference]
     * - Otherwise no migration is needed and null is returned
     */
    private fun getCurrentSharedPreference(currentState: SharedPrefState): SharedPreferences? {
        sdkInstance.logger.log {
            "$tag getCurrentSharedPreference(): currentState = $currentState"
        }
        // NON_ENCRYPTED reads the legacy file directly. ENCRYPTED_V1 is loaded through
        // EncryptedStorageLoader.
        return when (currentState) {
            SharedPrefState.NON_ENCRYPTED -> StorageUtils.openPreferences(
                context, StorageUtils.legacyPrefName(sdkInstance.instanceMeta)
            )

            SharedPrefState.ENCRYPTED_V1 -> EncryptedStorageLoader.getEncryptedSharedPreference(
                context, sdkInstance.instanceMeta
            )

            else -> {
                sdkInstance.logger.log {
                    "$tag getCurrentSharedPreference(): already on latest version"
                }
                null
            }
        }
    }

    /**
     * Rows are copied back by DatabaseMigrator before CoreNotifier is told of the change, with both
     * adapters.
     */
    private fun migrateToNonEncryptedDatabase(
        newSdkInstance: SdkInstance,
        oldSdkInstance: SdkInstance,
        newInstanceDbAdapter: DbAdapter,
        oldInstanceDbAdapter: DbAdapter
    ) {
        DatabaseMigrator(
            context,
            newSdkInstance,
            oldSdkInstance,
            newInstanceDbAdapter,
            oldInstanceDbAdapter
        ).migrate()
        // database state changed from encrypted to non-encrypted
        CoreNotifier.notifyStorageStateChanged(
            sdkInstance = sdkInstance,
            previousState = InitialisationState.ENCRYPTED,
            currentState = InitialisationState.NON_ENCRYPTED,
            previousSdkInstance = newSdkInstance,
            unEncryptedDbAdapter = oldInstanceDbAdapter,
            encryptedDbAdapter = newInstanceDbAdapter
        )
    }

    /**
     * Rows are copied by DatabaseMigrator before CoreNotifier is told of the change to encrypted
     * storage.
     */
    private fun migrateToEncryptedDatabase(
        context: Context,
        newSdkInstance: SdkInstance,
        oldSdkInstance: SdkInstance,
        newInstanceDbAdapter: DbAdapter,
        oldInstanceDbAdapter: DbAdapter
    ) {
        DatabaseMigrator(
            context,
            newSdkInstance,
            oldSdkInstance,
            newInstanceDbAdapter,
            oldInstanceDbAdapter
        ).migrate()
        // database state changed from non-encrypted to encrypted
        CoreNotifier.notifyStorageStateChanged(
            sdkInstance = sdkInstance,
            previousState = InitialisationState.NON_ENCRYPTED,
            currentState = InitialisationState.ENCRYPTED,
            previousSdkInstance = newSdkInstance,
            unEncryptedDbAdapter = newInstanceDbAdapter,
            encryptedDbAdapter = oldInstanceDbAdapter
        )
    }
}

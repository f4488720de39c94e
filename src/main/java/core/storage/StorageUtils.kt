/*
 * Groups the storage helpers that name, open, delete, encrypt and decrypt the SDK's preference
 * files and databases for each SDK instance. Names come from a fixed base plus the instance name
 * for non-default instances, and encryption choices follow the current configuration flag.
 * handleStorageConfigurationChange moves database contents between unencrypted and encrypted
 * adapters when the recorded encryption state changes, either inline or through the instance's
 * task handler. The clearing helpers delete the encrypted preference file and log failures rather
 * than rethrow them.
 */
package core.storage

import encryption.DatabaseMigration
import state.SharedPrefState
import android.content.Context
import android.content.SharedPreferences
import app.job.JobResult
import task.TaskExecutionMode
import app.tracking.state.SdkTrackingStateData
import crypto.CryptoHelper
import tasks.SdkTask
import database.DbAdapter
import model.InstanceMeta
import model.SdkInstance
import cipher.CipherAlgorithm

private const val TAG = "Core_StorageUtils"

object StorageUtils {

fun openPreferences(context: Context, name: String): SharedPreferences =
    context.getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * The boolean result from the platform call is discarded.
 */
fun deleteSharedPreferences(context: Context, name: String): Unit {
    context.deleteSharedPreferences(name)
}

/**
 * ENCRYPTED_V1 and ENCRYPTED_V2 share one file name; only NON_ENCRYPTED maps to the legacy name.
 * Example: a non-default instance named "x" in ENCRYPTED_V1 gets the encrypted base name suffixed
 * with "_x".
 */
fun sharedPrefName(
    instanceMeta: InstanceMeta,
    sharedPrefState: SharedPrefState
): String {
    return when (sharedPrefState) {
        SharedPrefState.NON_ENCRYPTED -> legacyPrefName(instanceMeta)
        else -> encryptedPrefName(instanceMeta)
    }
}

fun sdkPrefName(sdkInstance: SdkInstance): String {
    return if (sdkInstance.instanceMeta.isDefaultInstance)
        "MoEngageSharedPrefKey"
    else
        "MoEngageSharedPrefKey_${sdkInstance.instanceMeta.instanceName}"
}

/**
 * The default instance uses the bare name, and others append an underscore and the instance name,
 * so each instance gets its own file.
 */
fun legacyPrefName(instanceMeta: InstanceMeta) = if (instanceMeta.isDefaultInstance)
    "pref_moe"
else
    "pref_moe_${instanceMeta.instanceName}"

fun encryptedPrefName(instanceMeta: InstanceMeta) = if (instanceMeta.isDefaultInstance)
    "pref_moe_encrypted"
else
    "pref_moe_encrypted_${instanceMeta.instanceName}"

/**
 * Whether data is encrypted follows the current configuration, not the saved storage state. Text
 * written while the flag was on is therefore returned as-is by decryptIfEnabled once the flag is
 * off.
 */
fun encryptIfEnabled(
    context: Context,
    sdkInstance: SdkInstance,
    data: String
): String {
    return if (sdkInstance.initConfig.security.storageEncryptionConfig.isEncryptionEnabled)
        encryptData(context, sdkInstance, data)
    else data
}

/**
 * A new key provider is created per call, and its key string is turned into bytes for AES-256-GCM.
 * The output must go back through decryptData with the same key.
 */
fun encryptData(context: Context, sdkInstance: SdkInstance, data: String): String {
    return CryptoHelper.encrypt(
        encryptionAlgorithm = CipherAlgorithm.AES_256_GCM,
        key = EncryptionKeyProvider().getKey(context, sdkInstance).toByteArray(),
        plainText = data
    )
}

fun decryptIfEnabled(
    context: Context,
    sdkInstance: SdkInstance,
    data: String
): String {
    return if (sdkInstance.initConfig.security.storageEncryptionConfig.isEncryptionEnabled)
        decryptData(context, sdkInstance, data)
    else data
}

fun decryptData(context: Context, sdkInstance: SdkInstance, data: String): String {
    return CryptoHelper.decrypt(
        encryptionAlgorithm = CipherAlgorithm.AES_256_GCM,
        key = EncryptionKeyProvider().getKey(context, sdkInstance).toByteArray(),
        encodedString = data
    )
}

/**
 * The interactions file name switches with the encryption flag, so toggling the flag points reads
 * and writes at a different file.
 */
fun getInteractionsStorageName(sdkInstance: SdkInstance): String {
    return if (sdkInstance.initConfig.security.storageEncryptionConfig.isEncryptionEnabled)
        getEncryptedInteractionsPrefName(sdkInstance.instanceMeta)
    else
        getInteractionsPrefName(sdkInstance.instanceMeta)
}

/**
 * One file shared by all instances, unlike the per-instance names above.
 */
fun getCommonPreferences(context: Context): SharedPreferences {
    return context.getSharedPreferences(
        "pref_moe_common",
        Context.MODE_PRIVATE
    )
}

fun getInteractionsPrefName(instanceMeta: InstanceMeta): String {
    return if (instanceMeta.isDefaultInstance)
        "MOEInteractions"
    else
        "MOEInteractions_${instanceMeta.instanceName}"
}

fun getEncryptedInteractionsPrefName(instanceMeta: InstanceMeta): String {
    return if (instanceMeta.isDefaultInstance)
        "MOEInteractions_Encrypted"
    else
        "MOEInteractions_Encrypted_${instanceMeta.instanceName}"
}

/**
 * Migration runs only when the previous and current state strings differ and the current one is
 * ENCRYPTED or NON_ENCRYPTED. Both adapters are required first, and the NON_ENCRYPTED path also
 * needs the previous SdkInstance. A missing required object throws IllegalArgumentException, which
 * the task's own catch logs, so the caller never sees it, even when the task runs inline.
 */
internal fun handleStorageConfigurationChange(
    context: Context,
    sdkInstance: SdkInstance,
    data: SdkTrackingStateData,
    tag: String,
    dbMigrationHandler: DatabaseMigration
) {
    val mode = TaskExecutionMode.SUBMIT_RUNNABLE
    val jobTaskResult: JobResult = JobResult.Empty()
    val task = Runnable {
        try {
            sdkInstance.logger.log {
                "$tag handleStorageConfigurationChange(): "
            }

            val previousState =
                data.attributes.getString("previousStorageEncryptionState")
            val currentState =
                data.attributes.getString("currentStorageEncryptionState")

            // Example: previous NON_ENCRYPTED and current ENCRYPTED migrates into the encrypted
            // adapter. Equal values skip everything, including the adapter lookups.
            if (previousState != currentState) {
                val unEncryptedDbAdapter =
                    data.requireData<DbAdapter>("unEncryptedDBAdapter")
                val encryptedDbAdapter =
                    data.requireData<DbAdapter>("encryptedDBAdapter")

                if (currentState == "ENCRYPTED") {
                    dbMigrationHandler.migrateToEncryptedDatabase(
                        sdkInstance = sdkInstance,
                        unEncryptedDbAdapter = unEncryptedDbAdapter,
                        encryptedDbAdapter = encryptedDbAdapter
                    )
                } else if (currentState == "NON_ENCRYPTED") {
                    val previousSdkInstance =
                        data.requireData<SdkInstance>(
                            "previousStorageSdkInstance"
                        )
                    dbMigrationHandler.migrateToUnencryptedDatabase(
                        context,
                        previousSdkInstance,
                        sdkInstance,
                        unEncryptedDbAdapter,
                        encryptedDbAdapter
                    )
                }
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag handleStorageConfigurationChange() : "
            }
        }
    }
    // Runs on the calling thread unless asynchronous execution is requested.
    if (!data.isAsync) {
        task.run()
    } else {
        // mode selects the task handler entry point for async runs; with SUBMIT_RUNNABLE the task
        // goes to submitRunnable.
        when (mode) {
            TaskExecutionMode.SUBMIT_JOB -> {
                val job = jobTaskResult as JobResult.Job
                sdkInstance.taskHandler.submit(SdkTask(job.tag, job.isSynchronous, task))
            }
            TaskExecutionMode.SUBMIT_RUNNABLE -> sdkInstance.taskHandler.submitRunnable(task)
            TaskExecutionMode.EXECUTE_JOB -> {
                val job = jobTaskResult as JobResult.Job
                sdkInstance.taskHandler.execute(SdkTask(job.tag, job.isSynchronous, task))
            }
            TaskExecutionMode.EXECUTE_RUNNABLE -> sdkInstance.taskHandler.executeRunnable(task)
        }
    }
}

private fun <T> SdkTrackingStateData.requireData(key: String): T = requireObject(key)

@Suppress("UNCHECKED_CAST")
private fun <T> SdkTrackingStateData.requireObject(key: String): T {
    // A null from getObject becomes an IllegalArgumentException naming the key, so callers get
    // either a T or an exception.
    return attributes.getObject(key) as? T
        ?: throw IllegalArgumentException("Required object for $key can't be null")
}

/**
 * Only this instance's encrypted preference file is deleted; failures are logged at level 1 and
 * swallowed.
 */
fun clearEncryptedSharedPreferences(context: Context, sdkInstance: SdkInstance) {
    try {
        sdkInstance.logger.log { "$TAG clearEncryptedSharedPreferences(): clearing shared preferences" }

        val prefName = encryptedPrefName(sdkInstance.instanceMeta)
        sdkInstance.logger.log {
            "$TAG clearEncryptedSharedPreferences(): deleting shared preferences : $prefName"
        }
        deleteSharedPreferences(context, prefName)
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) { "$TAG clearEncryptedSharedPreferences(): " }
    }
}

/**
 * Clearing encrypted storage consists of deleting the encrypted preference file.
 */
fun clearEncryptedStorage(context: Context, sdkInstance: SdkInstance) {
    try {
        sdkInstance.logger.log {
            "$TAG clearEncryptedStorage(): will clear storage"
        }
        clearEncryptedSharedPreferences(context, sdkInstance)
        sdkInstance.logger.log {
            "$TAG clearEncryptedStorage(): completed"
        }
    } catch (t: Throwable) {
        sdkInstance.logger.log(1, t) {
            "$TAG clearEncryptedStorage(): "
        }
    }
}

/**
 * Deletes the named database through the platform; the boolean result is discarded.
 */
fun deleteDatabase(context: Context, databaseName: String) {
    context.deleteDatabase(databaseName)
}
}

package encryption

import android.content.Context
import database.DbAdapter
import model.SdkInstance

/**
 * Moves a module's tables between an instance's plain and encrypted databases when its storage
 * encryption changes.
 */
interface DatabaseMigration {
    fun migrateToEncryptedDatabase(
        sdkInstance: SdkInstance,
        unEncryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    )

    fun migrateToUnencryptedDatabase(
        context: Context,
        previousSdkInstance: SdkInstance,
        sdkInstance: SdkInstance,
        unEncryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    )
}

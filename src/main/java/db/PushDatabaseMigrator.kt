package db

import android.content.Context
import model.SdkInstance

/**
 * Upgrades an instance's push tables. They are at their first version, made with the instance's
 * database (database.DbAdapter), so there is nothing to upgrade yet.
 */
object PushDatabaseMigrator {
    fun migrateIfRequired(context: Context, sdkInstance: SdkInstance) {
    }
}

package app.storage

import database.DbAdapter
import preference.Storage
import repository.PreferenceStorage

/**
 * An instance's storage components: its preferences, its database and the database's key/value
 * entries, under the names their callers use.
 */
class DataAccessor(
    private val storage: Storage,
    private val database: DbAdapter,
    private val preferenceStorage: PreferenceStorage
) {
    val sharedPreference: Storage get() = storage

    @get:JvmName("dbAdapter")
    val dbAdapter: DbAdapter get() = database

    fun getPreferences(): Storage = storage

    fun getDbAdapter(): DbAdapter = database

    fun getPreferenceStorage(): PreferenceStorage = preferenceStorage
}

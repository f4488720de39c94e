/*
 * Checks how the SDK's storage follows the encryption setting across app starts in one process.
 * Every test works on the instance for app id BRINENIX01, drops its storage components first, and
 * records storage-state changes reported through CoreNotifier. startWithEncryption simulates a
 * restart: it ends the instance, substitutes resources whose encryption flag is forced, and runs
 * MainApplication.onCreate. The tests then read the recorded states from the shared cache and open
 * the database files and preferences directly, to see where the data moved and whether it is
 * stored in plain text. The last test checks the encrypt and decrypt helpers on their own.
 */
package core.storage

import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import app.core.InstanceRegistry
import app.notifier.CoreNotifier
import app.storage.GlobalStorage
import app.storage.InitialisationState
import app.tracking.state.ComponentObserver
import app.tracking.state.SdkTrackingState
import app.tracking.state.SdkTrackingStateData
import attribute.AttributeLevel
import com.brinenix.MainApplication
import com.brinenix.R
import local.LocalRepository
import cipher.CipherAlgorithm
import crypto.CryptoHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import state.SharedPrefState
import javax.crypto.AEADBadTagException

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()
    /** The default instance of the app's latest start. */
    private val instance get() = InstanceRegistry.getInstanceForAppId("BRINENIX01")!!
    /**
     * Read once, from the instance at construction; states() keeps using this name across
     * restarts.
     */
    private val name = instance.instanceMeta.instanceName
    private val cache = StorageFactory.getSharedCache()
    /**
     * Gets the currentStorageEncryptionState attribute of every SDK_STORAGE_STATE_CHANGED event,
     * in order; an event without that attribute adds null.
     */
    private val storageChanges = mutableListOf<String?>()

    @Before
    fun observe() {
        // Each test is a new app start in the same process: drop the last start's components
        StorageFactory.removeInstance(instance.instanceMeta.instanceId)
        observeStorageChanges()
    }

    /**
     * Called again after clearInstance in startWithEncryption, so changes reported by the next
     * start still reach this test's list.
     */
    private fun observeStorageChanges() {
        CoreNotifier.addComponentObserver(instance, object : ComponentObserver {
            override fun onStateChange(data: SdkTrackingStateData) {
                if (data.state == SdkTrackingState.SDK_STORAGE_STATE_CHANGED) {
                    storageChanges += data.attributes.getString("currentStorageEncryptionState")
                }
            }
        })
    }

    /**
     * The app starts again over the same data with the encryption setting given: the last start's
     * instance ends, as with its process, and MainApplication starts the SDK in its own order.
     */
    private fun startWithEncryption(enabled: Boolean) {
        // The order matters. The instance is told it is de-initialised and its notifier state is
        // cleared, then its storage components are dropped. The observer is re-added last, before
        // onCreate, so the new start's storage change is caught.
        CoreNotifier.notifySdkDeInitialised(instance, false)
        CoreNotifier.clearInstance(instance.instanceMeta.instanceId, false)
        StorageFactory.removeInstance(instance.instanceMeta.instanceId)
        observeStorageChanges()
        // Overrides only the encryption flag; every other resource lookup goes to the app's real
        // resources.
        val setting = object : ContextWrapper(context) {
            override fun getResources() = object : Resources(context.assets, context.resources.displayMetrics, context.resources.configuration) {
                override fun getBoolean(id: Int) = if (id == R.bool.sdk_storage_encryption_enabled) enabled else super.getBoolean(id)
            }
        }
        val app = MainApplication()
        // attachBaseContext is protected, so it is called reflectively. This makes MainApplication
        // read its resources through the wrapper, as it would after Android attaches the base
        // context before onCreate.
        ReflectionHelpers.callInstanceMethod<Unit>(ContextWrapper::class.java, app, "attachBaseContext", ClassParameter(Context::class.java, setting))
        app.onCreate()
    }

    /** The rows of the modules' tables: link clicks, shown push campaigns, in-app campaigns. */
    private fun moduleRows(database: String) =
        SQLiteDatabase.openDatabase(context.getDatabasePath(database).path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            listOf("ULINK_DATA_POINTS", "CAMPAIGNLIST", "INAPP_CAMPAIGNS").map { DatabaseUtils.queryNumEntries(db, it) }
        }

    /**
     * Pairs the recorded database encryption state with the preferences state for the instance
     * name.
     */
    private fun states() = cache.getStorageEncryptionState(context, name) to cache.getSharedPrefState(context, name)

    private fun prefs(name: String) = context.getSharedPreferences(name, 0)

    /**
     * Reads the value column of every ATTRIBUTE_CACHE row exactly as stored, so encrypted values
     * come back as ciphertext rather than the original text.
     */
    private fun attributeValuesOnDisk(database: String) =
        SQLiteDatabase.openDatabase(context.getDatabasePath(database).path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT value FROM ATTRIBUTE_CACHE", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        }

    @Test
    fun theEncryptionSettingMovesStoredDataIntoEncryptedStorageAndBack() {
        assertSame(GlobalStorage.sharedCache, cache)
        // The instance starts unencrypted, so the gaid and the user id below are stored as plain
        // text, and both assertions read them straight from disk.
        assertEquals(InitialisationState.NON_ENCRYPTED to SharedPrefState.NON_ENCRYPTED, states())
        StorageFactory.getDeviceRepository(context, instance).setGaid("gaid-1")
        StorageFactory.getRepository(context, instance).setUserUniqueId("user-1")
        assertEquals("gaid-1", prefs("pref_moe").getString("PREF_KEY_MOE_GAID", null))
        assertEquals(listOf("user-1"), attributeValuesOnDisk("MOEInteractions"))
        // The modules' data: a stored link click, a shown push campaign, a synced in-app
        val db = StorageFactory.getInstanceComponents(context, instance).getDbAdapter()
        db.insert("ULINK_DATA_POINTS", ContentValues().apply {
            put("campaign_info", "{}"); put("event_timestamp", 1L); put("debug_meta", "{}"); put("meta", "{}")
        })
        LocalRepository(context, instance).saveCampaign("push-1", null, Long.MAX_VALUE)
        db.insert("INAPP_CAMPAIGNS", ContentValues().apply { put("campaign_id", "inapp-1"); put("status", "ACTIVE") })

        // Restarting with encryption on records one change to ENCRYPTED. It moves each module row,
        // 1, 1, 1, into MOEInteractions_Encrypted, deletes the plain database and empties
        // pref_moe.
        startWithEncryption(true)
        assertEquals(InitialisationState.ENCRYPTED to SharedPrefState.ENCRYPTED_V2, states())
        assertEquals(listOf("ENCRYPTED"), storageChanges)
        assertEquals(listOf(1L, 1L, 1L), moduleRows("MOEInteractions_Encrypted"))
        assertFalse(context.getDatabasePath("MOEInteractions").exists())
        assertTrue(prefs("pref_moe").all.isEmpty())
        // No encrypted preference holds the plain text, and the attribute value on disk differs
        // from "user-1", yet both repositories still read back the original values.
        assertFalse(prefs("pref_moe_encrypted").all.values.any { "gaid-1" in it.toString() || "user-1" in it.toString() })
        assertNotEquals(listOf("user-1"), attributeValuesOnDisk("MOEInteractions_Encrypted"))
        assertEquals("gaid-1", StorageFactory.getDeviceRepository(context, instance).getGaid())
        val user = StorageFactory.getRepository(context, instance)
        assertEquals("user-1", user.getAttribute("USER_ATTRIBUTE_UNIQUE_ID", AttributeLevel.PROJECT)?.value)
        assertEquals("user-1", user.getUserUniqueId())

        // Turning encryption off again reverses the move: the rows return to MOEInteractions, the
        // encrypted database and preferences go, and the attribute is plain text on disk again.
        startWithEncryption(false)
        assertEquals(InitialisationState.NON_ENCRYPTED to SharedPrefState.NON_ENCRYPTED, states())
        assertEquals(listOf("ENCRYPTED", "NON_ENCRYPTED"), storageChanges)
        assertEquals(listOf(1L, 1L, 1L), moduleRows("MOEInteractions"))
        assertFalse(context.getDatabasePath("MOEInteractions_Encrypted").exists())
        assertTrue(prefs("pref_moe_encrypted").all.isEmpty())
        assertEquals(listOf("user-1"), attributeValuesOnDisk("MOEInteractions"))
        assertEquals("user-1", StorageFactory.getRepository(context, instance).getUserUniqueId())
    }

    @Test
    fun theFirstEncryptedVersionMovesToTheCurrentOneWithEachValueType() {
        // Seeds an instance recorded as ENCRYPTED with preferences in the first encrypted version,
        // stored as typed plain values.
        cache.storeStorageEncryptionState(context, name, InitialisationState.ENCRYPTED)
        cache.storeSharedPrefState(context, name, SharedPrefState.ENCRYPTED_V1)
        prefs("pref_moe_encrypted").edit().putString("s", "text").putStringSet("set", setOf("a", "b"))
            .putStringSet("empty", emptySet()).putInt("i", 1).putLong("l", 2L).putFloat("f", 3.5f)
            .putBoolean("b", true).commit()

        startWithEncryption(true)
        assertEquals(InitialisationState.ENCRYPTED to SharedPrefState.ENCRYPTED_V2, states())
        // The database state stays ENCRYPTED, so only the preferences move to ENCRYPTED_V2 and no
        // storage change is reported.
        assertEquals(emptyList<String>(), storageChanges)
        val stored = prefs("pref_moe_encrypted").all
        // The empty set is dropped. Every other key survives.
        assertEquals(setOf("s", "set", "i", "l", "f", "b"), stored.keys)
        fun plain(value: Any?) = StorageUtils.decryptData(context, instance, value as String)
        // Scalars are stored as encrypted strings of their text form, so 1 becomes "1" and 3.5f
        // becomes "3.5". Sets are stored as sets of encrypted elements.
        assertEquals(listOf("text", "1", "2", "3.5", "true"), listOf("s", "i", "l", "f", "b").map { plain(stored[it]) })
        assertEquals(setOf("a", "b"), (stored["set"] as Set<*>).map { plain(it) }.toSet())
        // The instance's preferences decrypt on read and return the original types.
        val preferences = StorageFactory.getInstanceComponents(context, instance).getPreferences()
        assertEquals("text", preferences.getString("s", null))
        assertEquals(1, preferences.getInt("i", 0))
        assertEquals(2L, preferences.getLong("l", 0))
        assertTrue(preferences.getBoolean("b", false))
    }

    @Test
    fun aFirstStartWithEncryptionOnOnlyRecordsTheState() {
        // Clearing the common preferences removes any recorded state, as on a first install.
        StorageUtils.getCommonPreferences(context).edit().clear().commit()
        startWithEncryption(true)
        assertEquals(InitialisationState.ENCRYPTED to SharedPrefState.ENCRYPTED_V2, states())
        startWithEncryption(true)
        assertEquals(InitialisationState.ENCRYPTED to SharedPrefState.ENCRYPTED_V2, states())
        // A first start with encryption on records ENCRYPTED and ENCRYPTED_V2 but reports no
        // change, and a second start with the same setting reports none either.
        assertEquals(emptyList<String>(), storageChanges)
    }

    @Test
    fun valuesEncryptUnderTheInstanceKeyAndOnlyThatKeyReadsThem() {
        val encrypted = StorageUtils.encryptData(context, instance, "secret")
        // Encrypting the same text twice gives different output, yet both decrypt to the same
        // value.
        assertNotEquals(encrypted, StorageUtils.encryptData(context, instance, "secret"))
        assertEquals("secret", StorageUtils.decryptData(context, instance, encrypted))
        // Encryption is off for this instance, so encryptIfEnabled returns the value unchanged.
        assertEquals("secret", StorageUtils.encryptIfEnabled(context, instance, "secret"))
        // Decrypting with any key other than the instance's fails GCM's tag check and throws
        // AEADBadTagException.
        assertThrows(AEADBadTagException::class.java) {
            CryptoHelper.decrypt(CipherAlgorithm.AES_256_GCM, ByteArray(32), encrypted)
        }
    }
}

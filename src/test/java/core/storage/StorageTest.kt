package core.storage

import android.database.sqlite.SQLiteDatabase
import app.config.StorageEncryptionConfig
import app.config.StorageSecurityConfig
import app.core.InstanceRegistry
import app.notifier.CoreNotifier
import app.storage.GlobalStorage
import app.storage.InitialisationState
import app.tracking.state.ComponentObserver
import app.tracking.state.SdkTrackingState
import app.tracking.state.SdkTrackingStateData
import attribute.AttributeLevel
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
import state.SharedPrefState
import javax.crypto.AEADBadTagException

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val instance = InstanceRegistry.getInstanceForAppId("BRINENIX01")!!
    private val name = instance.instanceMeta.instanceName
    private val cache = StorageFactory.getSharedCache()
    private val storageChanges = mutableListOf<String?>()

    @Before
    fun observe() {
        // Each test is a new app start in the same process: drop the last start's components
        StorageFactory.removeInstance(instance.instanceMeta.instanceId)
        CoreNotifier.addComponentObserver(instance, object : ComponentObserver {
            override fun onStateChange(data: SdkTrackingStateData) {
                if (data.state == SdkTrackingState.SDK_STORAGE_STATE_CHANGED) {
                    storageChanges += data.attributes.getString("currentStorageEncryptionState")
                }
            }
        })
    }

    /** The app starts again with the encryption setting given. */
    private fun startWithEncryption(enabled: Boolean) {
        instance.initConfig.security = StorageSecurityConfig(StorageEncryptionConfig(enabled))
        StorageEncryptionHandler(context, instance).setUpStorage()
    }

    private fun states() = cache.getStorageEncryptionState(context, name) to cache.getSharedPrefState(context, name)

    private fun prefs(name: String) = context.getSharedPreferences(name, 0)

    private fun attributeValuesOnDisk(database: String) =
        SQLiteDatabase.openDatabase(context.getDatabasePath(database).path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT value FROM ATTRIBUTE_CACHE", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        }

    @Test
    fun theEncryptionSettingMovesStoredDataIntoEncryptedStorageAndBack() {
        assertSame(GlobalStorage.sharedCache, cache)
        assertEquals(InitialisationState.NON_ENCRYPTED to SharedPrefState.NON_ENCRYPTED, states())
        StorageFactory.getDeviceRepository(context, instance).setGaid("gaid-1")
        StorageFactory.getRepository(context, instance).setUserUniqueId("user-1")
        assertEquals("gaid-1", prefs("pref_moe").getString("PREF_KEY_MOE_GAID", null))
        assertEquals(listOf("user-1"), attributeValuesOnDisk("MOEInteractions"))

        startWithEncryption(true)
        assertEquals(InitialisationState.ENCRYPTED to SharedPrefState.ENCRYPTED_V2, states())
        assertEquals(listOf("ENCRYPTED"), storageChanges)
        assertFalse(context.getDatabasePath("MOEInteractions").exists())
        assertTrue(prefs("pref_moe").all.isEmpty())
        assertFalse(prefs("pref_moe_encrypted").all.values.any { "gaid-1" in it.toString() || "user-1" in it.toString() })
        assertNotEquals(listOf("user-1"), attributeValuesOnDisk("MOEInteractions_Encrypted"))
        assertEquals("gaid-1", StorageFactory.getDeviceRepository(context, instance).getGaid())
        val user = StorageFactory.getRepository(context, instance)
        assertEquals("user-1", user.getAttribute("USER_ATTRIBUTE_UNIQUE_ID", AttributeLevel.PROJECT)?.value)
        assertEquals("user-1", user.getUserUniqueId())

        startWithEncryption(false)
        assertEquals(InitialisationState.NON_ENCRYPTED to SharedPrefState.NON_ENCRYPTED, states())
        assertEquals(listOf("ENCRYPTED", "NON_ENCRYPTED"), storageChanges)
        assertFalse(context.getDatabasePath("MOEInteractions_Encrypted").exists())
        assertTrue(prefs("pref_moe_encrypted").all.isEmpty())
        assertEquals(listOf("user-1"), attributeValuesOnDisk("MOEInteractions"))
        assertEquals("user-1", StorageFactory.getRepository(context, instance).getUserUniqueId())
    }

    @Test
    fun theFirstEncryptedVersionMovesToTheCurrentOneWithEachValueType() {
        cache.storeStorageEncryptionState(context, name, InitialisationState.ENCRYPTED)
        cache.storeSharedPrefState(context, name, SharedPrefState.ENCRYPTED_V1)
        prefs("pref_moe_encrypted").edit().putString("s", "text").putStringSet("set", setOf("a", "b"))
            .putStringSet("empty", emptySet()).putInt("i", 1).putLong("l", 2L).putFloat("f", 3.5f)
            .putBoolean("b", true).commit()

        startWithEncryption(true)
        assertEquals(InitialisationState.ENCRYPTED to SharedPrefState.ENCRYPTED_V2, states())
        assertEquals(emptyList<String>(), storageChanges)
        val stored = prefs("pref_moe_encrypted").all
        assertEquals(setOf("s", "set", "i", "l", "f", "b"), stored.keys)
        fun plain(value: Any?) = StorageUtils.decryptData(context, instance, value as String)
        assertEquals(listOf("text", "1", "2", "3.5", "true"), listOf("s", "i", "l", "f", "b").map { plain(stored[it]) })
        assertEquals(setOf("a", "b"), (stored["set"] as Set<*>).map { plain(it) }.toSet())
        val preferences = StorageFactory.getInstanceComponents(context, instance).getPreferences()
        assertEquals("text", preferences.getString("s", null))
        assertEquals(1, preferences.getInt("i", 0))
        assertEquals(2L, preferences.getLong("l", 0))
        assertTrue(preferences.getBoolean("b", false))
    }

    @Test
    fun aFirstStartWithEncryptionOnOnlyRecordsTheState() {
        StorageUtils.getCommonPreferences(context).edit().clear().commit()
        startWithEncryption(true)
        assertEquals(InitialisationState.ENCRYPTED to SharedPrefState.ENCRYPTED_V2, states())
        startWithEncryption(true)
        assertEquals(InitialisationState.ENCRYPTED to SharedPrefState.ENCRYPTED_V2, states())
        assertEquals(emptyList<String>(), storageChanges)
    }

    @Test
    fun valuesEncryptUnderTheInstanceKeyAndOnlyThatKeyReadsThem() {
        val encrypted = StorageUtils.encryptData(context, instance, "secret")
        assertNotEquals(encrypted, StorageUtils.encryptData(context, instance, "secret"))
        assertEquals("secret", StorageUtils.decryptData(context, instance, encrypted))
        assertEquals("secret", StorageUtils.encryptIfEnabled(context, instance, "secret"))
        assertThrows(AEADBadTagException::class.java) {
            CryptoHelper.decrypt(CipherAlgorithm.AES_256_GCM, ByteArray(32), encrypted)
        }
    }
}

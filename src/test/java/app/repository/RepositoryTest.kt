/*
 * Exercises the per-instance device and user repositories, the geo sync store, and the preferences
 * and database behind them. Each test starts after StorageFactory drops the instance's cached
 * components. Values are read back through a repository fetched a second time. The tests cover
 * defaults, device flags and tokens, inbox rows, user identifiers and attributes, partner ids,
 * what logout clears, where the app UUID is read from, and the request fields built from the
 * stored ids.
 */
package app.repository

import app.core.InstanceRegistry
import app.entity.InboxEntity
import app.geo.GeoSyncStore
import app.model.DataTrackingOptOut
import app.model.FeatureStatus
import app.model.PushTokens
import app.model.TrackingStatus
import attribute.AttributeLevel
import attribute.UserAttribute
import core.storage.StorageFactory
import geofence.GeoIdentifier
import integration.SegmentType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import model.StorageEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.QueryParams
import storage.WhereClause
import utils.StorageProvider

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val instance = InstanceRegistry.getInstanceForAppId("BRINENIX01")!!

    /**
     * Removing the instance from the factory makes each test fetch its components and repositories
     * anew.
     */
    @Before
    fun newStart() = StorageFactory.removeInstance(instance.instanceMeta.instanceId)

    @Test
    fun deviceDataIsStoredAndReadBack() {
        val device = StorageFactory.getDeviceRepository(context, instance)
        // These are the defaults on a fresh start: the feature is enabled, both tracking flags are
        // off, and both push tokens are empty strings.
        assertEquals(FeatureStatus(true), device.getFeatureStatus())
        assertEquals(TrackingStatus(false, false), device.getTrackingStatus())
        assertEquals(PushTokens("", ""), device.getPushTokens())
        device.setAppVersion(7)
        device.setInstalled(true)
        device.setGaid("gaid")
        device.setLatestIsLat(1)
        device.setFeatureStatus(FeatureStatus(false))
        device.setDeviceRegistered(true)
        device.setHasRegisteredForVerification(true)
        device.setDeviceIdentifierTrackingPreference(true)
        device.setGaidTrackingEnabled(true)
        // Tokens are stored by key. The two keys fill the two fields of PushTokens, and afterwards
        // getPushService reports FCM.
        device.storeToken("registration_id", "fcm-token")
        device.storeToken("mi_push_token", "mi-token")

        val again = StorageFactory.getDeviceRepository(context, instance)
        assertEquals(listOf(7, 1), listOf(again.getAppVersion(), again.getIsLat()))
        assertEquals("gaid", again.getGaid())
        assertEquals(listOf(true, true, true), listOf(again.isInstalled(), again.isDeviceRegistered(), again.hasRegisteredForVerification()))
        assertEquals(FeatureStatus(false), again.getFeatureStatus())
        // The identifier tracking preference and GAID tracking set above turn both TrackingStatus
        // fields true.
        assertEquals(TrackingStatus(true, true), again.getTrackingStatus())
        assertEquals(PushTokens("fcm-token", "mi-token"), again.getPushTokens())
        assertEquals("FCM", again.getPushService())
        assertEquals(DataTrackingOptOut(false), again.getDataTrackingOptOut())
        assertEquals(0L, again.getVerificationRegistrationTime())
        // Both repositories return the same unique id, so it is stored once and not regenerated
        // per object.
        val deviceId = again.getDeviceUniqueId()
        assertEquals(deviceId, device.getDeviceUniqueId())

        // insertInboxEntity returns a positive row id. The raw MESSAGES query then shows exactly
        // one row, holding the campaign id and the message.
        assertTrue(again.insertInboxEntity(InboxEntity("c1", "{}", "general", 1L, 2L)) > 0)
        StorageFactory.getInstanceComponents(context, instance).getDbAdapter()
            .query("MESSAGES", QueryParams(arrayOf("campaign_id", "msg"), null))!!.use {
                assertTrue(it.moveToFirst())
                assertEquals(listOf("c1", "{}"), listOf(it.getString(0), it.getString(1)))
                assertFalse(it.moveToNext())
            }
    }

    @Test
    fun userDataIsStoredAndLogoutClearsItsPreferences() {
        val user = StorageFactory.getRepository(context, instance)
        assertNull(user.getUserIdentifiers())
        user.setUserIdentifiers(mapOf("email" to "a@b.c"))
        user.setPreviousUserIdentifiers(mapOf("email" to "old@b.c"))
        assertEquals(mapOf("email" to "a@b.c"), user.getUserIdentifiers())
        assertEquals(mapOf("email" to "old@b.c"), user.getPreviousUserIdentifiers())
        user.clearPreviousUserIdentifiers()
        assertNull(user.getPreviousUserIdentifiers())

        user.setUserUniqueId("u-1")
        assertEquals("u-1", user.getUserUniqueIdSafe())
        user.addOrUpdateAttribute(UserAttribute("plan", "gold", 1L, "STRING", AttributeLevel.PROJECT))
        // A second write with the same name and level replaces the first. The cache holds one row
        // carrying the later value and time, as the row count below confirms.
        user.addOrUpdateAttribute(UserAttribute("plan", "platinum", 2L, "STRING", AttributeLevel.PROJECT))
        assertEquals(UserAttribute("plan", "platinum", 2L, "STRING", AttributeLevel.PROJECT), user.getAttribute("plan", AttributeLevel.PROJECT))
        assertTrue(user.isAttributePresentInCache("plan", AttributeLevel.PROJECT))
        StorageFactory.getInstanceComponents(context, instance).getDbAdapter()
            .query("ATTRIBUTE_CACHE", QueryParams(arrayOf("value"), WhereClause("name = ?", arrayOf("plan"))))!!
            .use { assertEquals(1, it.count) }
        assertNull(user.getAttribute("missing", AttributeLevel.PROJECT))

        val preferences = StorageFactory.getInstanceComponents(context, instance).sharedPreference
        preferences.putString("segment_anonymous_id", "segment-id")
        preferences.putString("core_partner_integration_unique_id", "partner-id")
        // Partner ids are read from these two preference keys, one for each SegmentType, in
        // declaration order.
        assertEquals(listOf("segment-id", "partner-id"), SegmentType.values().map { user.getPartnerId(it) })
        val appUuid = user.getAppUuid()
        assertEquals(appUuid, user.getAppUuid())

        // Logout clears the identifiers, the partner ids and the APP_UUID preference. getAppUuid
        // still returns the old value from the database and writes it back into the preferences,
        // as the asserts that follow show.
        user.clearUserConfigurationOnLogout()
        assertEquals(listOf(null, null), SegmentType.values().map { user.getPartnerId(it) })
        assertNull(user.getUserIdentifiers())
        assertNull(preferences.getString("APP_UUID", null))
        // The database keeps the app UUID and the unique id's attribute row
        assertEquals(appUuid, user.getAppUuid())
        assertEquals(appUuid, preferences.getString("APP_UUID", null))
        assertEquals("u-1", user.getUserUniqueId())
        // The unique id survives logout, but the user no longer counts as registered.
        assertFalse(user.isUserRegistered())
    }

    @Test
    fun theAppUuidComesFromTheDatabaseFirstThenThePreferences() {
        val user = StorageFactory.getRepository(context, instance)
        val preferences = StorageFactory.getInstanceComponents(context, instance).sharedPreference
        preferences.putString("APP_UUID", "pref-id")
        assertEquals("pref-id", user.getAppUuid())
        StorageProvider.getCoreStorage(instance, context).saveKeyValue(StorageEntry("APP_UUID", "db-id"))
        assertEquals("db-id", user.getAppUuid())
        assertEquals("db-id", preferences.getString("APP_UUID", null))
    }

    @Test
    fun geoSyncStateIsKeptInTheInstanceStorage() {
        // The store is built over the instance components, so a second store over the same
        // components reads what the first one wrote.
        val store = GeoSyncStore(context, StorageFactory.getInstanceComponents(context, instance), instance)
        assertEquals(0L, store.getLastGeoSyncTime())
        assertFalse(store.isGeoSyncEnabled())
        assertEquals(emptyList<GeoIdentifier>(), store.getGeoIdentifiers())
        store.setLastGeoSyncTime(5L)
        store.setGeoSyncEnabled(true)
        store.saveGeoIdentifiers(listOf(GeoIdentifier("a", "1"), GeoIdentifier("b", "2")))

        val again = GeoSyncStore(context, StorageFactory.getInstanceComponents(context, instance), instance)
        assertEquals(5L, again.getLastGeoSyncTime())
        assertTrue(again.isGeoSyncEnabled())
        // Identifiers are compared as a map, so their order after reading back does not matter.
        assertEquals(mapOf("a" to "1", "b" to "2"), again.getGeoIdentifiers().associate { it.getKey() to it.getValue() })
        again.clearGeoIdentifiers()
        assertEquals(emptyList<GeoIdentifier>(), again.getGeoIdentifiers())

        val deviceId = StorageFactory.getDeviceRepository(context, instance).getDeviceUniqueId()
        StorageFactory.getRepository(context, instance).setUserUniqueId("u-1")
        assertEquals(deviceId, again.getDeviceId())
        // The base request and the query params carry the app id, the device unique id and the
        // user unique id set just above.
        val result = again.fetchBaseRequest()
        assertEquals(listOf("BRINENIX01", deviceId, "u-1"), listOf(result.appId, result.deviceId, result.uniqueId))
        assertEquals(
            JsonObject(mapOf("app_id" to "BRINENIX01", "device_id" to deviceId, "unique_id" to "u-1").mapValues { JsonPrimitive(it.value) }),
            again.fetchQueryParams().build()
        )
    }
}

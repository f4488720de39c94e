/*
 * Follows the default instance's push module through app start, storage encryption switches, user
 * deletion, logout and SDK de-initialisation. Campaign rows and repost rows must survive
 * encryption being turned on and then off. Repost payloads must be stored encrypted on disk only
 * while encryption is on. User deletion must clear campaigns and the last notification tag, and
 * logout must register a fresh token. De-initialisation must replace the cached storage and empty
 * the FcmCache listeners.
 */
package app.push

import android.content.ContentValues
import app.config.StorageEncryptionConfig
import app.config.StorageSecurityConfig
import app.notifier.CoreNotifier
import app.push.PushSupport.context
import app.push.PushSupport.deliver
import app.push.PushSupport.eventually
import app.push.PushSupport.instance
import app.push.fcm.FcmCache
import listener.PushMessageListener
import app.push.fcm.FcmControllerManager
import app.push.notification.PushComponentProvider
import com.google.firebase.messaging.FirebaseMessaging
import contract.PushRepostContract
import core.storage.StorageEncryptionHandler
import core.storage.StorageFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pushbase.migration.MigrationMapper
import storage.QueryParams

@RunWith(RobolectricTestRunner::class)
class PushStateTest {
    private fun storage() = PushComponentProvider.getStorage(context, instance)

    /**
     * Sets the security config on the shared instance and reruns storage setup, which must carry
     * the existing rows across. settle waits for that work on the task thread.
     */
    private fun startWithEncryption(enabled: Boolean) {
        instance.initConfig.security = StorageSecurityConfig(StorageEncryptionConfig(enabled))
        StorageEncryptionHandler(context, instance).setUpStorage()
        PushSupport.settle()
    }

    /** The stored repost rows, as read (and decrypted) for the instance, and as they are on disk. */
    private fun repostRows() = StorageFactory.getInstanceComponents(context, instance).getDbAdapter()
        .query("PUSH_REPOST_CAMPAIGNS", QueryParams(PushRepostContract.pushRepostProjection(), null))!!.use { cursor ->
            List(cursor.count) {
                cursor.moveToNext()
                // Column 2 of the repost projection is read raw. The pair therefore compares the
                // payload as mapped for the instance with the text actually stored.
                MigrationMapper(context, instance).toPushRepostCampaign(cursor)!!.payload to cursor.getString(2)
            }
        }

    @Test
    fun thePushModuleFollowsTheAppTheUserAndTheStorage() {
        PushSupport.startApp()
        assertTrue(eventually { PushSupport.manager.getNotificationChannel("moe_default_channel") != null })

        deliver("gcm_campaign_id" to "c1", "gcm_title" to "t", "gcm_message" to "m")
        // The repost row is written in plain text straight through the adapter. The encryption
        // switch that follows then has an existing row to convert.
        StorageFactory.getInstanceComponents(context, instance).getDbAdapter().insert("PUSH_REPOST_CAMPAIGNS", ContentValues().apply {
            put("campaign_id", "r1")
            put("campaign_payload", "{\"title\":\"again\"}")
            put("expiry_time", 5L)
        })
        startWithEncryption(true)
        assertTrue(storage().doesCampaignExist("c1"))
        val (payload, onDisk) = repostRows().single()
        assertEquals("{\"title\":\"again\"}", payload)
        assertNotEquals(payload, onDisk)
        startWithEncryption(false)
        assertTrue(storage().doesCampaignExist("c1"))
        assertEquals(listOf("{\"title\":\"again\"}" to "{\"title\":\"again\"}"), repostRows())

        CoreNotifier.notifyUserDeletionCompleted(instance)
        assertTrue(eventually { !storage().doesCampaignExist("c1") })
        assertEquals("", storage().getLastNotificationTag())

        // After a logout the token is registered again
        val token = FcmControllerManager.getTokenStorage(context, instance).getPushToken()
        // The FCM token is deleted first, so the fetch that logout triggers returns a different
        // token. That change is what the wait below detects.
        FirebaseMessaging.getInstance().deleteToken()
        CoreNotifier.notifyLogoutCompleted(instance, false)
        assertTrue(eventually { FcmControllerManager.getTokenStorage(context, instance).getPushToken() != token })

        val before = storage()
        FcmCache.listeners.add(PushMessageListener { })
        // storage() returns a cached object. After de-initialisation a new one must be built,
        // which is checked by reference identity.
        CoreNotifier.notifySdkDeInitialised(instance, true)
        assertTrue(eventually { storage() !== before })
        assertTrue(FcmCache.listeners.isEmpty())
    }
}

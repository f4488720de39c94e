/*
 * Opens MainActivity with a view intent and checks three things. The link must reach the local
 * Backend as a click request; a click the backend refuses must stay stored with a retry count and
 * be sent again; and a storage-encryption change must move stored clicks into the encrypted
 * database. The fields point the default instance's domain at the started Backend and empty the
 * click repository. The single test's steps depend on running in order.
 */
package app.campaigns

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.config.DomainConfig
import app.config.StorageEncryptionConfig
import app.config.StorageSecurityConfig
import app.core.InstanceRegistry
import app.storage.InitialisationState
import app.notifier.CoreNotifier
import backend.Backend
import campaigns.universallink.UniversalLinkLocalRepositoryImpl
import com.brinenix.MainActivity
import core.storage.StorageFactory
import database.DbAdapter
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import model.InstanceMeta
import model.SdkConfig
import model.SdkInstance
import model.UniversalLinkClickMeta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UniversalLinkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sdkInstance = InstanceRegistry.getDefaultInstance()!!.apply {
        initConfig.domain = DomainConfig(Backend.start())
        Backend.reset()
    }
    /**
     * Built on the same instance components as the SDK, so it reads the clicks the SDK stores. It
     * is emptied first so the counts start at zero.
     */
    private val repository = UniversalLinkLocalRepositoryImpl(context, StorageFactory.getInstanceComponents(context, sdkInstance), sdkInstance)
        .apply { deleteUniversalLinkClicks() }

    /**
     * Polls for up to five seconds, running main-looper work and sleeping 20 ms between checks. On
     * timeout it returns without failing, and the assertions that follow fail instead.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun clicks() = Backend.received.filter { it.path == "v1/universalLinkClick" }

    /**
     * One test: activity callbacks reach the SDK of the first start in a process only.
     */
    @Test
    fun aLinkIsSentWithItsRequestIdDeletedOnceAcceptedKeptWithItsRetriesWhenNotAndMovedOnEncryption() {
        val link = "https://brinenix.example/offer?campaign=spring"
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        // Done once the click has been sent and no longer sits in the repository.
        waitFor { clicks().isNotEmpty() && repository.getUniversalLinkClicks(10).isEmpty() }

        val click = clicks().single()
        val requestId = click.body["meta_data"]!!.jsonObject["request_id"]!!.jsonPrimitive.content
        // The request id in the body's meta_data must equal the one sent in the header.
        assertEquals(requestId, click.headers["MOE-REQUEST-ID"])
        assertEquals(link, click.body["tracking_data"]!!.jsonObject["moeq"]!!.jsonPrimitive.content)
        assertEquals(sdkInstance.initConfig.appId, click.body["meta_data"]!!.jsonObject["app_id"]!!.jsonPrimitive.content)
        assertEquals("10.2.0", click.body["meta_data"]!!.jsonObject["sdk_ver"]!!.jsonPrimitive.content)
        assertEquals(emptyList<UniversalLinkClickMeta>(), repository.getUniversalLinkClicks(10))

        // The backend refuses: a link given as a new intent stays stored with its retry
        Backend.handle("v1/universalLinkClick") { Backend.error(503, "busy") }
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://first")))
        // A non-blank debugMeta marks the failed attempt.
        waitFor { repository.getUniversalLinkClicks(10).any { it.debugMeta.isNotBlank() } }
        val failed = repository.getUniversalLinkClicks(10).single()
        // The retry count r_c is 1 and the 503 status is kept. debugMeta is passed as the failure
        // message so a mismatch shows its content.
        assertTrue(failed.debugMeta, failed.debugMeta.contains("\"r_c\":1") && failed.debugMeta.contains("503"))

        // The next link is stored too, and both are tried again
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://second")))
        // Waits until both stored clicks carry a retry count.
        waitFor { repository.getUniversalLinkClicks(10).count { "r_c" in it.debugMeta } == 2 }
        val stored = repository.getUniversalLinkClicks(10)
        // Order of arrival is kept. The first link's count has risen to 2 because it was tried
        // again along with the second.
        assertEquals(listOf("app://first", "app://second"), stored.map { it.campaignInfo })
        assertTrue(stored.first().debugMeta, stored.first().debugMeta.contains("\"r_c\":2"))

        // A storage-encryption change moves the stored clicks to the encrypted database
        val plain = StorageFactory.getInstanceComponents(context, sdkInstance).dbAdapter
        // Same instance meta, with a new config that turns storage encryption on.
        val encryptedInstance = SdkInstance(sdkInstance.instanceMeta, SdkConfig(sdkInstance.initConfig.appId).apply {
            security = StorageSecurityConfig(StorageEncryptionConfig(true))
        })
        val encrypted = DbAdapter(context, encryptedInstance)

        // Reports the change from non-encrypted to encrypted, passing both the plain and the
        // encrypted adapters.
        CoreNotifier.notifyStorageStateChanged(
            sdkInstance, InitialisationState.NON_ENCRYPTED, InitialisationState.ENCRYPTED, sdkInstance, plain, encrypted
        )
        // A repository over components built for the encrypted instance finds both links, in the
        // same order.
        val moved = UniversalLinkLocalRepositoryImpl(context, StorageFactory.buildInstanceComponents(context, encryptedInstance), encryptedInstance)
        assertEquals(listOf("app://first", "app://second"), moved.getUniversalLinkClicks(10).map { it.campaignInfo })
        encrypted.close()
    }
}

/*
 * Points the default instance at the local backend, gives it two POP_UP campaigns of priority 1
 * and 5, and opens MainActivity. It then checks that the app-open sync cached both campaigns and
 * that only the priority-5 one was handed to the views. The hand-off is read from the log, because
 * that is what the view handler receives.
 */
package inapp

import android.content.Context
import android.os.Looper
import androidx.startup.InitializationProvider
import app.config.DomainConfig
import app.core.InstanceRegistry
import backend.Backend
import backend.InAppBackend
import com.brinenix.MainActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InAppTest {
    private val sdkInstance = InstanceRegistry.getDefaultInstance()!!.apply { initConfig.domain = DomainConfig(Backend.start()) }
    private val context = RuntimeEnvironment.getApplication() as Context
    /**
     * This relies on sdkInstance being initialised first, since property initialisers run in
     * declaration order.
     */
    private val appId = sdkInstance.initConfig.appId

    /**
     * extra is pasted between the context and "payload", so it must begin with a comma.
     */
    private fun campaign(id: String, extra: String = "") = Json.parseToJsonElement(
        """{"campaign_id":"$id","campaign_name":"Name $id","campaign_context":{"cid":"${id}_cid"}$extra,"payload":{"template_type":"POP_UP"}}"""
    ).jsonObject

    /** Waits until the instance's task queue has run what was queued, twice for the tasks they queue. */
    private fun drain() = repeat(2) {
        val latch = CountDownLatch(1)
        // The latch task is queued behind any work already queued, and each wait gives up after 10
        // seconds.
        sdkInstance.taskHandler.execute(Runnable { latch.countDown() })
        latch.await(10, TimeUnit.SECONDS)
    }

    /**
     * This keeps every log line that marks a hand-off, so the count also shows repeats.
     */
    private fun handedOff() = ShadowLog.getLogs().filter { "handed to InAppViewHandler" in it.msg }.map { it.msg }

    private fun openApp() {
        // The androidx startup provider must run its initialisers before the activity is created.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brinenix.androidx-startup")
        Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible()
        // Main-thread work posted by the activity runs before the instance's queue is drained.
        shadowOf(Looper.getMainLooper()).idle()
        drain()
    }

    @Test
    fun appOpenSyncsTheCampaignsAndHandsTheChosenOneToTheViews() {
        InAppBackend.campaigns[appId] = mutableListOf(campaign("low", ""","priority":1"""), campaign("high", ""","priority":5"""))
        openApp()
        // Sorting makes the check independent of the order the cache holds them in.
        assertEquals(listOf("high", "low"), InAppModule.getCache(sdkInstance).campaigns.map { it.campaignMeta.campaignId }.sorted())
        // The failure message lists the hand-off lines that were found.
        assertEquals(handedOff().toString(), 1, handedOff().size)
        assertTrue(handedOff().single().contains("campaign high"))
    }
}

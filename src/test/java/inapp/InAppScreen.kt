package inapp

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.startup.InitializationProvider
import app.config.DomainConfig
import app.config.LogConfig
import app.core.InstanceRegistry
import app.inapp.loader.InAppHandlerLoader
import app.notifier.CoreNotifier
import backend.Backend
import backend.InAppBackend
import com.brinenix.MainActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import model.InstanceMeta
import model.SdkConfig
import model.SdkInstance
import model.TriggerType
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * In-apps of an instance of their own shown over MainActivity: the one chosen at app open, and
 * others handed to the instance's view handler as the core hands them.
 */
abstract class InAppScreen {
    protected val context = RuntimeEnvironment.getApplication() as Context
    private val backend = Backend.start()

    protected fun campaign(id: String, priority: Int, meta: String, payload: String) = Json.parseToJsonElement(
        """{"campaign_id":"$id","campaign_name":"Name $id","campaign_context":{"cid":"${id}_cid"},"priority":$priority$meta,"payload":{$payload}}"""
            .replace("{pictures}", InAppPictures.base)
    ).jsonObject

    protected fun native(id: String, priority: Int, meta: String, extra: String, widget: String) = campaign(
        id, priority, meta, """$extra"primary_container":{"style":{"width":60,"margin":{"right":5,"bottom":4},"display_size":"MINIMISED"},"widgets":[$widget]}"""
    )

    /** The instance, set up as the start sets up the default one, with MainActivity in front. */
    protected fun open(id: String, vararg campaigns: JsonObject): Pair<SdkInstance, ActivityController<MainActivity>> {
        InAppBackend.campaigns[id] = campaigns.toMutableList()
        val sdk = SdkInstance(InstanceMeta(id, isDefaultInstance = false), SdkConfig(id).apply {
            domain = DomainConfig(backend)
            log = LogConfig(5)
        })
        InstanceRegistry.addInstance(sdk)
        InAppHandlerLoader.handler!!.setup(context, sdk)
        CoreNotifier.notifySdkInitialised(sdk)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brinenix.androidx-startup")
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible()
        CoreNotifier.notifyAppStarted(sdk)
        sdk.settle()
        return sdk to controller
    }

    /** Waits for the instance's queue, running the main thread meanwhile as a device does. */
    protected fun SdkInstance.settle() = repeat(4) {
        val latch = CountDownLatch(1)
        taskHandler.execute(Runnable { latch.countDown() })
        while (!latch.await(20, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Hands the stored campaign to the view handler, on the instance's thread as the core does. */
    protected fun SdkInstance.show(id: String) {
        taskHandler.execute(Runnable {
            val repository = InAppModule.campaignRepository(context, this)
            val campaign = repository.getCampaignById(id)!!
            InAppModule.getViewHandler(this).buildAndShowInApp(context, campaign, repository.fetchCampaignPayload(campaign, null)!!, TriggerType.GENERAL)
        })
        settle()
    }

    protected fun MainActivity.inApps(id: Int): List<View> {
        val root = window.decorView as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }.filter { it.id == id }
    }

    protected fun logged(text: String) = ShadowLog.getLogs().count { text in it.msg }
}

package com.brinenix

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.os.Bundle
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import app.config.DomainConfig
import app.core.InstanceRegistry
import app.geofence.GeofenceApiManager
import app.geofence.GeofenceRepositoryImpl
import app.geofence.model.FetchGeofenceRequest
import app.geofence.model.GeofenceHitRequest
import app.logger.RemoteLogManager
import app.model.SuccessResult
import app.model.config.RemoteConfig
import app.model.config.RemoteLogConfig
import app.model.logging.RemoteLogSource
import app.analytics.AnalyticsHelper
import backend.Backend
import backend.InAppBackend
import inapp.InAppModule
import inapp.InAppPictures
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import core.user.UserDeletionHandler
import events.EventProperties
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import androidx.startup.InitializationProvider
import app.push.fcm.FcmControllerManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.moengage.core.internal.storage.providers.MoEngageFileProvider
import core.storage.StorageFactory
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): Android, here Robolectric, creates MainApplication, which starts the
 * SDK, and MainActivity through its lifecycle;
 * then this plays the Dart side and no more, sending each call named in -Dcalls
 * ("channel/method" or "channel/method:key=value,key=value") and printing its reply.
 * The SDK's backend is the stand-in (stubs/backend), started first with the geofences named in
 * -Dgeofences (comma-separated ids), which the start fetches and hits; -DremoteLogLevel turns remote
 * logging on at that level; -Dlink is the link MainActivity is opened with; -Devents and
 * -Dattributes (name=value) are tracked for the app id; -DdeleteUser deletes the user after the
 * background; -Dcampaigns (a JSON array) are the in-app campaigns the backend holds, and the start
 * prints those synced at app open and the in-app shown.
 * Before the background it prints the FCM token the SDK registered, delivers the push
 * message given in -Dpush (its data as key=value pairs split by ';', "{backend}" standing for the
 * stand-in backend, which serves the placeholder icon as image.png) through the FCM stand-in and
 * prints the notifications posted. Last it prints what the backend received.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val sdkInstance = InstanceRegistry.getDefaultInstance()!!
        sdkInstance.initConfig.domain = DomainConfig(Backend.start())
        System.getProperty("remoteLogLevel")?.let { level ->
            sdkInstance.configureInstance(RemoteConfig(logConfig = RemoteLogConfig(level.toInt(), true)))
            RemoteLogManager.setupLogger(sdkInstance, RemoteLogSource.REMOTE_CONFIG, RuntimeEnvironment.getApplication())
        }
        val fences = System.getProperty("geofences", "").split(',').filter { it.isNotBlank() }
        Backend.geofences[sdkInstance.initConfig.appId] = fences.map { JsonObject(mapOf("geoId" to JsonPrimitive(it))) }.toMutableList()
        if (fences.isNotEmpty()) {
            val geofences = GeofenceRepositoryImpl(sdkInstance, GeofenceApiManager(sdkInstance, mutableMapOf()))
            val fetched = geofences.fetchGeofences(FetchGeofenceRequest(emptyMap(), JsonObject(emptyMap())))
            println("fetchGeofences: $fetched")
            (fetched as? SuccessResult)?.data?.fences?.firstOrNull()?.let { fence ->
                val hit = GeofenceHitRequest(emptyMap(), JsonObject(mapOf("geoId" to JsonPrimitive(fence.geoId))), null)
                println("sendGeofenceHit(${fence.geoId}): ${geofences.sendGeofenceHit(hit)}")
            }
        }
        // The in-app campaigns the backend holds for the app: a JSON array, given or in the test resource named (README)
        System.getProperty("campaigns")?.let { given ->
            val text = (if (given.trimStart().startsWith("[")) given else javaClass.getResource("/$given")!!.readText())
                .replace("{pictures}", InAppPictures.base)
            InAppBackend.campaigns[sdkInstance.initConfig.appId] = Json.parseToJsonElement(text).jsonArray.map { c -> c.jsonObject }.toMutableList()
        }
        // The SDK's own calls, for the app id: events and attributes to track
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("events", "").split(',').filter { it.isNotBlank() }.forEach {
            AnalyticsHelper.trackEventForApp(app, it, EventProperties(), sdkInstance.initConfig.appId)
        }
        System.getProperty("attributes", "").split(',').filter { '=' in it }.forEach {
            AnalyticsHelper.updateUserAttribute(app, it.substringBefore('='), it.substringAfter('='), sdkInstance.initConfig.appId)
        }
        // Android installs the manifest's providers at start; Robolectric leaves that to the test
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brinenix.androidx-startup")
        Robolectric.setupContentProvider(MoEngageFileProvider::class.java)
        // The user allows notifications (asked at run time from Android 13)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val link = System.getProperty("link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, link)
            .create().start().postCreate(null).resume().postResume().visible()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        // What the start's storage set-up stored for the default instance
        val name = InstanceRegistry.getDefaultInstance()!!.instanceMeta.instanceName
        val cache = StorageFactory.getSharedCache()
        println("Storage set up for the default instance $name: ${cache.getStorageEncryptionState(activity, name)}, " +
            "preferences ${cache.getSharedPrefState(activity, name)}")
        println("MainActivity started: onCreate, onResume, onPostResume")
        // The app open's in-app work (meta sync, choice) runs on the SDK's threads
        Thread.sleep(1000)
        CountDownLatch(1).also { latch -> sdkInstance.taskHandler.execute(Runnable { latch.countDown() }) }.await(10, TimeUnit.SECONDS)
        println("in-app campaigns held: ${InAppModule.getCache(sdkInstance).campaigns.map { it.campaignMeta.campaignId }}")
        showInApp(activity)

        for (call in System.getProperty("calls", "").split(' ').filter { it.isNotBlank() }) {
            val (target, args) = (call.split(':', limit = 2) + "").let { it[0] to it[1] }
            val (channel, method) = target.split('/', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val arguments = args.split(',').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            println("> $channel $method $arguments")
            val reply = activity.send(channel, method, arguments.ifEmpty { null })
            shadowOf(Looper.getMainLooper()).idle()
            println("\n< $reply")
        }

        settle(sdkInstance.taskHandler::execute)
        println("FCM token registered: ${FcmControllerManager.getTokenStorage(app, sdkInstance).getPushToken()}")
        System.getProperty("push")?.let { push ->
            Backend.files["image.png"] = File("../src/main/res/drawable/ic_push_small.png").readBytes()
            val data = Bundle()
            push.split(';').filter { '=' in it }.forEach { data.putString(it.substringBefore('='), it.substringAfter('=').replace("{backend}", Backend.start())) }
            println("> push $data")
            FirebaseMessaging.deliver(app, RemoteMessage(data))
            settle(sdkInstance.taskHandler::execute)
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (notification in shadowOf(manager).allNotifications) {
                println("< notification: title=${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}, " +
                    "text=${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}, channel=${notification.channelId}, " +
                    "style=${notification.extras.getString(Notification.EXTRA_TEMPLATE)}, actions=${notification.actions?.map { it.title }}")
            }
        }

        controller.pause().stop().destroy()
        // The process lifecycle reports the background a moment after the last activity stops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("MainActivity stopped: onPause, onStop, onDestroy")
        // The background work (the SDK's sync and log flush) runs on the SDK's threads
        Thread.sleep(1000)
        if (System.getProperty("deleteUser") != null) {
            UserDeletionHandler(sdkInstance).deleteUser(app) { println("deleteUser: $it") }
            shadowOf(Looper.getMainLooper()).idle()
        }
        Backend.printReceived()
    }

    /** Lets the main thread and the instance's task thread finish what they were handed, both ways. */
    private fun settle(execute: (Runnable) -> Unit) = repeat(3) {
        shadowOf(Looper.getMainLooper()).idle()
        CountDownLatch(1).also { latch -> execute(Runnable { latch.countDown() }) }.await(10, TimeUnit.SECONDS)
    }

    /**
     * Waits for the in-app the app open chose; prints what it shows, draws the screen to
     * target/inapp-screenshot.png, then closes the in-app.
     */
    private fun showInApp(activity: MainActivity) {
        if (System.getProperty("campaigns") == null) return
        var inApp: ViewGroup? = null
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            inApp = activity.window.decorView.findViewById(20000) ?: activity.window.decorView.findViewById(20001)
            if (inApp != null) break
            Thread.sleep(50)
        }
        if (inApp == null) return println("No in-app shown on MainActivity")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        println("In-app shown on MainActivity:")
        printView(inApp, "  ")
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/inapp-screenshot.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: app/target/inapp-screenshot.png (${root.width} x ${root.height})")
        (0 until inApp.childCount).map { inApp.getChildAt(it) }.lastOrNull { it is ImageView }?.let {
            it.performClick()
            println("Close button clicked")
        }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        println("In-app on MainActivity after closing: ${root.findViewById<View>(inApp.id) ?: "none"}")
    }

    private fun printView(view: View, indent: String) {
        val detail = when (view) {
            is TextView -> " \"${view.text}\" ${view.textSize}px #${Integer.toHexString(view.currentTextColor)}"
            is RatingBar -> " ${view.numStars} stars"
            is ImageView -> if (view.drawable != null) " with picture" else ""
            else -> ""
        }
        println("$indent${view.javaClass.simpleName} ${view.width}x${view.height}$detail")
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { printView(group.getChildAt(it), "$indent  ") } }
    }
}

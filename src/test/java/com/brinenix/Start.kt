package com.brinenix

import android.os.Looper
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
import backend.Backend
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import androidx.startup.InitializationProvider
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): Android, here Robolectric, creates MainApplication, which starts the
 * SDK, and MainActivity through its lifecycle;
 * then this plays the Dart side and no more, sending each call named in -Dcalls
 * ("channel/method" or "channel/method:key=value,key=value") and printing its reply.
 * The SDK's backend is the stand-in (stubs/backend), started first with the geofences named in
 * -Dgeofences (comma-separated ids), which the start fetches and hits; -DremoteLogLevel turns remote
 * logging on at that level. Last it prints what the backend received.
 */
@RunWith(RobolectricTestRunner::class)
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
        // Android installs the manifest's providers at start; Robolectric leaves that to the test
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brinenix.androidx-startup")
        val controller = Robolectric.buildActivity(MainActivity::class.java)
            .create().start().postCreate(null).resume().postResume().visible()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        println("MainActivity started: onCreate, onResume, onPostResume")

        for (call in System.getProperty("calls", "").split(' ').filter { it.isNotBlank() }) {
            val (target, args) = (call.split(':', limit = 2) + "").let { it[0] to it[1] }
            val (channel, method) = target.split('/', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val arguments = args.split(',').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            println("> $channel $method $arguments")
            val reply = activity.send(channel, method, arguments.ifEmpty { null })
            shadowOf(Looper.getMainLooper()).idle()
            println("\n< $reply")
        }

        controller.pause().stop().destroy()
        // The process lifecycle reports the background a moment after the last activity stops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("MainActivity stopped: onPause, onStop, onDestroy")
        // The background work (the SDK's sync and log flush) runs on the SDK's threads
        Thread.sleep(1000)
        Backend.printReceived()
    }
}

package com.brinenix

import android.os.Looper
import androidx.startup.InitializationProvider
import app.core.InstanceRegistry
import core.storage.StorageFactory
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): Android, here Robolectric, creates MainApplication, which starts the
 * SDK, and MainActivity through its lifecycle;
 * then this plays the Dart side and no more, sending each call named in -Dcalls
 * ("channel/method" or "channel/method:key=value,key=value") and printing its reply.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Android installs the manifest's providers at start; Robolectric leaves that to the test
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brinenix.androidx-startup")
        val controller = Robolectric.buildActivity(MainActivity::class.java)
            .create().start().postCreate(null).resume().postResume().visible()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        // What the start's storage set-up stored for the default instance
        val name = InstanceRegistry.getDefaultInstance()!!.instanceMeta.instanceName
        val cache = StorageFactory.getSharedCache()
        println("Storage set up for the default instance $name: ${cache.getStorageEncryptionState(activity, name)}, " +
            "preferences ${cache.getSharedPrefState(activity, name)}")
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
    }
}

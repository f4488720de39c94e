package com.brinenix

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app's start (README): Android, here Robolectric, creates MainActivity through its lifecycle;
 * then this plays the Dart side and no more, sending each call named in -Dcalls
 * ("channel/method" or "channel/method:key=value,key=value") and printing its reply.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java)
            .create().start().postCreate(null).resume().postResume().visible().get()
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
    }
}

/*
 * Checks that the test app id has a registered default instance with the default log config. It
 * also checks that every way of handing work to its task handler runs that work on a named thread
 * of the instance, and that HandlerRegistry keeps one handler per type.
 */
package app.core

import android.os.Looper
import app.config.LogConfig
import app.handler.Handler
import app.registry.HandlerRegistry
import app.thread.ThreadNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tasks.SdkTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SdkCoreTest {
    private val appId = "BRINENIX01"

    @Test
    fun theStartRegistersTheDefaultInstanceForTheAppId() {
        val instance = InstanceRegistry.getInstanceForAppId(appId)!!
        assertSame(instance, InstanceRegistry.getDefaultInstance())
        assertSame(instance, InstanceRegistry.getAllInstances()[appId])
        assertEquals(appId, instance.initConfig.appId)
        assertEquals(LogConfig.createDefault(), instance.initConfig.log)
        // An app id with no instance gives null rather than some other instance.
        assertNull(InstanceRegistry.getInstanceForAppId("UNKNOWN"))
    }

    @Test
    fun everyTaskFormRunsOnANamedSdkThread() {
        val handler = InstanceRegistry.getInstanceForAppId(appId)!!.taskHandler
        val threads = LinkedBlockingQueue<String>()
        val record = Runnable { threads.add(Thread.currentThread().name) }
        // Six calls: three must land on the single thread ending in -1 with the Executor tag, and
        // three on threads with the Submit tag and any suffix.
        handler.execute(SdkTask("TASK", false, record))
        handler.execute(record)
        handler.executeRunnable(record)
        handler.submit(SdkTask("TASK", true, record))
        handler.submit(record)
        handler.submitRunnable(record)
        // Waits up to five seconds per task; a task that never runs fails through !!.
        val names = List(6) { threads.poll(5, TimeUnit.SECONDS)!! }

        assertEquals(3, names.count { it == ThreadNames.buildSdkTag("Executor", appId) + "-1" })
        assertEquals(3, names.count { it.startsWith(ThreadNames.buildSdkTag("Submit", appId) + "-") })
        names.forEach {
            assertTrue(ThreadNames.isInstanceThread(it))
            assertEquals(appId, ThreadNames.getInstanceName(it))
        }
        // The main thread's name carries no instance name.
        assertNull(ThreadNames.getInstanceName(Looper.getMainLooper().thread.name))
    }

    @Test
    fun handlerRegistryKeepsTheLastHandlerOfEachType() {
        class TypedHandler(override val type: Int) : Handler
        val first = TypedHandler(7)
        val last = TypedHandler(7)
        HandlerRegistry.registerHandler(first)
        // The second registration for type 7 replaces the first; an unregistered type gives null.
        HandlerRegistry.registerHandler(last)
        assertSame(last, HandlerRegistry.getHandler(7))
        assertNull(HandlerRegistry.getHandler(8))
    }
}

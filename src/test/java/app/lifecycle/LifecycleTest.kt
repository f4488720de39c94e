/*
 * Checks that starting and stopping MainActivity moves the app between foreground and background.
 * Global observers hear every activity state, an instance observer hears only created, foreground
 * and background, and background listeners get the application context. With the instance
 * disabled, the instance's lifecycle work is expected to wait until
 * LifecycleManager.onSDKInitialized runs it. Steps depend on their order within the single test.
 */
package app.lifecycle

import android.content.Context
import android.os.Looper
import androidx.startup.InitializationProvider
import app.core.InstanceRegistry
import app.core.SdkStatus
import core.storage.StorageFactory
import app.listeners.BackgroundListener
import app.notifier.CoreNotifier
import app.state.AppState
import app.storage.GlobalStorage
import com.brinenix.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {

    private class Recorder : LifecycleObserver {
        val states = mutableListOf<ActivityState>()
        override fun onStateChange(data: ActivityStateData) {
            states.add(data.state)
        }
    }

    /**
     * Runs main-looper work due within one second of simulated time, so posted work, delayed or
     * not, is done before the checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * One test: ProcessLifecycleOwner, like Android, attaches once a process.
     */
    @Test
    fun foregroundAndBackgroundRunTheLifecycleManagersWork() {
        val context = RuntimeEnvironment.getApplication()
        val instance = InstanceRegistry.getInstanceForAppId("BRINENIX01")!!
        // Android installs the manifest's providers at start; Robolectric leaves that to the test
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brinenix.androidx-startup")
        val global = Recorder()
        val forInstance = Recorder()
        CoreNotifier.addLifecycleObserver(global)
        CoreNotifier.addLifecycleObserverForInstance(instance, forInstance)
        val backgrounds = mutableListOf<Context>()
        LifecycleManager.addListener(object : BackgroundListener {
            override fun onAppBackground(context: Context) {
                backgrounds.add(context)
            }
        })
        // True before any activity opens, and false once the app has been in the background.
        assertTrue(GlobalStorage.sharedCache.isFirstOpen(context))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertTrue(AppState.isAppForeground)
        assertEquals(
            listOf(ActivityState.ACTIVITY_CREATED, ActivityState.ACTIVITY_STARTED, ActivityState.APP_FOREGROUND, ActivityState.ACTIVITY_RESUMED),
            global.states
        )
        // The instance observer misses the started and resumed states that the global one hears.
        assertEquals(listOf(ActivityState.ACTIVITY_CREATED, ActivityState.APP_FOREGROUND), forInstance.states)

        activity.pause().stop()
        idle()
        assertFalse(AppState.isAppForeground)
        assertEquals(ActivityState.APP_BACKGROUND, global.states.last())
        assertEquals(listOf(ActivityState.ACTIVITY_CREATED, ActivityState.APP_FOREGROUND, ActivityState.APP_BACKGROUND), forInstance.states)
        // One background call, given the application context rather than the activity.
        assertEquals(listOf(context.applicationContext), backgrounds)
        assertFalse(GlobalStorage.sharedCache.isFirstOpen(context))

        // With no instance enabled, tasks wait in the queue until the SDK is initialised; the
        // foreground task then finds the app back in the background and does nothing
        StorageFactory.storageFor(instance).config = SdkStatus(isEnabled = false)
        forInstance.states.clear()
        activity.restart().resume()
        idle()
        assertTrue(AppState.isAppForeground)
        activity.pause().stop()
        idle()
        // While disabled, the instance observer hears nothing and no second background call is
        // made, though AppState still follows the activity.
        assertEquals(emptyList<ActivityState>(), forInstance.states)
        assertEquals(1, backgrounds.size)
        StorageFactory.storageFor(instance).config = SdkStatus(isEnabled = true)
        // Once enabled again, the queued work runs: only APP_BACKGROUND reaches the observer, and
        // the background listener is called a second time.
        LifecycleManager.onSDKInitialized()
        assertEquals(listOf(ActivityState.APP_BACKGROUND), forInstance.states)
        assertEquals(2, backgrounds.size)
    }
}

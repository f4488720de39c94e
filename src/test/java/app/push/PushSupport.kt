package app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.startup.InitializationProvider
import app.core.InstanceRegistry
import app.push.notification.PushComponentProvider
import backend.Backend
import com.brinenix.MainActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.moengage.core.internal.storage.providers.MoEngageFileProvider
import com.moengage.pushbase.push.PushMessageListener
import core.storage.StorageFactory
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import repository.MessageListenerManager
import storage.QueryParams
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The app as Android starts it (providers, the notification permission the user gives, MainActivity
 * in the foreground), and what a test sees of it: posted notifications and tracked events.
 */
object PushSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val instance get() = InstanceRegistry.getDefaultInstance()!!
    val manager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun startApp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brinenix.androidx-startup")
        Robolectric.setupContentProvider(MoEngageFileProvider::class.java)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /** Lets the main thread and the instance's task thread finish what they were handed, both ways. */
    fun settle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idle()
        CountDownLatch(1).also { latch -> instance.taskHandler.execute(Runnable { latch.countDown() }) }
            .await(10, TimeUnit.SECONDS)
    }

    /** Waits for work on the instance's pool threads. */
    fun eventually(condition: () -> Boolean): Boolean {
        repeat(50) {
            settle()
            if (condition()) return true
            Thread.sleep(100)
        }
        return false
    }

    /** The placeholder icon, served by the stand-in backend under the path given; gives its URL. */
    fun serveImage(path: String): String {
        Backend.files[path] = File("../src/main/res/drawable/ic_push_small.png").readBytes()
        return Backend.start() + path
    }

    fun deliver(vararg data: Pair<String, String>) {
        FirebaseMessaging.deliver(context, RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        settle()
    }

    /** The app's push listener, which the handler's manager holds. */
    fun useListener(listener: PushMessageListener) =
        MessageListenerManager::class.java.getDeclaredField("pushMessageListener").apply { isAccessible = true }
            .set(PushComponentProvider.getManager(instance), listener)

    fun notifications(): List<Notification> = shadowOf(manager).allNotifications

    fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** Tracked events of the instance: name and attributes. */
    fun events(): List<Pair<String, JSONObject>> =
        StorageFactory.getInstanceComponents(context, instance).getDbAdapter()
            .query("DATAPOINTS", QueryParams(arrayOf("details"), null))!!.use { cursor ->
                List(cursor.count) {
                    cursor.moveToNext()
                    JSONObject(cursor.getString(0)).let { it.getString("name") to it.getJSONObject("attributes") }
                }
            }
}

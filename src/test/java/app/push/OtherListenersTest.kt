/*
 * Checks that a message without the push SDK's keys reaches every listener in FcmCache on the main
 * looper and posts no notification. A listener that throws must not stop the next listener from
 * receiving it.
 */
package app.push

import android.os.Looper
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import app.push.fcm.FcmCache
import listener.PushMessageListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtherListenersTest {

    @Test
    fun aMessageWithoutTheSdkPayloadReachesEachListenerOnTheMainThread() {
        PushSupport.startApp()
        val received = mutableListOf<String?>()
        // This listener is registered before the recording one. The second listener getting "tea"
        // shows the failure is contained.
        FcmCache.listeners.add(PushMessageListener { throw IllegalStateException("a listener that fails") })
        FcmCache.listeners.add(PushMessageListener { message ->
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            received += message.data["offer"]
        })
        // FCM delivers on a thread of its own
        Thread { FirebaseMessaging.deliver(PushSupport.context, RemoteMessage(Bundle().apply { putString("offer", "tea") })) }
            .apply { start() }.join()
        PushSupport.settle()
        assertEquals(listOf("tea"), received)
        assertTrue(PushSupport.notifications().isEmpty())
    }
}

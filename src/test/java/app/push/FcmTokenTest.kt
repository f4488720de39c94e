/*
 * Checks how the default instance's push token is fetched, stored and reported. startApp must
 * fetch the token, store it and record one token event naming who registered it. Repeated tokens,
 * blank tokens and tokens that arrive while the SDK is disabled must all leave it alone. A
 * prefixed token is stored without its prefix. A failed fetch is queued on the handler's private
 * scheduled executor and, when run, stores the token FCM newly made. By the end there are three
 * token events.
 */
package app.push

import app.core.SdkStatus
import app.push.PushSupport.context
import app.push.PushSupport.events
import app.push.PushSupport.instance
import app.push.fcm.FcmControllerManager
import app.push.fcm.TokenRegistrationHandler
import com.google.firebase.messaging.FirebaseMessaging
import core.storage.StorageFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.RunnableScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FcmTokenTest {
    private fun token() = FcmControllerManager.getTokenStorage(context, instance).getPushToken()

    private fun tokenEvents() = events().filter { it.first == "TOKEN_EVENT" }

    @Test
    fun theTokenIsFetchedAtStartKeptAndReplacedOnlyByANewOne() {
        PushSupport.startApp()
        val first = token()!!
        assertEquals(first, FirebaseMessaging.getInstance().token.result)
        assertEquals("Acme", tokenEvents().single().second.getString("registered_by"))

        // The same token again, a blank one, and any while the SDK is disabled change nothing
        TokenRegistrationHandler.registerForPush(context)
        FcmControllerManager.getController(instance).processToken(context, " ", "Acme")
        // Disabling goes through the stored config. It is switched back on before the asserts so
        // the later steps run with the SDK enabled.
        StorageFactory.storageFor(instance).config = SdkStatus(isEnabled = false)
        FcmControllerManager.getController(instance).processToken(context, "other", "Acme")
        PushSupport.settle()
        StorageFactory.storageFor(instance).config = SdkStatus(isEnabled = true)
        assertEquals(first, token())
        assertEquals(1, tokenEvents().size)

        // The id prefix is stripped
        TokenRegistrationHandler.registerToken(context, "|ID|1|:prefixed")
        PushSupport.settle()
        assertEquals("prefixed", token())

        // A failed fetch is retried 20 seconds later; the retry gets the new token FCM made
        FirebaseMessaging.getInstance().deleteToken()
        // The token is deleted and the next fetch is set to fail once, so registerForPush
        // schedules a retry instead of storing anything.
        FirebaseMessaging.setFailures(1)
        TokenRegistrationHandler.registerForPush(context)
        PushSupport.settle()
        assertEquals("prefixed", token())
        // Reflection reaches the handler's executor. The test can then check that the queued retry
        // is delayed about 20 seconds (within one second) and run it at once instead of waiting.
        val executor = TokenRegistrationHandler::class.java.getDeclaredField("executor")
            .apply { isAccessible = true }.get(TokenRegistrationHandler) as ScheduledThreadPoolExecutor
        val retry = executor.queue.single() as RunnableScheduledFuture<*>
        assertEquals(20.0, retry.getDelay(TimeUnit.SECONDS).toDouble(), 1.0)
        retry.run()
        PushSupport.settle()
        assertNotEquals("prefixed", token())
        assertEquals(FirebaseMessaging.getInstance().token.result, token())
        assertEquals(3, tokenEvents().size)
    }
}

/*
 * Obtains the Firebase push token and passes it to every SDK instance with FCM registration
 * enabled. registerForPush asks FirebaseMessaging for the token and handles the result
 * asynchronously. A failed task, a null or blank result, or an exception while handling it
 * schedules a retry. A retry calls registerForPush again after a delay, so attempts repeat until
 * one succeeds or the app leaves the foreground. registerToken strips the prefix, tells token
 * listeners and then has each enabled instance's controller process the token. shutdownExecutor
 * stops the retry executor.
 */
package app.push.fcm

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.moengage.pushbase.internal.PushUtils
import app.core.InstanceRegistry
import app.global.GlobalState
import app.logger.Logger
import model.SdkInstance
import service.PushService
import pool.PoolSize
import app.thread.NamedThreadFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object TokenRegistrationHandler {
    private val tag = "FCM_8.4.0_TokenRegistrationHandler"
    private var executor: ScheduledExecutorService? = null

    fun registerForPush(context: Context) {
        try {
            Logger.log { "$tag registerForPush() : Will try to register for push" }
            // With no enabled instance, Firebase is not asked for a token at all.
            if (!hasPushEnabledInstance(InstanceRegistry.getAllInstances())) return
            val firebaseInstanceId = FirebaseMessaging.getInstance()
            firebaseInstanceId.token
                .addOnCompleteListener { task ->
                    handleTokenTask(context, task)
                }
        } catch (throwable: Throwable) {
            Logger.log(1, throwable) { "$tag registerForPush() : " }
        }
    }

    private fun handleTokenTask(context: Context, task: Task<String>) {
        try {
            processTokenResult(task, context)
        } catch (throwable: Throwable) {
            // Exceptions raised anywhere in result handling, including inside registerToken, also
            // lead to a retry.
            Logger.log(1, throwable) { "$tag registerForPush() : " }
            scheduleTokenRegistrationRetry(context)
        }
    }

    private fun processTokenResult(task: Task<String>, context: Context) {
        if (!task.isSuccessful) {
            // If token is not received successfully retry registration.
            Logger.log(1, task.exception) {
                "$tag processTokenRegistrationResult() : Task<InstanceIdResult> failed. "
            }
            scheduleTokenRegistrationRetry(context)
            return
        }

        // A null or blank result is treated like a failure and schedules a retry instead of
        // registering.
        task.result?.takeIf { it.isNotBlank() }?.let { registerToken(context, it) }
            ?: scheduleTokenRegistrationRetry(context)
    }

    fun registerToken(context: Context, pushToken: String) {
        Logger.log { "$tag processPushToken() : Token: $pushToken" }
        // cleanup id prefix from token
        val token = stripIdPrefix(pushToken)
        // Listeners receive the stripped token before any instance processes it.
        PushUtils.notifyTokenListeners(token, PushService.FCM, FcmCache.tokenListeners)
        // update token on every account, if token changed
        InstanceRegistry.getAllInstances().forEach {
            if (it.value.initConfig.push.fcm.isRegistrationEnabled) {
                // processToken only queues the work on each instance's task handler, so this loop
                // can finish before the tokens are compared and stored.
                FcmControllerManager.getController(it.value)
                    .processToken(context, token, "Acme")
            }
        }
    }

    private fun scheduleTokenRegistrationRetry(context: Context) {
        // Retries are only scheduled while the app is in the foreground; in the background a
        // failure simply ends the attempt.
        if (!GlobalState.isForeground) return
        Logger.log { "$tag scheduleTokenRegistrationRetry() : " }
        // A new executor is built only when none exists or shutdownExecutor has shut the previous
        // one, so later retries reuse the same pool.
        if (executor == null || executor?.isShutdown == true) {
            val threadFactory = NamedThreadFactory.create("Firebase-Token-Reg")
            executor = when (PoolSize.SCHEDULED_POOL) {
                PoolSize.RESTRICTED_POOL_SIZE -> {
                    Executors.newFixedThreadPool(1, threadFactory)
                }

                PoolSize.UNRESTRICTED_POOL_SIZE -> {
                    Executors.newCachedThreadPool(threadFactory)
                }

                // Only this branch yields a ScheduledExecutorService, which both the cast and the
                // schedule call below need.
                PoolSize.SCHEDULED_POOL -> {
                    Executors.newScheduledThreadPool(1, threadFactory)
                }
            } as ScheduledExecutorService
        }
        // The delay, in seconds, comes from PushUtils based on all registered instances.
        executor?.schedule(
            Runnable { runScheduledRegistration(context) },
            PushUtils.getTokenRetryDelay(InstanceRegistry.getAllInstances()),
            TimeUnit.SECONDS
        )
    }

    private fun runScheduledRegistration(context: Context) {
        Logger.log { "$tag run() : Will attempt to register for token" }
        registerForPush(context)
    }

    fun shutdownExecutor() {
        try {
            Logger.log { "$tag cancelTokenRegistrationRetry() : " }
            // shutdownNow also drops pending retries that have not started; a later retry then
            // builds a fresh executor.
            if (executor != null && executor?.isShutdown == false) {
                executor?.shutdownNow()
            }
        } catch (throwable: Throwable) {
            Logger.log(1, throwable) { "$tag cancelTokenRegistrationRetry() : " }
        }
    }

    private fun hasPushEnabledInstance(
        accountMetaDataList: Map<String, SdkInstance>
    ): Boolean {
        // An empty registry gives false, which makes registerForPush return early.
        return accountMetaDataList.values.any {
            it.initConfig.push.fcm.isRegistrationEnabled
        }
    }
}

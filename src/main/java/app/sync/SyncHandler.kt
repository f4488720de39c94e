package app.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.moengage.core.internal.data.reports.work.DataSyncWorker
import datasync.SyncMeta
import app.listeners.BackgroundListener
import app.logger.Logger
import app.core.InstanceRegistry
import tasks.SdkTask
import utils.SyncConfigHelper
import java.util.concurrent.TimeUnit

/**
 * Handler class responsible for sync processing. Handler methods are called by other components
 * when they identify that sync needs to be carried out.
 * This handler carries out sync after a particular interval of time or ensures data flush
 * during the app close event.
 */
internal class SyncHandler : BackgroundListener {
    private val tag = "Core_SyncHandler"
    private val lock = Any()

    override fun onAppBackground(context: Context) = onAppClose(context)

    /**
     * Syncs data instantly or schedules the app close sync, then schedules the periodic
     * background sync if required.
     */
    fun onAppClose(context: Context) {
        // The lock keeps app close calls from interleaving their instant or scheduled sync with
        // the periodic scheduling.
        synchronized(lock) {
            Logger.log { "$tag onAppClose() : " }
            if (SyncConfigHelper.shouldSyncInstantlyOnAppClose(InstanceRegistry.getAllInstances())) {
                instantAppCloseSync(context)
            } else {
                scheduleAppCloseSync(context, "SYNC_TYPE_APP_BACKGROUND_SYNC")
            }

            // Periodic sync is considered on every app close, whichever branch ran above.
            scheduleBackgroundSyncIfRequired(context, "SYNC_TYPE_PERIODIC_BACKGROUND_SYNC")
        }
    }

    /**
     * Syncs data instantly for every SDK instance.
     */
    fun instantAppCloseSync(context: Context) {
        Logger.log { "$tag instantAppCloseDataSync() : syncing data instantly, scheduling app close sync not required" }
        for ((_, instance) in InstanceRegistry.getAllInstances()) {
            // Each instance gets its own task on its own task handler.
            instance.taskHandler
                .execute(SdkTask("TAG_APP_CLOSE_SYNC", true, {
                    RequestDispatcher.syncData(
                        context.applicationContext,
                        instance,
                        UserRequestType.APP_BACKGROUND,
                        false
                    )
                }))
        }
    }

    /**
     * @param syncType data sync type : app background or app background fallback.
     */
    fun scheduleAppCloseSync(context: Context, syncType: String) {
        Logger.log { "$tag scheduleAppCloseSync() : Sync Type - $syncType" }
        val syncMeta = when (syncType) {
            "SYNC_TYPE_APP_BACKGROUND_SYNC" -> {
                SyncMeta(
                    SyncConfigHelper.getAppBackgroundSyncInterval(InstanceRegistry.getAllInstances()),
                    "SYNC_TYPE_APP_BACKGROUND_SYNC",
                    UserRequestType.APP_BACKGROUND
                )
            }
            "SYNC_TYPE_APP_BACKGROUND_FALLBACK_SYNC" -> {
                SyncMeta(
                    1200,
                    "SYNC_TYPE_APP_BACKGROUND_FALLBACK_SYNC",
                    UserRequestType.APP_BACKGROUND_FALLBACK
                )
            }
            else -> {
                // An unknown sync type yields no meta, and nothing is scheduled.
                null
            }
        }
        syncMeta?.let {
            scheduleDataSending(context, syncMeta)
        }
    }

    /**
     * One-time work; the interval is used as the initial delay in seconds.
     */
    fun schedulePeriodicFlush(context: Context, interval: Long, syncType: String) {
        Logger.log { "$tag scheduleBackgroundSync() : Scheduling background sync, type: $syncType" }
        scheduleDataSending(
            context,
            SyncMeta(interval, syncType, UserRequestType.APP_BACKGROUND_PERIODIC_FLUSH)
        )
    }

    /**
     * Schedules the periodic background sync if it is enabled.
     */
    fun scheduleBackgroundSyncIfRequired(
        context: Context,
        syncType: String
    ) {
        Logger.log { "$tag scheduleBackgroundSyncIfRequired() : SyncType: $syncType" }
        if (SyncConfigHelper.isPeriodicSyncEnabled(InstanceRegistry.getAllInstances())) {
            schedulePeriodicFlush(
                context,
                SyncConfigHelper.getPeriodicSyncInterval(InstanceRegistry.getAllInstances(), syncType),
                syncType
            )
        }
    }

    /**
     * Constructs the DataSync work request using the [SyncMeta] information and enqueues it,
     * replacing any pending work of the same sync type.
     *
     * @param [syncMeta] meta object
     */
    fun scheduleDataSending(context: Context, syncMeta: SyncMeta) {
        try {
            Logger.log { "$tag scheduleDataSending() : Sync Meta $syncMeta" }
            val dataBuilder = Data.Builder()
                .putString("sync_type", syncMeta.syncType)
                .putString(
                    "trigger_point",
                    syncMeta.triggerPoint.name
                )

            // Extras are copied into the input data only when there are any, next to the sync_type
            // and trigger_point keys.
            syncMeta.extras
                .takeIf {
                    it.isNotEmpty()
                }
                ?.let {
                    dataBuilder.putAll(it)
                }

            val workRequest = OneTimeWorkRequest.Builder(DataSyncWorker::class.java)
                .addTag(syncMeta.syncType)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(syncMeta.syncInterval, TimeUnit.SECONDS)
                .setInputData(dataBuilder.build())
                .build()
            // The sync type doubles as the unique work name, and REPLACE cancels any pending
            // request of that type, so each new call restarts its delay.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    syncMeta.syncType,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )
        } catch (t: Throwable) {
            // Any failure while building or enqueuing is logged and swallowed, so callers never
            // see it.
            Logger.log(1, t) { "$tag scheduleDataSending() : " }
        }
    }
}

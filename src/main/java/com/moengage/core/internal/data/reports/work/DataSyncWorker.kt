package com.moengage.core.internal.data.reports.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.core.InstanceRegistry
import app.sync.RequestDispatcher
import app.sync.UserRequestType

/**
 * The scheduled sync: sends every instance's stored data; tried again later when the backend does
 * not accept it all.
 */
class DataSyncWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        val type = UserRequestType.valueOf(inputData.getString("trigger_point") ?: UserRequestType.APP_BACKGROUND.name)
        val sent = InstanceRegistry.getAllInstances().values.map { RequestDispatcher.syncData(applicationContext, it, type, false) }
        return if (sent.all { it }) Result.success() else Result.retry()
    }
}

/*
 * Sends log calls for a single SDK instance to that instance's remote log handler, accepting only
 * the levels its current remote log config enables.
 */
package app.logger

import android.content.Context
import core.storage.StorageFactory
import model.SdkInstance
import app.model.logging.LogData

internal class InstanceLogAdapter(
    val context: Context,
    private val sdkInstance: SdkInstance,
) : LogAdapter {

    override fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        // Tag and sub-tag are dropped; the handler receives level, message, data and throwable.
        StorageFactory.getRemoteLogHandler(context, sdkInstance).log(level, message, logData, throwable)
    }

    override fun isLoggable(logLevel: Int): Boolean {
        return LogUtils.isLogLevelEnabled(sdkInstance.remoteConfig.logConfig, logLevel)
    }
}

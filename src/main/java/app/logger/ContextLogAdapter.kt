/*
 * Fans each log call out to the remote log handler of every registered SDK instance whose remote
 * log config is enabled at or above the call's level. The adapter-level check always passes, so
 * all filtering happens per instance inside log, and any failure is swallowed.
 */
package app.logger

import android.content.Context
import app.core.InstanceRegistry
import core.storage.StorageFactory
import model.SdkInstance
import app.model.logging.LogData

internal class ContextLogAdapter(
    private val context: Context
) : LogAdapter {

    override fun log(
        level: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        try {
            for (sdkInstance in InstanceRegistry.getAllInstances().values) {
                if (isLoggable(sdkInstance, level)) {
                    // Tag and sub-tag are not forwarded; the handler receives only level, message,
                    // data and throwable.
                    StorageFactory.getRemoteLogHandler(context, sdkInstance)
                        .log(level, message, logData, throwable)
                }
            }
        } catch (e: Throwable) {
            // Ignore
        }
    }


    override fun isLoggable(logLevel: Int): Boolean = true

    private fun isLoggable(sdkInstance: SdkInstance, logLevel: Int): Boolean {
        return LogUtils.isLogLevelEnabled(sdkInstance.remoteConfig.logConfig, logLevel)
    }
}

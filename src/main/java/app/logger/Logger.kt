/*
 * Provides two tiers of logging. The companion holds a lazily created process-wide registry
 * reached through static log calls, into which a single console adapter can be switched in or out.
 * Each Logger instance instead carries a tag, a sub-tag and a fixed set of candidate adapters;
 * only those moved into its enabled set by addAdapter or updateAdapters receive calls. Messages
 * and data are passed as lambdas, so they are built only when an adapter accepts the level.
 */
package app.logger

import app.config.LogConfig
import app.model.logging.LogData
import java.util.Collections
import java.util.LinkedHashSet

/**
 * This class [Logger] is responsible to log the data of the SDK.
 */
class Logger private constructor(
    val tag: String,
    val subTag: String,
    private val adapters: Set<LogAdapter>
) {
    companion object {
        /**
         * One shared console adapter, so removeAdapter finds the same object that setEnabled
         * added.
         */
        private val consoleAdapter = ConsoleLogAdapter()
        /**
         * Created on the first call to any companion method.
         */
        private val defaultLogger: Lazy<LogAdapterRegistry> = lazy { LogAdapterRegistry() }

        fun addAdapter(logAdapter: LogAdapter) {
            defaultLogger.value.addAdapter(logAdapter)
        }

        @JvmStatic
        fun log(logLevel: Int = 5, throwable: Throwable? = null, message: () -> String) {
            defaultLogger.value.log(
                logLevel,
                throwable,
                logData = { emptyList() },
                message = message
            )
        }

        fun logWithData(
            logLevel: Int = 5,
            throwable: Throwable? = null,
            logData: () -> List<LogData> = { emptyList() },
            message: () -> String
        ) {
            defaultLogger.value.log(
                logLevel,
                throwable,
                logData,
                message
            )
        }

        fun removeAdapter(logAdapter: LogAdapter) {
            defaultLogger.value.removeAdapter(logAdapter)
        }

        fun setEnabled(isEnabled: Boolean) {
            try {
                if (isEnabled) {
                    // The console adapter ignores the level, so this only checks for a debug
                    // build; on a release build enabling adds nothing.
                    if (consoleAdapter.isLoggable(0)) {
                        addAdapter(consoleAdapter)
                    }
                } else {
                    removeAdapter(consoleAdapter)
                }
            } catch (e: Throwable) {
                // Ignore
            }
        }

        fun createLogger(tag: String, subTag: String): Logger {
            // A logger with no candidates gains outputs only through direct addAdapter calls,
            // since updateAdapters has nothing to enable.
            return createLogger(tag, subTag, setOf())
        }

        fun createLogger(tag: String, subTag: String, adapters: Set<LogAdapter>): Logger {
            return Logger(tag, subTag, adapters)
        }
    }

    /**
     * Insertion order is kept, so adapters receive calls in the order they were enabled; the
     * synchronized wrapper guards single add and remove operations across threads.
     */
    private val enabledAdapters: MutableSet<LogAdapter> = Collections.synchronizedSet(LinkedHashSet())

    fun addAdapter(logAdapter: LogAdapter) {
        try {
            enabledAdapters.add(logAdapter)
        } catch (e: Throwable) {
            // Ignore
        }
    }

    fun updateAdapters(isEnabled: Boolean, logConfig: LogConfig) {
        try {
            if (isEnabled) {
                for (adapter in adapters) {
                    // Only candidates accepting the configured level are enabled. Disabling
                    // removes only the candidates, so adapters added directly that are not
                    // candidates stay enabled.
                    if (adapter.isLoggable(logConfig.level)) {
                        addAdapter(adapter)
                    }
                }
            } else {
                for (adapter in adapters) {
                    removeAdapter(adapter)
                }
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    fun log(
        logLevel: Int = 5,
        throwable: Throwable? = null,
        logData: () -> List<LogData> = { emptyList() },
        message: () -> String
    ) {
        try {
            // Skips taking the lock when nothing is enabled.
            if (enabledAdapters.isEmpty()) {
                return
            }
            // Iterating a synchronized set requires holding its lock.
            synchronized(enabledAdapters) {
                for (adapter in enabledAdapters) {
                    if (adapter.isLoggable(logLevel)) {
                        // The message and data lambdas run again for each accepting adapter.
                        adapter.log(
                            logLevel,
                            tag,
                            subTag,
                            message.invoke(),
                            logData.invoke(),
                            throwable
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // Ignore
        }
    }

    fun removeAdapter(logAdapter: LogAdapter) {
        try {
            enabledAdapters.remove(logAdapter)
        } catch (e: Throwable) {
            // Ignore
        }
    }
}

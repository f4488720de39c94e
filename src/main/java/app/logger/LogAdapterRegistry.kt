package app.logger

import app.model.logging.LogData
import java.util.concurrent.CopyOnWriteArraySet

internal class LogAdapterRegistry {

    /**
     * A set, so adding the same adapter twice has no effect; logging threads iterate over a
     * snapshot while logging is switched on or off.
     */
    private val adapters: MutableSet<LogAdapter> = CopyOnWriteArraySet()

    fun log(
        logLevel: Int,
        throwable: Throwable?,
        logData: () -> List<LogData>,
        message: () -> String
    ) {
        try {
            if (adapters.isEmpty()) {
                return
            }

            for (adapter in adapters) {
                if (adapter.isLoggable(logLevel)) {
                    // message and logData are built lazily, once for each adapter that accepts the
                    // level, and never if none does.
                    adapter.log(
                        logLevel,
                        "MoEngage",
                        "",
                        message(),
                        logData(),
                        throwable
                    )
                }
            }
        } catch (e: Throwable) {
            // Ignore
        }
    }

    fun addAdapter(
        logAdapter: LogAdapter
    ) {
        try {
            adapters.add(logAdapter)
        } catch (e: Throwable) {
            // Ignore
        }
    }

    fun removeAdapter(
        logAdapter: LogAdapter
    ) {
        try {
            adapters.remove(logAdapter)
        } catch (e: Throwable) {
            // Ignore
        }
    }
}

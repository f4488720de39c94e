package app.reporting

import app.logger.Logger

/**
 * Reports exceptions the SDK meets, when predicate allows.
 */
object ExceptionReporter {
    fun report(throwable: Throwable, predicate: () -> Boolean) {
        if (predicate()) Logger.log(1, throwable) { "Core_ExceptionReporter report() : " }
    }
}

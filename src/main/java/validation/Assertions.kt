package validation

import app.reporting.ExceptionReporter

/**
 * Reports [error] when [condition] does not hold; the caller goes on either way.
 */
object Assertions {
    fun check(error: Throwable, condition: () -> Boolean) {
        ExceptionReporter.report(error) { !condition() }
    }
}

package validation

/**
 * Throws [error] when [condition] does not hold.
 */
object Validations {
    fun verify(error: Throwable, condition: () -> Boolean) {
        if (!condition()) throw error
    }
}

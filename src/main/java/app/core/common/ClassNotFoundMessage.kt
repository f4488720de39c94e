package app.core.common

/**
 * The log message for a class that could not be loaded.
 */
class ClassNotFoundMessage(val className: String) : () -> String {
    override fun invoke() = "$className not found"
}

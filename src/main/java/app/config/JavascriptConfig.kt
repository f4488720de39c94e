package app.config

/**
 * Configuration to enable or disable JavaScript support.
 *
 * @property isJavascriptEnabled A boolean flag indicating whether JavaScript support is enabled
 * (`true`) or disabled (`false`).
 */
class JavascriptConfig internal constructor(val isJavascriptEnabled: Boolean) {

    /**
     * Without equals, two default instances are different objects, unlike the data class configs.
     */
    internal companion object {
        internal fun createDefault(): JavascriptConfig {
            return JavascriptConfig(true)
        }
    }

    /**
     * Hand-written because this is not a data class.
     */
    override fun toString(): String {
        return "JavascriptConfig(isJavascriptEnabled=$isJavascriptEnabled)"
    }
}

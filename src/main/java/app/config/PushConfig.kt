package app.config

/**
 * The push token the instance's requests carry; blank while none is known.
 */
data class PushConfig(val token: String = "")

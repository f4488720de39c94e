package app.core

/**
 * Whether the SDK is enabled for an instance.
 */
data class SdkStatus(val isEnabled: Boolean = true)

/**
 * An instance's core state.
 */
class CoreRepository {
    @Volatile
    var config: SdkStatus = SdkStatus()
}

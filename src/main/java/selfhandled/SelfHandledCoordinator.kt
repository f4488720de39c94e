package selfhandled

import android.content.Context
import model.SdkInstance

/**
 * Campaigns that the app shows itself; a silent push brings none of them, so there is nothing to
 * hand on.
 */
class SelfHandledCoordinator(private val sdkInstance: SdkInstance) {
    fun process(context: Context, isSilentPush: Boolean) {
        sdkInstance.logger.log { "PushBase_9.7.0_SelfHandledCoordinator process() : silent push: $isSilentPush" }
    }
}

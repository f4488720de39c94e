/*
 * Reacts to a push token change by only logging the token's type on the instance's logger.
 */
package core

import android.content.Context
import model.SdkInstance
import model.TokenType

/**
 * Core's side of the push modules.
 */
object CoreInternalHelper {
    fun onTokenChanged(context: Context, sdkInstance: SdkInstance, tokenType: TokenType) {
        sdkInstance.logger.log { "Core_CoreInternalHelper onTokenChanged() : $tokenType token changed" }
    }
}

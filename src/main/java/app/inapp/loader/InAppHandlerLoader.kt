/*
 * Creates the in-app handler once and forwards push payloads to it only when the handler exists
 * and both the in-app config and the SDK are enabled. The handler is built by reflection on the
 * first read of handler. A failure is logged and leaves it null for the rest of the process, so
 * later checks skip the work.
 */
package app.inapp.loader

import android.content.Context
import android.os.Bundle
import app.core.common.ClassNotFoundMessage
import model.SdkInstance
import utils.isSdkEnabled
import app.logger.Logger
import com.moengage.inapp.internal.InAppHandlerImpl

internal object InAppHandlerLoader {
    /**
     * Kotlin's default lazy is synchronized, so loadHandler runs at most once even if the first
     * reads happen at the same time.
     */
    private val handlerLazy: Lazy<InAppHandler?> = lazy { loadHandler() }

    val handler: InAppHandler? get() = handlerLazy.value

    fun handlePushPayload(context: Context, pushPayload: Bundle, sdkInstance: SdkInstance) {
        if (InAppHandlerLoader.isInAppEnabled(sdkInstance)) {
            handler?.processPushPayload(context, sdkInstance, pushPayload)
        }
    }

    fun isInAppEnabled(sdkInstance: SdkInstance): Boolean {
        return handler != null && sdkInstance.remoteConfig.inAppConfig.isEnabled &&
            isSdkEnabled(sdkInstance)
    }

    // Creates the in-app module's handler; stays null when it cannot be instantiated.
    private fun loadHandler(): InAppHandler? {
        var handler: InAppHandler? = null
        try {
            handler = InAppHandlerImpl::class.java
                .getDeclaredConstructor()
                .newInstance()
        } catch (throwable: Throwable) {
            Logger.logWithData(
                logLevel = 3,
                message = ClassNotFoundMessage(className = "com.moengage.inapp.internal.InAppHandlerImpl")
            )
        }
        return handler
    }
}

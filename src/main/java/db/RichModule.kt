package db

import android.content.Context
import model.SdkInstance
import payload.NotificationPayload

/**
 * The rich-template module; the app does not bundle it, so templates are never rendered.
 */
class RichModule private constructor() {
    fun isAvailable() = false

    fun canRender(context: Context, payload: NotificationPayload, sdkInstance: SdkInstance) = false

    companion object {
        val instance = RichModule()
    }
}

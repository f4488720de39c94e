package app.inapp.loader

import android.content.Context
import android.os.Bundle
import model.SdkInstance

/**
 * The in-app module as the SDK loads it.
 */
interface InAppHandler {
    /**
     * Joins the module to the instance's start.
     */
    fun setup(context: Context, sdkInstance: SdkInstance)

    fun processPushPayload(context: Context, sdkInstance: SdkInstance, pushPayload: Bundle)
}

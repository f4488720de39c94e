package state

import android.content.Context
import android.content.pm.ApplicationInfo
import model.SdkInstance

object AppStateChecker {
    /**
     * A feature that is not forced runs only in a debuggable app.
     */
    fun isAllowed(context: Context, sdkInstance: SdkInstance): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}

/*
 * Makes a new DebuggerRepository on each call; none is cached.
 */
package provider

import android.content.Context
import model.SdkInstance
import repository.DebuggerRepository

internal object DebuggerRepositoryProvider {
    fun getRepository(context: Context, sdkInstance: SdkInstance) = DebuggerRepository(context, sdkInstance)
}

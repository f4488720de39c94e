/*
 * Builds DebuggerViewModel for ViewModelProvider, taking the repository from
 * DebuggerRepositoryProvider with the application context and passing on the log level and
 * sdkInstance. Any other requested class, or a failure while building, is logged and handed to the
 * interface's default create.
 */
package debugger.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import model.SdkInstance
import provider.DebuggerRepositoryProvider

internal class DebuggerViewModelFactory(
    private val logLevel: Int,
    private val sdkInstance: SdkInstance,
    private val context: Context
) : ViewModelProvider.Factory {
    private val logTag = "SDKDebugger_2.4.0_DebuggerViewModelFactory"

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        try {
            // isAssignableFrom also accepts a request for any supertype of DebuggerViewModel.
            if (modelClass.isAssignableFrom(DebuggerViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                val repository = DebuggerRepositoryProvider.getRepository(context.applicationContext, sdkInstance)
                return DebuggerViewModel(logLevel, sdkInstance, repository) as T
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$logTag create(): "
            }
        }
        return super.create(modelClass)
    }
}

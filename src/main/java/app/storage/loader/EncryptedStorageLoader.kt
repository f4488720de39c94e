/*
 * Loads an optional encrypted-storage handler by reflection and delegates to it, returning null or
 * an empty list when it is absent. The handler is looked up on the first read of handler and then
 * cached. A failed lookup, a failed instantiation or a class of the wrong type is logged and
 * leaves it null for the rest of the process.
 */
package app.storage.loader

import android.content.Context
import android.content.SharedPreferences
import app.core.common.ClassNotFoundMessage
import model.InstanceMeta
import app.logger.Logger
import com.moengage.core.internal.storage.encrypted.EncryptedStorageHandler
import model.ModuleInfo

internal object EncryptedStorageLoader {
    /**
     * Default lazy mode runs the reflective lookup at most once, and since loadHandler never
     * throws, a null result is cached as well.
     */
    private val handlerLazy: Lazy<EncryptedStorageHandler?> = lazy { loadHandler() }

    val handler: EncryptedStorageHandler? get() = handlerLazy.value

    fun getEncryptedSharedPreference(
        context: Context,
        instanceMeta: InstanceMeta
    ): SharedPreferences? {
        return handler?.getEncryptedSharedPreference(context, instanceMeta)
    }

    fun getModuleInfo(): List<ModuleInfo> {
        return handler?.getModuleInfo() ?: emptyList()
    }

    // Looks the implementation up by name, as the encrypted storage module is optional.
    private fun loadHandler(): EncryptedStorageHandler? {
        var handler: EncryptedStorageHandler? = null
        try {
            handler = Class
                .forName("com.moengage.core.storage.encrypted.internal.EncryptedStorageHandlerImpl")
                .getDeclaredConstructor()
                .newInstance() as EncryptedStorageHandler
        } catch (throwable: Throwable) {
            Logger.logWithData(
                    logLevel = 3,
                    message = ClassNotFoundMessage(
                        className =
                            "com.moengage.core.storage.encrypted.internal.EncryptedStorageHandlerImpl"
                    )
                )
        }
        return handler
    }
}

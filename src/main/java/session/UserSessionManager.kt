/*
 * Keeps one manager per instance id, made on the first getInstance and reused after, holding that
 * instance's current Session; context is not read.
 */
package session

import android.content.Context
import app.notifier.CoreNotifier
import cache.InstanceCache
import model.SdkInstance
import java.util.UUID

/**
 * An instance's user session: cleared when the user goes, and started anew after.
 */
internal class UserSessionManager private constructor(private val sdkInstance: SdkInstance) {
    /**
     * Volatile, so other threads see a reset or clear, and it can be written only through this
     * class.
     */
    @Volatile
    var session: Session? = null
        private set

    fun clearSession() {
        session = null
    }

    /**
     * also runs before the assignment, so CoreNotifier hears of the new session while the field
     * still holds the old one.
     */
    fun resetSession() {
        session = Session(UUID.randomUUID().toString()).also { CoreNotifier.notifySessionChanged(sdkInstance, it) }
    }

    companion object {
        private val managers = InstanceCache<UserSessionManager>()

        fun getInstance(context: Context, sdkInstance: SdkInstance): UserSessionManager =
            managers.getOrCreate(sdkInstance.instanceMeta.instanceId) { UserSessionManager(sdkInstance) }
    }
}

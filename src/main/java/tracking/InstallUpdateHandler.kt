package tracking

import android.content.Context
import core.storage.StorageFactory
import entity.AppStatus
import events.EventProperties
import model.SdkInstance

/**
 * Records that the app was installed or updated: the install flag, the app's version, and the
 * status as an event.
 */
internal class InstallUpdateHandler(private val sdkInstance: SdkInstance) {

    fun handleAppStatus(context: Context, status: AppStatus) {
        val repository = StorageFactory.getDeviceRepository(context, sdkInstance)
        repository.setInstalled(true)
        @Suppress("DEPRECATION")
        repository.setAppVersion(context.packageManager.getPackageInfo(context.packageName, 0).versionCode)
        ModuleFactory.getEventHandler(sdkInstance).trackEvent(context, status.name, EventProperties())
    }
}

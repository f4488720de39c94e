package com.brinenix

import android.app.Application
import android.content.pm.ApplicationInfo
import app.core.InstanceRegistry
import app.global.GlobalState
import app.lifecycle.LifecycleManager
import app.logger.Logger
import app.notifier.CoreNotifier
import model.InstanceMeta
import model.SdkConfig
import model.SdkInstance

/**
 * Starts the bundled SDK: the default instance for the app id in R.string.sdk_app_id.
 */
class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        GlobalState.isDebugBuild = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        Logger.setEnabled(true)
        val appId = getString(R.string.sdk_app_id)
        val sdkInstance = SdkInstance(InstanceMeta(appId), SdkConfig(appId))
        InstanceRegistry.addInstance(sdkInstance)
        LifecycleManager.initialise(this)
        LifecycleManager.onSDKInitialized()
        CoreNotifier.notifySdkInitialised(sdkInstance)
    }
}

/*
 * Configures and starts the one SDK instance when the app process starts. The app id, base domain,
 * encryption switch and push-registration switch come from resources. The instance is registered
 * first, and then its modules, the in-app handler and the push and FCM observers are set up.
 * Storage is prepared after that, remote logging starts and lifecycle tracking begins, and
 * SDK-initialised observers are told last.
 */
package com.brinenix

import android.app.Application
import android.content.pm.ApplicationInfo
import app.config.DomainConfig
import app.config.FcmConfig
import app.config.NotificationMetaConfig
import app.config.PushConfig
import app.fcm.FcmStateObserver
import app.fcm.GlobalFcmStateObserver
import app.core.InstanceRegistry
import app.global.GlobalState
import app.inapp.loader.InAppHandlerLoader
import app.lifecycle.LifecycleManager
import app.logger.Logger
import app.logger.RemoteLogManager
import app.model.logging.RemoteLogSource
import app.config.StorageEncryptionConfig
import app.config.StorageSecurityConfig
import app.notifier.CoreNotifier
import app.sync.SyncHandler
import core.storage.StorageEncryptionHandler
import model.InstanceMeta
import model.SdkConfig
import model.SdkInstance
import pushstate.PushBaseStateObserver
import registry.SdkModuleRegistry

/**
 * Starts the bundled SDK: the default instance for the app id in R.string.sdk_app_id.
 */
class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Debug builds are detected from the debuggable flag in the application info.
        GlobalState.isDebugBuild = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        Logger.setEnabled(true)
        val appId = getString(R.string.sdk_app_id)
        val config = SdkConfig(appId).apply {
            domain = DomainConfig(getString(R.string.sdk_base_domain))
            security = StorageSecurityConfig(StorageEncryptionConfig(resources.getBoolean(R.bool.sdk_storage_encryption_enabled)))
            push = PushConfig(
                NotificationMetaConfig(smallIcon = R.drawable.ic_push_small),
                FcmConfig(resources.getBoolean(R.bool.sdk_push_registration_enabled))
            )
        }
        // The app id is both the instance's identity and its config's id.
        val sdkInstance = SdkInstance(InstanceMeta(appId), config)
        InstanceRegistry.addInstance(sdkInstance)
        SdkModuleRegistry.getInstance(sdkInstance).setup(this)
        // The handler may be null, and in-app setup is then skipped.
        InAppHandlerLoader.handler?.setup(this, sdkInstance)
        // push and FCM: the instance's observers, and the global one that fetches the token
        PushBaseStateObserver.initialise(this, sdkInstance)
        FcmStateObserver.setupStateObserver(this, sdkInstance)
        GlobalFcmStateObserver.setupGlobalObserver(this)
        // once the modules whose tables move with the encryption setting are listening
        StorageEncryptionHandler(this, sdkInstance).setUpStorage()
        RemoteLogManager.setupLoggerInBackground(this, sdkInstance, RemoteLogSource.SDK_DEBUGGER)
        RemoteLogManager.setupLoggerInBackground(this, sdkInstance, RemoteLogSource.REMOTE_CONFIG)
        // The sync listener is added before initialise, so it is already registered when lifecycle
        // tracking starts.
        LifecycleManager.addListener(SyncHandler())
        LifecycleManager.initialise(this)
        LifecycleManager.onSDKInitialized()
        // Observers hear of initialisation only after every step above has run.
        CoreNotifier.notifySdkInitialised(sdkInstance)
    }
}

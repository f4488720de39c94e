/*
 * Turns remote logging on for SDK instances from one of two sources, and turns it off again. Setup
 * runs under a single lock. The remote-config path stores debugger settings derived from the
 * instance's remote log config. The debugger path reads stored settings and, while they are still
 * valid, rewrites the instance's remote log config from them. Both paths call
 * addRemoteAdaptersIfRequired, which once per process registers this object as a lifecycle
 * listener and adds a global ContextLogAdapter, and once per instance adds an InstanceLogAdapter
 * to that instance's logger.
 */
package app.logger

import android.content.Context
import app.core.InstanceRegistry
import core.storage.StorageFactory
import app.lifecycle.LifecycleManager
import app.listeners.LifecycleListener
import model.SdkInstance
import app.model.config.RemoteLogConfig
import app.model.logging.DebuggerSettings
import app.model.logging.RemoteLogSource
import utils.Clock

/**
 * This class [RemoteLogManager] is responsible for enabling the remote logging.
 *
 */
internal object RemoteLogManager : LifecycleListener {

    private val lock = Any()

    /**
     * A key's presence means the instance already has its InstanceLogAdapter, and the value stored
     * is always true; nothing here removes entries, including disableLogger.
     */
    private val loggedInstances = mutableMapOf<SdkInstance, Boolean>()

    internal fun setupLogger(
        sdkInstance: SdkInstance,
        remoteLogSource: RemoteLogSource,
        context: Context,
    ) {
        try {
            // Serialises setup from different task threads, so the once-per-process and
            // once-per-instance checks cannot both pass for two callers.
            synchronized(lock) {
                sdkInstance.logger.log(message = {
                    "Core__RemoteLogManager setupLogger() : $remoteLogSource"
                })
                when (remoteLogSource) {
                    RemoteLogSource.SDK_DEBUGGER -> {
                        setupSdkDebuggerLogger(context, sdkInstance)
                    }

                    RemoteLogSource.REMOTE_CONFIG -> {
                        setupRemoteConfigLogger(context, sdkInstance)
                    }
                }
            }
        } catch (e: Throwable) {
            // Any setup failure is logged at level 1 instead of propagating to the task.
            sdkInstance.logger.log(1, e, message = {
                "Core__RemoteLogManager setupLogger() : "
            })
        }
    }

    private fun setupRemoteConfigLogger(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log {
            "Core__RemoteLogManager setupRemoteConfigLogger() : "
        }
        val logConfig = sdkInstance.remoteConfig.logConfig
        if (!logConfig.isEnabled) {
            return
        }
        // Only the first setup per instance stores settings; this check runs before
        // addRemoteAdaptersIfRequired records the instance.
        if (loggedInstances[sdkInstance] == null) {
            addRemoteAdaptersIfRequired(context, sdkInstance)
            // An expiryTime of -1 is treated as never expiring by the debugger path.
            val debuggerConfig = DebuggerSettings(
                logLevel = logConfig.level,
                isEnabled = true,
                expiryTime = -1L
            )
            StorageFactory.getRepository(context, sdkInstance)
                .storeDebuggerSettings(debuggerConfig)
        }
    }

    private fun setupSdkDebuggerLogger(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log {
            "Core__RemoteLogManager setupSDKDebuggerLogger() : "
        }
        val retrievedDebuggerConfig = StorageFactory.getRepository(context, sdkInstance)
            .getDebuggerSettings()
        if (retrievedDebuggerConfig.isEnabled) {
            // An expiry time of -1 never expires.
            if (retrievedDebuggerConfig.expiryTime > Clock.currentMillis() || retrievedDebuggerConfig.expiryTime == -1L) {
                addRemoteAdaptersIfRequired(context, sdkInstance)
                // Example: a stored level of 4 yields a log config at level 4, enabled, while the
                // other remote config fields are copied unchanged.
                val moEngageRemoteConfig = sdkInstance.remoteConfig.copy(
                    logConfig = RemoteLogConfig(
                        level = retrievedDebuggerConfig.logLevel,
                        isEnabled = true
                    )
                )
                sdkInstance.configureInstance(moEngageRemoteConfig)
            }
        }
    }

    /**
     * Each flush is queued on the instance's own task handler, and only instances with remote
     * logging on are flushed.
     */
    override fun initialise(context: Context) {
        for (sdkInstance in InstanceRegistry.getAllInstances().values) {
            if (sdkInstance.remoteConfig.logConfig.isEnabled) {
                sdkInstance.taskHandler.execute {
                    initialiseRemoteLogging(context, sdkInstance)
                }
            }
        }
    }

    private fun initialiseRemoteLogging(context: Context, sdkInstance: SdkInstance) {
        StorageFactory.getRemoteLogHandler(context, sdkInstance)
            .flush()
    }

    /**
     * This method enables the remote logging.
     *
     * @sdkInstance: Current sdk instance.
     * @context: Context of the application.
     */
    private fun addRemoteAdaptersIfRequired(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log {
            "Core__RemoteLogManager addRemoteAdaptersIfRequired() : "
        }
        // The flag is set only here and only under the setup lock.
        if (!RemoteLogManager.isLoggerSetup) {
            sdkInstance.logger.log {
                "Core__RemoteLogManager addRemoteAdaptersIfRequired() : " +
                        "initialising global remote logging"
            }
            LifecycleManager.addListener(RemoteLogManager)
            // One ContextLogAdapter serves all instances and filters per instance.
            Logger.addAdapter(ContextLogAdapter(context))
            RemoteLogManager.isLoggerSetup = true
        }
        if (loggedInstances[sdkInstance] == null) {
            sdkInstance.logger.log {
                "Core__RemoteLogManager addRemoteAdaptersIfRequired() : " +
                        "adding instance remote log adapters"
            }
            sdkInstance.logger.addAdapter(InstanceLogAdapter(context, sdkInstance))
            loggedInstances[sdkInstance] = true
        }
    }

    /**
     * Runs outside the setup lock. Pending logs are flushed before the stored debugger settings
     * are cleared and the config is switched off.
     */
    internal fun disableLogger(context: Context, sdkInstance: SdkInstance) {

        sdkInstance.logger.log {
            "Core__RemoteLogManager disableLogger() : disabling remote logging"
        }
        if (!sdkInstance.remoteConfig.logConfig.isEnabled) {
            sdkInstance.logger.log(2) {
                "Core__RemoteLogManager disableLogger() : logs already disabled"
            }
            return
        }

        StorageFactory.getRemoteLogHandler(context, sdkInstance)
            .flush()

        StorageFactory.getRepository(context, sdkInstance)
            .clearDebuggerSettings()

        // Level 0 with isEnabled false is a config for which isLogLevelEnabled returns false at
        // any level.
        sdkInstance.configureInstance(sdkInstance.remoteConfig.copy(logConfig = RemoteLogConfig(0, false)))
    }

    internal fun setupLoggerInBackground(
        context: Context,
        sdkInstance: SdkInstance,
        remoteLogSource: RemoteLogSource
    ) {
        // Returns at once; setup runs later on the instance's task handler.
        sdkInstance.taskHandler.submit {
            setupLogger(
                sdkInstance = sdkInstance,
                context = context,
                remoteLogSource = remoteLogSource
            )
        }
    }

    /**
     * Process-wide flag that stays true once set, since nothing resets it.
     */
    private var isLoggerSetup = false
}

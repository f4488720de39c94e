package model

import app.logger.ConfigLogAdapter
import app.logger.Logger
import app.model.config.RemoteConfig
import app.thread.ThreadNames
import tasks.TaskHandler

/**
 * One SDK instance: its identity, its configuration, its logger and its task handler.
 */
class SdkInstance(val instanceMeta: InstanceMeta, val initConfig: SdkConfig) {

    /**
     * Logs through a [ConfigLogAdapter] for the instance's LogConfig, when that config lets it log.
     */
    val logger: Logger = Logger.createLogger(
        ThreadNames.buildSdkTag(instanceName = instanceMeta.instanceName),
        "",
        setOf(ConfigLogAdapter(initConfig.log))
    ).apply { updateAdapters(true, initConfig.log) }

    val taskHandler: TaskHandler = TaskHandler(this)

    /**
     * The settings the backend may change, replaced whole by [configureInstance].
     */
    @Volatile
    var remoteConfig: RemoteConfig = RemoteConfig()
        private set

    fun configureInstance(remoteConfig: RemoteConfig) {
        this.remoteConfig = remoteConfig
    }
}

package model

import app.config2.ConfigBuilder
import app.logger.ConfigLogAdapter
import app.logger.Logger
import app.model.config.RemoteConfig
import app.thread.ThreadNames
import tasks.TaskHandler

/**
 * One SDK instance: its identity, its configuration, its logger and its task handler.
 */
class SdkInstance(val instanceMeta: InstanceMeta, val initConfig: SdkConfig) {

    constructor(instanceMeta: InstanceMeta, builder: ConfigBuilder) : this(instanceMeta, builder.build())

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
     * The settings the backend may change, kept in the instance's config and replaced whole by
     * [configureInstance].
     */
    val remoteConfig: RemoteConfig get() = initConfig.remoteConfig

    fun configureInstance(remoteConfig: RemoteConfig) {
        initConfig.remoteConfig = remoteConfig
    }
}

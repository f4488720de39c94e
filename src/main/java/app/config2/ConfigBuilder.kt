package app.config2

import app.config.ReportingWrapper
import app.model.config.RemoteConfig
import model.SdkConfig

/**
 * Builds an instance's [SdkConfig] for its id, with the given storage settings and remote config.
 */
class ConfigBuilder(instanceId: String) {
    private val config = SdkConfig(instanceId)

    fun setReportingWrapper(wrapper: ReportingWrapper) = apply { config.security = wrapper }

    fun setRemoteConfig(remoteConfig: RemoteConfig) = apply { config.remoteConfig = remoteConfig }

    fun build(): SdkConfig = config
}

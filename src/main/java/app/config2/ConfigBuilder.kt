package app.config2

import app.config.StorageSecurityConfig
import app.model.config.RemoteConfig
import model.SdkConfig

/**
 * Builds an instance's [SdkConfig] for its id, with the given storage settings and remote config.
 */
class ConfigBuilder(instanceId: String) {
    private val config = SdkConfig(instanceId)

    fun setStorageSecurityConfig(securityConfig: StorageSecurityConfig) = apply { config.security = securityConfig }

    fun setRemoteConfig(remoteConfig: RemoteConfig) = apply { config.remoteConfig = remoteConfig }

    fun build(): SdkConfig = config
}

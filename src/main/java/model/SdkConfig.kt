/*
 * Holds one instance's configuration as replaceable parts, each starting at its default; the app
 * id is the only value fixed at construction.
 */
package model

import app.config.DomainConfig
import app.config.InAppConfig
import app.config.JavascriptConfig
import app.config.LogConfig
import app.config.NetworkConfig
import app.config.TokenConfig
import app.config.MoEngageEnvironmentConfig
import app.config.PushConfig
import app.config.RttConfig
import app.config.ScreenNameTrackingConfig
import app.config.StorageSecurityConfig
import app.config.UserRegistrationConfig
import app.model.config.RemoteConfig

/**
 * Configuration an instance is initialised with; each part starts at its default.
 */
class SdkConfig(val appId: String) {
    /**
     * Each field is a var, so a whole part can be swapped after construction.
     */
    var log: LogConfig = LogConfig.createDefault()
    var inApp: InAppConfig = InAppConfig.createDefault()
    var push: PushConfig = PushConfig()
    var tokenConfig: TokenConfig = TokenConfig()
    var network: NetworkConfig = NetworkConfig()
    var domain: DomainConfig = DomainConfig.createDefault()
    var environment: MoEngageEnvironmentConfig = MoEngageEnvironmentConfig.createDefault()
    var rtt: RttConfig = RttConfig.defaultConfig()
    var screenNameTracking: ScreenNameTrackingConfig = ScreenNameTrackingConfig.defaultConfig()
    var security: StorageSecurityConfig = StorageSecurityConfig.defaultConfig()
    var userRegistration: UserRegistrationConfig = UserRegistrationConfig.createDefault()
    var javascript: JavascriptConfig = JavascriptConfig.createDefault()
    /**
     * Starts disabled, since DebuggerConfig defaults isEnabled to false.
     */
    var debuggerConfig: DebuggerConfig = DebuggerConfig()
    /**
     * SdkInstance.configureInstance replaces this field and SdkInstance.remoteConfig reads it, so
     * the backend's settings live here.
     */
    var remoteConfig: RemoteConfig = RemoteConfig()
}

package app.config

/**
 * How the SDK's downloads connect.
 */
data class NetworkConfig(val requestConfig: NetworkRequestConfig = NetworkRequestConfig())

data class NetworkRequestConfig(val timeoutMillis: Int = 10_000)

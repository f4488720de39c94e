/*
 * Serializable wrapper that nests the storage encryption settings, so storage security options
 * serialize as one object.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.StorageSecurityConfig")
data class StorageSecurityConfig(
    val storageEncryptionConfig: StorageEncryptionConfig
) {
    companion object {
        /**
         * Reuses the encryption default, so encryption stays off.
         */
        fun defaultConfig() =
            StorageSecurityConfig(StorageEncryptionConfig.defaultConfig())
    }
}

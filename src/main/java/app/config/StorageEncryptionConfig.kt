/*
 * Serializable settings with one flag stating whether stored data is encrypted.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.moengage.core.config.StorageEncryptionConfig")
data class StorageEncryptionConfig(val isEncryptionEnabled: Boolean) {
    companion object {
        /**
         * Encryption is off by default.
         */
        fun defaultConfig() =
            StorageEncryptionConfig(false)
    }
}

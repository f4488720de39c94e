package app.config

/**
 * The storage encryption settings under the names the storage migration builds them with.
 */
typealias ReportingSetting = StorageEncryptionConfig
typealias ReportingWrapper = StorageSecurityConfig

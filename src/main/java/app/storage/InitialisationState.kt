package app.storage

/**
 * Whether an instance's storage is encrypted.
 */
enum class InitialisationState { ENCRYPTED, NON_ENCRYPTED }

package state

/**
 * How an instance's preferences are stored: plain, encrypted by the older module (V1), or encrypted
 * value by value by EncryptedStorage (V2).
 */
enum class SharedPrefState { NON_ENCRYPTED, ENCRYPTED_V1, ENCRYPTED_V2 }

package cipher

/**
 * Ciphers that stored values are encrypted with, by their JCE transformation.
 */
enum class CipherAlgorithm(val transformation: String) { AES_256_GCM("AES/GCM/NoPadding") }

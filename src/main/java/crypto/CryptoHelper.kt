/*
 * Runs GCM with the caller's algorithm and key. Encrypt puts a fresh IV in front of the output,
 * and decrypt reads it back from there.
 */
package crypto

import android.util.Base64
import cipher.CipherAlgorithm
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts text to Base64 of a random 12-byte IV followed by the cipher text and its tag, and back.
 */
object CryptoHelper {
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128

    fun encrypt(encryptionAlgorithm: CipherAlgorithm, key: ByteArray, plainText: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(encryptionAlgorithm.transformation)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        // The cipher output already ends with the 16-byte tag. So a 5-byte text gives 12 + 5 + 16
        // = 33 bytes before Base64.
        return Base64.encodeToString(iv + cipher.doFinal(plainText.toByteArray()), Base64.NO_WRAP)
    }

    fun decrypt(encryptionAlgorithm: CipherAlgorithm, key: ByteArray, encodedString: String): String {
        val bytes = Base64.decode(encodedString, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(encryptionAlgorithm.transformation)
        // The first 12 bytes are the IV and the rest is cipher text plus tag. doFinal throws if
        // the tag does not match the key or the data.
        cipher.init(
            Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE)
        )
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }
}

/*
 * Seals and opens byte arrays with AES-GCM bound to caller-supplied associated data. Encryption
 * draws a fresh nonce and prepends it to the result, decryption splits it back off, and both build
 * their Cipher through one shared helper.
 */
package com.galvitor.chat.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-256-GCM; the random 12-byte nonce travels at the front of the output. */
object AesGcm {

    private const val NONCE_SIZE = 12
    private val random = SecureRandom()

    fun encryptWithAad(plaintext: ByteArray, key: ByteArray, aad: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_SIZE).also { random.nextBytes(it) }
        // The result is the 12 nonce bytes, then the ciphertext, then the 16-byte tag that GCM
        // appends, so a 5-byte plaintext gives 33 bytes.
        return nonce + cipher(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plaintext)
    }

    fun decryptWithAad(ciphertext: ByteArray, key: ByteArray, aad: ByteArray): ByteArray {
        val nonce = ciphertext.copyOfRange(0, NONCE_SIZE)
        return cipher(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(ciphertext, NONCE_SIZE, ciphertext.size - NONCE_SIZE)
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // A 128-bit tag length means decryption throws unless the key, nonce, associated data
            // and bytes all match.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }
}

package com.galvitor.chat.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HKDF-SHA256 (RFC 5869) and the Double Ratchet's KDF chains built on it. */
object HKDF {

    fun deriveSecrets(salt: ByteArray, ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        val prk = hmac(if (salt.isEmpty()) ByteArray(32) else salt, ikm)
        val out = java.io.ByteArrayOutputStream()
        var block = ByteArray(0)
        var counter = 1
        while (out.size() < length) {
            block = hmac(prk, block + info + counter.toByte())
            out.write(block)
            counter++
        }
        return out.toByteArray().copyOf(length)
    }

    /** KDF_RK: the root key salts the DH output; returns (new root key, chain key). */
    fun deriveRootAndChainKey(rootKey: ByteArray, dhOutput: ByteArray): Pair<ByteArray, ByteArray> {
        val out = deriveSecrets(rootKey, dhOutput, DoubleRatchet.INFO_RATCHET.toByteArray(), 64)
        return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
    }

    /** KDF_CK: returns (next chain key, message key). */
    fun deriveChainAndMessageKey(chainKey: ByteArray): Pair<ByteArray, ByteArray> =
        hmac(chainKey, byteArrayOf(2)) to hmac(chainKey, byteArrayOf(1))

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
}

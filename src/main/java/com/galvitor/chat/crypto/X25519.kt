package com.galvitor.chat.crypto

import android.util.Base64
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519 as Curve25519
import org.bouncycastle.math.ec.rfc8032.Ed25519 as EdCurve

/**
 * X25519 key agreement over raw 32-byte keys. A private key is a 32-byte Ed25519 seed; its
 * X25519 scalar is the Ed25519 secret scalar, so the same pair also signs (see [Ed25519]).
 */
object X25519 {

    class KeyPair(val publicKey: ByteArray, val privateKey: ByteArray) {
        fun publicKeyBase64(): String = Base64.encodeToString(publicKey, Base64.NO_WRAP)
        fun privateKeyBase64(): String = Base64.encodeToString(privateKey, Base64.NO_WRAP)
    }

    private val random = SecureRandom()

    /** Draws seeds until the Ed25519 public key has sign bit 0, so the X25519 key maps back to it. */
    fun generateKeyPair(): KeyPair {
        val seed = ByteArray(32)
        val edPublic = ByteArray(EdCurve.PUBLIC_KEY_SIZE)
        do {
            random.nextBytes(seed)
            EdCurve.generatePublicKey(seed, 0, edPublic, 0)
        } while (edPublic[31].toInt() and 0x80 != 0)
        val publicKey = ByteArray(Curve25519.POINT_SIZE)
        Curve25519.scalarMultBase(scalar(seed), 0, publicKey, 0)
        return KeyPair(publicKey, seed)
    }

    fun sharedSecret(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val out = ByteArray(Curve25519.POINT_SIZE)
        Curve25519.scalarMult(scalar(privateKey), 0, publicKey, 0, out, 0)
        return out
    }

    fun keyPairFromBase64(publicB64: String, privateB64: String) = KeyPair(
        publicKey = Base64.decode(publicB64, Base64.NO_WRAP),
        privateKey = Base64.decode(privateB64, Base64.NO_WRAP)
    )

    /** First half of SHA-512(seed); scalarMult clamps it as Ed25519 does. */
    private fun scalar(seed: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").digest(seed).copyOf(32)

    private val P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))

    /** The Ed25519 public key (sign bit 0) of an X25519 public key: y = (u - 1) / (u + 1) mod p. */
    internal fun toEdwards(publicKey: ByteArray): ByteArray {
        val u = BigInteger(1, publicKey.reversedArray()).mod(P)
        val y = u.subtract(BigInteger.ONE).multiply(u.add(BigInteger.ONE).modInverse(P)).mod(P)
        val bigEndian = y.toByteArray().takeLast(32).toByteArray()
        return ByteArray(32 - bigEndian.size).plus(bigEndian).reversedArray()
    }
}

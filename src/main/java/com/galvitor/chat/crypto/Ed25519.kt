package com.galvitor.chat.crypto

import org.bouncycastle.math.ec.rfc8032.Ed25519 as EdCurve

/**
 * Ed25519 signatures made with, and checked against, the app's X25519 key pairs: the private key
 * is the Ed25519 seed and the X25519 public key maps to the Ed25519 public key.
 */
object Ed25519 {

    fun sign(data: ByteArray, privateKey: ByteArray): ByteArray {
        val signature = ByteArray(EdCurve.SIGNATURE_SIZE)
        EdCurve.sign(privateKey, 0, data, 0, data.size, signature, 0)
        return signature
    }

    fun verify(data: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean {
        if (signature.size != EdCurve.SIGNATURE_SIZE || publicKey.size != 32) return false
        return EdCurve.verify(signature, 0, X25519.toEdwards(publicKey), 0, data, 0, data.size)
    }
}

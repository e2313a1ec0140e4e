/*
 * Builds and parses the keys two parties exchange to agree on a 32-byte session secret, and turns
 * identity keys into codes people can compare by hand. A responder publishes a PreKeyBundle made
 * by createPreKeyBundle. The initiator passes that bundle to initiateKeyAgreement, which checks
 * the signature, runs three or four X25519 agreements with a fresh ephemeral key and feeds them
 * through HKDF. The initiator sends the returned SessionInitInfo as JSON, and completeKeyAgreement
 * uses it with the responder's private keys to reach the same secret.
 */
package com.galvitor.chat.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONObject

object X3DH {
    
    /**
     * Holds raw public-key and signature bytes; oneTimePreKey is null when none was attached.
     */
    data class PreKeyBundle(
        val identityKey: ByteArray,
        val signedPreKey: ByteArray,
        val signedPreKeySignature: ByteArray,
        val oneTimePreKey: ByteArray?
    ) {
        /**
         * Leaves out the "opk" entry when there is no one-time pre-key, and fromJson reads a
         * missing entry back as null.
         */
        fun toJson(): String {
            val obj = JSONObject().apply {
                put("ik", Base64.encodeToString(identityKey, Base64.NO_WRAP))
                put("spk", Base64.encodeToString(signedPreKey, Base64.NO_WRAP))
                put("spks", Base64.encodeToString(signedPreKeySignature, Base64.NO_WRAP))
                oneTimePreKey?.let { put("opk", Base64.encodeToString(it, Base64.NO_WRAP)) }
            }
            return obj.toString()
        }
        
        companion object {
            /**
             * getString throws JSONException if "ik", "spk" or "spks" is missing.
             */
            fun fromJson(json: String): PreKeyBundle {
                val obj = JSONObject(json)
                return PreKeyBundle(
                    identityKey = Base64.decode(obj.getString("ik"), Base64.NO_WRAP),
                    signedPreKey = Base64.decode(obj.getString("spk"), Base64.NO_WRAP),
                    signedPreKeySignature = Base64.decode(obj.getString("spks"), Base64.NO_WRAP),
                    oneTimePreKey = if (obj.has("opk") && !obj.isNull("opk")) {
                        // Both an omitted "opk" and an explicit JSON null give a bundle without a
                        // one-time pre-key.
                        Base64.decode(obj.getString("opk"), Base64.NO_WRAP)
                    } else null
                )
            }
        }
    }
    
    /**
     * Its private key is passed both to Ed25519.sign and to X25519.sharedSecret, and the Base64
     * helpers let it be stored as two strings.
     */
    data class IdentityKeyPair(
        val publicKey: ByteArray,
        val privateKey: ByteArray
    ) {
        fun publicKeyBase64(): String = Base64.encodeToString(publicKey, Base64.NO_WRAP)
        fun privateKeyBase64(): String = Base64.encodeToString(privateKey, Base64.NO_WRAP)
        
        companion object {
            fun fromBase64(publicB64: String, privateB64: String) = IdentityKeyPair(
                publicKey = Base64.decode(publicB64, Base64.NO_WRAP),
                privateKey = Base64.decode(privateB64, Base64.NO_WRAP)
            )
        }
    }
    
    fun generateIdentityKeyPair(): IdentityKeyPair {
        val kp = X25519.generateKeyPair()
        return IdentityKeyPair(kp.publicKey, kp.privateKey)
    }
    
    fun generateSignedPreKey(): X25519.KeyPair {
        return X25519.generateKeyPair()
    }
    
    /**
     * A count of zero or less gives an empty list.
     */
    fun generateOneTimePreKeys(count: Int): List<X25519.KeyPair> {
        return (0 until count).map { X25519.generateKeyPair() }
    }
    
    fun createPreKeyBundle(
        identityKey: IdentityKeyPair,
        signedPreKey: X25519.KeyPair,
        oneTimePreKey: X25519.KeyPair? = null
    ): PreKeyBundle {
        // Signs only the signed pre-key's public bytes, and initiateKeyAgreement checks this
        // against the bundle's identity public key.
        val signature = Ed25519.sign(signedPreKey.publicKey, identityKey.privateKey)
        
        return PreKeyBundle(
            identityKey = identityKey.publicKey,
            signedPreKey = signedPreKey.publicKey,
            signedPreKeySignature = signature,
            oneTimePreKey = oneTimePreKey?.publicKey
        )
    }
    
    data class KeyAgreementResult(
        val sharedSecret: ByteArray,
        val sessionInfo: SessionInitInfo
    )
    
    data class SessionInitInfo(
        val identityKey: ByteArray,
        val ephemeralKey: ByteArray,
        val usedOneTimePreKey: Boolean
    ) {
        fun toJson(): String {
            return JSONObject().apply {
                put("ik", Base64.encodeToString(identityKey, Base64.NO_WRAP))
                put("ek", Base64.encodeToString(ephemeralKey, Base64.NO_WRAP))
                // Unlike the bundle, "opk" here is a boolean flag, not key bytes.
                put("opk", usedOneTimePreKey)
            }.toString()
        }
        
        companion object {
            fun fromJson(json: String): SessionInitInfo {
                val obj = JSONObject(json)
                return SessionInitInfo(
                    identityKey = Base64.decode(obj.getString("ik"), Base64.NO_WRAP),
                    ephemeralKey = Base64.decode(obj.getString("ek"), Base64.NO_WRAP),
                    usedOneTimePreKey = obj.getBoolean("opk")
                )
            }
        }
    }
    
    /**
     * Throws SecurityException before making any key if the signature check fails.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun initiateKeyAgreement(
        ourIdentity: IdentityKeyPair,
        theirBundle: PreKeyBundle
    ): KeyAgreementResult {
        val signatureValid = Ed25519.verify(
            theirBundle.signedPreKey,
            theirBundle.signedPreKeySignature,
            theirBundle.identityKey
        )
        if (!signatureValid) {
            throw SecurityException("Invalid signed pre-key signature")
        }
        
        // Each call makes a new ephemeral pair, so two calls with the same bundle give different
        // secrets.
        val ephemeral = X25519.generateKeyPair()
        
        // Order fixes the HKDF input: identity with signed pre-key, then ephemeral with identity,
        // then ephemeral with signed pre-key, then ephemeral with one-time pre-key.
        val dh1 = X25519.sharedSecret(ourIdentity.privateKey, theirBundle.signedPreKey)
        val dh2 = X25519.sharedSecret(ephemeral.privateKey, theirBundle.identityKey)
        val dh3 = X25519.sharedSecret(ephemeral.privateKey, theirBundle.signedPreKey)
        val dh4 = theirBundle.oneTimePreKey?.let {
            X25519.sharedSecret(ephemeral.privateKey, it)
        }
        
        // usedOneTimePreKey below records whether the fourth output was appended, so the responder
        // can do the same.
        val dhConcat = if (dh4 != null) {
            dh1 + dh2 + dh3 + dh4
        } else {
            dh1 + dh2 + dh3
        }
        
        // Salt, info and length must match completeKeyAgreement, or the two sides derive different
        // secrets.
        val sharedSecret = HKDF.deriveSecrets(
            salt = ByteArray(32),
            ikm = dhConcat,
            info = "CalcChatX3DH".toByteArray(),
            length = 32
        )
        
        return KeyAgreementResult(
            sharedSecret = sharedSecret,
            sessionInfo = SessionInitInfo(
                identityKey = ourIdentity.publicKey,
                ephemeralKey = ephemeral.publicKey,
                usedOneTimePreKey = dh4 != null
            )
        )
    }
    
    /**
     * Mirrors each agreement with the roles swapped; for example, dh1 uses our signed pre-key's
     * private key and their identity public key.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun completeKeyAgreement(
        ourIdentity: IdentityKeyPair,
        ourSignedPreKey: X25519.KeyPair,
        ourOneTimePreKey: X25519.KeyPair?,
        sessionInfo: SessionInitInfo
    ): ByteArray {
        val dh1 = X25519.sharedSecret(ourSignedPreKey.privateKey, sessionInfo.identityKey)
        val dh2 = X25519.sharedSecret(ourIdentity.privateKey, sessionInfo.ephemeralKey)
        val dh3 = X25519.sharedSecret(ourSignedPreKey.privateKey, sessionInfo.ephemeralKey)
        // Runs only if the initiator set the flag and the caller passed the matching pair.
        val dh4 = if (sessionInfo.usedOneTimePreKey && ourOneTimePreKey != null) {
            X25519.sharedSecret(ourOneTimePreKey.privateKey, sessionInfo.ephemeralKey)
        } else null
        
        val dhConcat = if (dh4 != null) {
            dh1 + dh2 + dh3 + dh4
        } else {
            dh1 + dh2 + dh3
        }
        
        return HKDF.deriveSecrets(
            salt = ByteArray(32),
            ikm = dhConcat,
            info = "CalcChatX3DH".toByteArray(),
            length = 32
        )
    }
    
    fun calculateSafetyNumber(ourIdentityKey: ByteArray, theirIdentityKey: ByteArray): String {
        // Order the keys so both sides hash them in the same order
        val ordered = if (ourIdentityKey.contentToString() < theirIdentityKey.contentToString()) {
            // Compares the contentToString text of the keys, such as "[-5, 17, ...]", as strings;
            // equal keys take the other branch and give the same pair.
            ourIdentityKey to theirIdentityKey
        } else {
            theirIdentityKey to ourIdentityKey
        }
        
        // Hashes the keys one after the other with no separator, and only the first 30 of the 64
        // digest bytes are used below.
        val hash = java.security.MessageDigest.getInstance("SHA-512").apply {
            update(ordered.first)
            update(ordered.second)
        }.digest()
        
        // Six groups of five digits, each from a 5-byte chunk of the hash
        val sb = StringBuilder()
        for (i in 0 until 30 step 5) {
            // Joins five bytes, most significant first, into one 40-bit value; the 0xFF masks stop
            // negative bytes from spreading their sign bits.
            val value = ((hash[i].toLong() and 0xFF) shl 32) or
                       ((hash[i+1].toLong() and 0xFF) shl 24) or
                       ((hash[i+2].toLong() and 0xFF) shl 16) or
                       ((hash[i+3].toLong() and 0xFF) shl 8) or
                       (hash[i+4].toLong() and 0xFF)
            // Keeps the last five decimal digits with leading zeros; for example, bytes 00 00 00
            // 01 00 give 256, written "00256".
            sb.append((value % 100000).toString().padStart(5, '0'))
            // i runs 0, 5, …, 25, so the result is six groups with five spaces, 35 characters in
            // all.
            if (i < 25) sb.append(" ")
        }
        
        return sb.toString()
    }
    
    fun generateFingerprint(identityKey: ByteArray): String {
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(identityKey)
        // Formats each of the first four digest bytes as two uppercase hex digits; for example,
        // bytes 0x0A and 0xFF give "0AFF".
        return hash.take(4).joinToString("") { "%02X".format(it) }
    }
}

package com.galvitor.chat.safety

import com.galvitor.chat.crypto.Ed25519
import com.galvitor.chat.crypto.X3DH
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Proof of Life: generates and verifies signed, timestamped tokens.
 * The signature covers: timestamp + nonce + optional witnesses + optional message
 */
class ProofOfLife(private val identityKeyPair: X3DH.IdentityKeyPair, private val fingerprint: String) {

    companion object {
        private const val NONCE_SIZE = 16
        /**
         * Must stay in step with the "v1" prefix hashed in buildSignatureData.
         */
        private const val TOKEN_VERSION = 1
    }

    /**
     * Generate a signed proof-of-life token.
     * Signature is over the SHA-256 digest of:
     * "ProofOfLife:v1:<fingerprint>:<timestamp>:<nonce>[:W:<witness>...][:M:<message>]", with "\"
     * and ":" in a witness escaped by "\", so no witness or message text reads as a separator
     */
    fun generate(
        witnesses: List<String> = emptyList(),
        message: String? = null
    ): ProofOfLifeToken {
        val timestamp = System.currentTimeMillis()
        // Sixteen random bytes keep two tokens made in the same millisecond distinct.
        val nonce = ByteArray(NONCE_SIZE).also {
            SecureRandom().nextBytes(it)
        }

        val dataToSign = buildSignatureData(fingerprint, timestamp, nonce, witnesses, message)
        val signature = Ed25519.sign(dataToSign, identityKeyPair.privateKey)

        return ProofOfLifeToken(
            version = TOKEN_VERSION,
            fingerprint = fingerprint,
            timestamp = timestamp,
            nonce = nonce,
            witnesses = witnesses,
            message = message,
            signature = signature
        )
    }

    /**
     * Verify a proof-of-life token.
     */
    fun verify(token: ProofOfLifeToken, publicKey: ByteArray): Boolean {
        // Only version and signature are checked here; age is left to isRecent. The fingerprint
        // hashed is the token's own, not this instance's.
        if (token.version != TOKEN_VERSION) return false

        val dataToSign = buildSignatureData(
            fingerprint = token.fingerprint,
            timestamp = token.timestamp,
            nonce = token.nonce,
            witnesses = token.witnesses,
            message = token.message
        )

        return Ed25519.verify(dataToSign, token.signature, publicKey)
    }

    /**
     * Check if token is recent (within last N hours).
     */
    fun isRecent(token: ProofOfLifeToken, maxAgeHours: Int = 24): Boolean {
        val now = System.currentTimeMillis()
        // Int hours widen to Long at the last factor: 24 hours gives 86,400,000 ms. A token dated
        // in the future is not recent.
        val maxAgeMs = maxAgeHours * 60 * 60 * 1000L
        return (now - token.timestamp) in 0..maxAgeMs
    }

    private fun buildSignatureData(
        fingerprint: String,
        timestamp: Long,
        nonce: ByteArray,
        witnesses: List<String>,
        message: String?
    ): ByteArray {
        // Strings are hashed as UTF-8, and the signature covers this 32-byte digest rather than
        // the raw fields.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("ProofOfLife:v1:".toByteArray())
        digest.update(fingerprint.toByteArray())
        digest.update(":".toByteArray())
        digest.update(timestamp.toString().toByteArray())
        digest.update(":".toByteArray())
        digest.update(nonce)
        
        // Sort witnesses for deterministic signature
        val sortedWitnesses = witnesses.sorted()
        for (witness in sortedWitnesses) {
            digest.update(":W:".toByteArray())
            digest.update(witness.replace("\\", "\\\\").replace(":", "\\:").toByteArray())
        }

        // A null message adds nothing, while an empty one adds ":M:", so the two sign differently.
        if (message != null) {
            digest.update(":M:".toByteArray())
            digest.update(message.toByteArray())
        }

        return digest.digest()
    }
}

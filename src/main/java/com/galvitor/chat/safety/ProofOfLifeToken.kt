package com.galvitor.chat.safety

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Proof-of-life token: a signed timestamp.
 * ProofOfLife.generate() → creates a signed token
 * ProofOfLife.verify(token, publicKey) → checks signature against the signer's public key
 */
data class ProofOfLifeToken(
    val version: Int,
    val fingerprint: String,  // Signer's fingerprint
    val timestamp: Long,  // Unix timestamp (milliseconds)
    val nonce: ByteArray,  // Random nonce
    val witnesses: List<String>,  // Optional witnesses
    val message: String?,  // Optional message
    val signature: ByteArray  // Signature over (fingerprint + timestamp + nonce + witnesses + message)
) {

    /**
     * Serialize to JSON.
     * Format:
     * {
     *   "v": 1,
     *   "fp": "a1b2c3d4...",
     *   "ts": 1712345678901,
     *   "n": "base64(nonce)",
     *   "w": ["fp1", "fp2"],
     *   "m": "I'm alive",
     *   "sig": "base64(signature)"
     * }
     */
    fun toJson(): String {
        // Empty witnesses and a null message are left out; fromJson maps the missing keys back to
        // an empty list and null, so the signed data survives a round trip.
        val json = JSONObject().apply {
            put("v", version)
            put("fp", fingerprint)
            put("ts", timestamp)
            put("n", Base64.encodeToString(nonce, Base64.NO_WRAP))
            if (witnesses.isNotEmpty()) {
                put("w", JSONArray(witnesses))
            }
            if (message != null) {
                put("m", message)
            }
            put("sig", Base64.encodeToString(signature, Base64.NO_WRAP))
        }
        return json.toString()
    }

    companion object {
        /**
         * Deserialize from JSON.
         */
        fun fromJson(json: String): ProofOfLifeToken {
            // Throws when v, fp, ts, n or sig is missing or of the wrong type.
            val obj = JSONObject(json)
            return ProofOfLifeToken(
                version = obj.getInt("v"),
                fingerprint = obj.getString("fp"),
                timestamp = obj.getLong("ts"),
                nonce = Base64.decode(obj.getString("n"), Base64.NO_WRAP),
                witnesses = obj.optJSONArray("w")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }
                } ?: emptyList(),
                message = obj.optString("m", null),
                signature = Base64.decode(obj.getString("sig"), Base64.NO_WRAP)
            )
        }
    }

    /**
     * Human-readable time.
     */
    fun getTimeString(): String {
        val date = Date(timestamp)
        // Formats in the device's default time zone; Locale.US keeps the digits ASCII.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).format(date)
    }

    /**
     * Age of token in hours.
     */
    fun getAgeHours(): Float {
        // Goes negative for a timestamp in the future; a token 90 minutes old gives 1.5.
        return (System.currentTimeMillis() - timestamp) / (60f * 60f * 1000f)
    }

    // Identity is fingerprint, timestamp and nonce
    override fun equals(other: Any?): Boolean {
        // Version, witnesses, message and signature are ignored, so tokens differing only there
        // compare equal.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ProofOfLifeToken
        return fingerprint == other.fingerprint &&
                timestamp == other.timestamp &&
                nonce.contentEquals(other.nonce)
    }

    /**
     * Uses the same three fields as equals, with contentHashCode for the nonce array.
     */
    override fun hashCode(): Int {
        var result = fingerprint.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + nonce.contentHashCode()
        return result
    }
}

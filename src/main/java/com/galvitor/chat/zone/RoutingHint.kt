package com.galvitor.chat.zone

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Opaque routing hint included in messages.
 *
 * Uses a focus-ladder design:
 * - Outer layer: the metro hash is sent in the clear.
 * - Inner layers: district and neighborhood hashes are encrypted with
 *   successively narrower keys derived from the actual destination hashes.
 * - recipient layer: an exact destination hint encrypted with a key derived from the recipient key.
 */
data class RoutingHint(
    /**
     * The metro used for the outer hint and hierarchy encryption.
     */
    val destMetro: ZoneHash,

    /**
     * Encrypted district, decryptable with a metro key for that metro.
     */
    val destDistrictEncrypted: ByteArray,
    
    /**
     * Encrypted neighborhood, decryptable with a district key for that district.
     */
    val destNeighborhoodEncrypted: ByteArray,
    
    /**
     * Encrypted exact "metro:district:neighborhood" hint for the recipient.
     */
    val destExactEncrypted: ByteArray,
    
    /**
     * Epoch number used for key derivation.
     */
    val epoch: Long
) {
    
    /**
     * Check if this message is likely destined for the given zone.
     * Needs no decryption (fast path for routing).
     * 
     * @param carrierZone A zone hierarchy the device is currently in
     * @return True if metro-level match, meaning the device should decrypt deeper levels
     */
    fun isRelevantTo(carrierZone: ZoneHierarchy): Boolean {
        return carrierZone.metro == destMetro
    }
    
    /**
     * Attempt to decrypt the destination district.
     * 
     * @param carrierMetro The metro the carrier is in
     * @return The district, or null if not decryptable at this metro
     */
    fun decryptDistrict(carrierMetro: ZoneHash): ZoneHash? {
        if (carrierMetro != destMetro) return null
        return decrypt(destDistrictEncrypted, deriveZoneKey(carrierMetro.hash, epoch))
            ?.let { ZoneHash(String(it, Charsets.UTF_8)) }
    }
    
    /**
     * Attempt to decrypt the destination neighborhood.
     * 
     * @param carrierDistrict The district the carrier is in
     * @return The neighborhood, or null if not decryptable at this district
     */
    fun decryptNeighborhood(carrierDistrict: ZoneHash): ZoneHash? {
        return decrypt(destNeighborhoodEncrypted, deriveZoneKey(carrierDistrict.hash, epoch))
            ?.let { ZoneHash(String(it, Charsets.UTF_8)) }
    }
    
    /**
     * Get the decryption level achievable from the carrier zone.
     * 
     * @param carrierZone A full zone hierarchy the device is in
     * @return The deepest level that can be decrypted
     */
    fun getDecryptionLevel(carrierZone: ZoneHierarchy): DecryptionLevel {
        if (carrierZone.metro != destMetro) return DecryptionLevel.NONE
        val stepDistrict = decryptDistrict(carrierZone.metro) ?: return DecryptionLevel.METRO
        if (carrierZone.district != stepDistrict) return DecryptionLevel.METRO
        val stepNeighborhood = decryptNeighborhood(carrierZone.district) ?: return DecryptionLevel.DISTRICT
        if (carrierZone.neighborhood != stepNeighborhood) return DecryptionLevel.DISTRICT
        return DecryptionLevel.NEIGHBORHOOD
    }
    
    /**
     * Serialize for wire transmission.
     */
    fun toBytes(): ByteArray {
        val metroBytes = destMetro.hash.toByteArray(Charsets.UTF_8)
        val result = ByteArray(
            4 +
            metroBytes.size +
            4 + destDistrictEncrypted.size +
            4 + destNeighborhoodEncrypted.size +
            4 + destExactEncrypted.size +
            8
        )
        var offset = 0
        
        // Metro length (4 bytes)
        writeInt(result, offset, metroBytes.size)
        offset += 4
        
        // Metro
        System.arraycopy(metroBytes, 0, result, offset, metroBytes.size)
        offset += metroBytes.size
        
        // District length (4 bytes)
        writeInt(result, offset, destDistrictEncrypted.size)
        offset += 4
        
        // District
        System.arraycopy(destDistrictEncrypted, 0, result, offset, destDistrictEncrypted.size)
        offset += destDistrictEncrypted.size
        
        // Neighborhood length (4 bytes)
        writeInt(result, offset, destNeighborhoodEncrypted.size)
        offset += 4
        
        // Neighborhood
        System.arraycopy(destNeighborhoodEncrypted, 0, result, offset, destNeighborhoodEncrypted.size)
        offset += destNeighborhoodEncrypted.size

        // Exact hint length (4 bytes)
        writeInt(result, offset, destExactEncrypted.size)
        offset += 4
        
        // Exact hint
        System.arraycopy(destExactEncrypted, 0, result, offset, destExactEncrypted.size)
        offset += destExactEncrypted.size
        
        // Epoch (8 bytes)
        writeLong(result, offset, epoch)
        
        return result
    }
    
    private fun writeInt(arr: ByteArray, offset: Int, value: Int) {
        arr[offset] = (value shr 24).toByte()
        arr[offset + 1] = (value shr 16).toByte()
        arr[offset + 2] = (value shr 8).toByte()
        arr[offset + 3] = value.toByte()
    }
    
    private fun writeLong(arr: ByteArray, offset: Int, value: Long) {
        arr[offset] = (value shr 56).toByte()
        arr[offset + 1] = (value shr 48).toByte()
        arr[offset + 2] = (value shr 40).toByte()
        arr[offset + 3] = (value shr 32).toByte()
        arr[offset + 4] = (value shr 24).toByte()
        arr[offset + 5] = (value shr 16).toByte()
        arr[offset + 6] = (value shr 8).toByte()
        arr[offset + 7] = value.toByte()
    }
    
    // Helper functions
    
    private fun deriveZoneKey(zoneHash: String, epoch: Long): ByteArray {
        val input = "$NETWORK_KEY_SEED:$zoneHash:$epoch"
        return MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    }
    
    private fun decrypt(data: ByteArray, key: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keySpec = SecretKeySpec(key, "AES")
            
            val iv = data.take(GCM_IV_LENGTH).toByteArray()
            val ciphertext = data.drop(GCM_IV_LENGTH).toByteArray()
            
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, spec)
            
            cipher.doFinal(ciphertext)
        } catch (e: Exception) {
            null
        }
    }
    
    companion object {
        private const val NETWORK_KEY_SEED = "calchat-routing-v1"
        private const val GCM_IV_LENGTH = 12
        private const val GCM_TAG_LENGTH = 128
        
        /**
         * Create a routing hint for a message to a specific destination.
         * 
         * Security properties:
         * - District hierarchy: decryptable only with derived metro key
         * - Neighborhood hierarchy: decryptable only with derived district key
         * - Recipient exact hint: encrypted with the SHA-256 of recipientKey
         * 
         * @param dest The destination zone hierarchy
         * @param recipientKey Recipient's key (its SHA-256 encrypts the exact hint)
         * @param epoch Current epoch (default: ZoneHierarchy.currentEpoch())
         */
        fun create(
            dest: ZoneHierarchy,
            recipientKey: ByteArray,
            epoch: Long = ZoneHierarchy.currentEpoch()
        ): RoutingHint {
            // Encrypt district with derived metro key
            val metroKey = deriveZoneKey(dest.metro.hash, epoch)
            val destDistrictEncrypted = encrypt(dest.district.hash.toByteArray(Charsets.UTF_8), metroKey)

            // Encrypt neighborhood with derived district key
            val districtKey = deriveZoneKey(dest.district.hash, epoch)
            val destNeighborhoodEncrypted = encrypt(dest.neighborhood.hash.toByteArray(Charsets.UTF_8), districtKey)

            // Encrypt exact recipient hint
            val exactHint = "${dest.metro.hash}:${dest.district.hash}:${dest.neighborhood.hash}"
            val destExactEncrypted = encryptForRecipient(exactHint.toByteArray(Charsets.UTF_8), recipientKey)
            
            return RoutingHint(
                destDistrictEncrypted = destDistrictEncrypted,
                destNeighborhoodEncrypted = destNeighborhoodEncrypted,
                destExactEncrypted = destExactEncrypted,
                destMetro = dest.metro,
                epoch = epoch
            )
        }
        
        private fun deriveZoneKey(zoneHash: String, epoch: Long): ByteArray {
            val input = "$NETWORK_KEY_SEED:$zoneHash:$epoch"
            return MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        }
        
        private fun encrypt(data: ByteArray, key: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keySpec = SecretKeySpec(key, "AES")
            
            val iv = ByteArray(GCM_IV_LENGTH)
            SecureRandom().nextBytes(iv)
            
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec)
            
            val ciphertext = cipher.doFinal(data)
            return iv + ciphertext
        }
        
        private fun encryptForRecipient(data: ByteArray, recipientKey: ByteArray): ByteArray {
            // AES key is the SHA-256 of the recipient key
            val sharedKey = MessageDigest.getInstance("SHA-256").digest(recipientKey)
            return encrypt(data, sharedKey)
        }
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as RoutingHint
        return destMetro == other.destMetro &&
               destDistrictEncrypted.contentEquals(other.destDistrictEncrypted) &&
               destNeighborhoodEncrypted.contentEquals(other.destNeighborhoodEncrypted) &&
               destExactEncrypted.contentEquals(other.destExactEncrypted) &&
               epoch == other.epoch
    }
    
    override fun hashCode(): Int {
        var result = destMetro.hashCode()
        result = 31 * result + destDistrictEncrypted.contentHashCode()
        result = 31 * result + destNeighborhoodEncrypted.contentHashCode()
        result = 31 * result + destExactEncrypted.contentHashCode()
        result = 31 * result + epoch.hashCode()
        return result
    }
}

/*
 * Turns a key bundle from a peer's HELLO packet into a stored Contact. run reads the keys and
 * picks the identity fingerprint if present, else the room fingerprint. It then looks for an
 * existing contact in the activity's discoveredContacts map, then in the repository. It updates
 * that contact or builds a new one, caches it in discoveredContacts and saves it to the
 * repository, logging any exception instead of throwing.
 */
package com.galvitor.chat

import android.util.Log

import com.galvitor.chat.data.entities.Contact
import com.galvitor.chat.security.SecureStorage

import org.json.JSONObject

class HelloPacketKeyBundleSaver(
    private val keyBundleJson: JSONObject,
    private val peerIdentityFingerprint: String,
    private val peerFingerprint: String,
    private val activity: MainActivity,
    private val peerNickname: String
) {
    suspend fun run() {
        try {
            // getString throws if ik, spk or spks is missing, so the catch below logs it and
            // nothing is cached or saved.
            val ik = keyBundleJson.getString("ik")
            val spk = keyBundleJson.getString("spk")
            val spks = keyBundleJson.getString("spks")
            val opk = keyBundleJson.optString("opk", null)

            // Prefer the identity fingerprint from the HELLO packet,
            // falling back to peerFingerprint (room fingerprint)
            var dmFingerprint = if (peerIdentityFingerprint.isNotEmpty()) {
                peerIdentityFingerprint
            } else {
                peerFingerprint
            }

            // Check discovered contacts under both the identity fingerprint and the room-based fingerprint,
            // then the repository by fingerprint and finally by identity key
            val discovered = activity.discoveredContacts[dmFingerprint] ?: activity.discoveredContacts[peerFingerprint]
            
            val existing = discovered 
                ?: activity.chatRepository?.getContactByFingerprint(dmFingerprint)
                ?: activity.chatRepository?.getContactByFingerprint(peerFingerprint)
                ?: activity.chatRepository?.getContactByIdentityKey(ik)

            val now = System.currentTimeMillis()
            
            val contact = if (existing != null) {
                existing.copy(
                    nickname = peerNickname,
                    fingerprint = dmFingerprint,
                    identityKey = ik,
                    signedPreKey = spk,
                    preKeySignature = spks,
                    oneTimePreKey = opk,
                    lastSeenAt = now
                ).let { if (existing.identityKey == ik) it else it.copy(isVerified = false, verifiedAt = null, safetyNumber = null) }
            } else {
                Contact(
                    publicKey = ik,
                    nickname = peerNickname,
                    colorHash = SecureStorage.generateColorHash(peerNickname, dmFingerprint),
                    fingerprint = dmFingerprint,
                    identityKey = ik,
                    signedPreKey = spk,
                    preKeySignature = spks,
                    oneTimePreKey = opk,
                    firstSeenInRoom = activity.currentRoom?.id ?: "",
                    firstSeenAt = now,
                    lastSeenAt = now
                )
            }
            
            // Store in discoveredContacts under both fingerprints to ensure consistency
            activity.discoveredContacts[dmFingerprint] = contact
            // Skipped when the two fingerprints are equal, so the map then holds a single entry.
            if (peerFingerprint != dmFingerprint && peerFingerprint.isNotEmpty()) {
                activity.discoveredContacts[peerFingerprint] = contact
            }
            
            // The cache is written before this save, so a failing save leaves the contact only in
            // discoveredContacts.
            activity.chatRepository?.saveContact(contact)
            Log.d("CalcChat", "Stored key bundle for ${peerNickname} (identity: $dmFingerprint, room: $peerFingerprint)")
        } catch (e: Exception) {
            Log.e("CalcChat", "Failed to extract key bundle", e)
        }
    }
}

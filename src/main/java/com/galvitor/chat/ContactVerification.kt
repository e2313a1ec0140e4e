package com.galvitor.chat

import android.util.Log
import android.widget.Toast
import com.galvitor.chat.data.entities.Contact

/**
 * Saves the contact as verified, then marks it so in memory. If saving throws, neither holds the
 * verified copy.
 */
internal suspend fun MainActivity.verifyContact(contact: Contact, safetyNumber: String) {
    try {
        val verifiedContact = contact.copy(
            isVerified = true,
            verifiedAt = System.currentTimeMillis(),
            safetyNumber = safetyNumber
        )
        chatRepository?.saveContact(verifiedContact)
        discoveredContacts[contact.fingerprint] = verifiedContact
        runOnUiThread {
            Toast.makeText(this, "Contact verified!", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Log.e("CalcChat", "Failed to mark contact verified", e)
    } finally {
        pendingQrVerificationContact = null
        pendingQrSafetyNumber = null
    }
}

package com.galvitor.chat

import android.util.Log
import android.widget.Toast
import com.galvitor.chat.data.entities.Contact

/**
 * Marks the contact verified in memory, then saves it. The in-memory map holds the verified copy
 * even if saving throws.
 */
internal suspend fun MainActivity.verifyContact(contact: Contact, safetyNumber: String) {
    try {
        val verifiedContact = contact.copy(
            isVerified = true,
            verifiedAt = System.currentTimeMillis(),
            safetyNumber = safetyNumber
        )
        discoveredContacts[contact.fingerprint] = verifiedContact
        chatRepository?.saveContact(verifiedContact)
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

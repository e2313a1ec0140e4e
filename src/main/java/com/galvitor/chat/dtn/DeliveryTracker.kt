package com.galvitor.chat.dtn

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks message delivery across the network.
 * Records the recipient and delivery time of each delivered message.
 * Supports "delivery confirmations" that propagate through the mesh.
 */
class DeliveryTracker(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE
    )

    // messageId -> delivery record for that message
    private val deliveredMessages: MutableMap<String, DeliveryRecord> = mutableMapOf()

    // messageIds confirmed as delivered, locally or by peers
    private val pendingConfirmations: MutableSet<String> = mutableSetOf()

    init {
        loadState()
    }

    /**
     * Records that a message was successfully delivered to a recipient.
     * Also adds the message to the pending confirmations.
     *
     * @param messageId message identifier
     * @param recipientFingerprint fingerprint of the recipient
     */
    fun markDelivered(messageId: String, recipientFingerprint: String) {
        val record = DeliveryRecord(
            messageId = messageId,
            recipientFingerprint = recipientFingerprint,
            deliveredAt = System.currentTimeMillis()
        )
        deliveredMessages[messageId] = record
        pendingConfirmations.add(messageId)
        pruneOldRecords()
        saveState()
    }

    /**
     * Checks whether a message has been confirmed as delivered.
     *
     * @param messageId message identifier to check
     * @return true if the message has been delivered or is pending confirmation
     */
    fun isDelivered(messageId: String): Boolean {
        return deliveredMessages.containsKey(messageId) || pendingConfirmations.contains(messageId)
    }

    /**
     * Gets all confirmed delivered message IDs.
     * Includes both locally confirmed and network-received confirmations.
     *
     * @return list of confirmed message IDs
     */
    fun getConfirmed(): List<String> {
        return (deliveredMessages.keys + pendingConfirmations).distinct()
    }

    /**
     * Receives delivery confirmations from a peer.
     *
     * @param messageIds list of confirmed message IDs from the peer
     */
    fun receiveConfirmations(messageIds: List<String>) {
        for (id in messageIds) {
            pendingConfirmations.add(id)
        }
        pruneOldRecords()
        saveState()
    }

    /**
     * Adds a delivery confirmation for a single message.
     *
     * @param messageId message that was delivered
     */
    fun propagateConfirmation(messageId: String) {
        pendingConfirmations.add(messageId)
        pruneOldRecords()
        saveState()
    }

    /**
     * Gets the delivery record for a specific message, if available.
     *
     * @param messageId message identifier
     * @return DeliveryRecord or null
     */
    fun getDeliveryRecord(messageId: String): DeliveryRecord? {
        return deliveredMessages[messageId]
    }

    /**
     * Gets all delivery records.
     *
     * @return list of all DeliveryRecords
     */
    fun getAllDeliveryRecords(): List<DeliveryRecord> {
        return deliveredMessages.values.toList()
    }

    /**
     * Gets the number of pending confirmations plus the number of delivery records.
     *
     * @return combined count of confirmations and delivery records
     */
    fun getConfirmationCount(): Int {
        return pendingConfirmations.size + deliveredMessages.size
    }

    /**
     * Clears all delivery tracking data.
     */
    fun clear() {
        deliveredMessages.clear()
        pendingConfirmations.clear()
        saveState()
    }

    /**
     * Prunes delivery records older than CONFIRMATION_EXPIRY_DAYS and caps
     * both collections at MAX_CONFIRMATIONS entries.
     */
    private fun pruneOldRecords() {
        val expiryTime = System.currentTimeMillis() -
            CONFIRMATION_EXPIRY_DAYS * 24 * 60 * 60 * 1000L

        val expiredIds = deliveredMessages.filter { (_, record) ->
            record.deliveredAt < expiryTime
        }.keys.toList()

        for (id in expiredIds) {
            deliveredMessages.remove(id)
        }

        // Also cap total pending confirmations
        if (pendingConfirmations.size > MAX_CONFIRMATIONS) {
            val excess = pendingConfirmations.size - MAX_CONFIRMATIONS
            val iterator = pendingConfirmations.iterator()
            repeat(excess) {
                if (iterator.hasNext()) {
                    iterator.next()
                    iterator.remove()
                }
            }
        }

        if (deliveredMessages.size > MAX_CONFIRMATIONS) {
            val excess = deliveredMessages.size - MAX_CONFIRMATIONS
            val oldest = deliveredMessages.entries
                .sortedBy { it.value.deliveredAt }
                .take(excess)
                .map { it.key }
            for (key in oldest) {
                deliveredMessages.remove(key)
            }
        }
    }

    private fun loadState() {
        // Load delivered records
        val deliveredJson = prefs.getString(KEY_DELIVERED, null)
        if (deliveredJson != null) {
            try {
                val array = JSONArray(deliveredJson)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val record = DeliveryRecord(
                        messageId = obj.getString("id"),
                        recipientFingerprint = obj.getString("recipient"),
                        deliveredAt = obj.getLong("deliveredAt")
                    )
                    deliveredMessages[record.messageId] = record
                }
            } catch (_: Exception) {}
        }

        // Load pending confirmations
        val pendingJson = prefs.getString(KEY_PENDING_CONFIRMS, null)
        if (pendingJson != null) {
            try {
                val array = JSONArray(pendingJson)
                for (i in 0 until array.length()) {
                    pendingConfirmations.add(array.getString(i))
                }
            } catch (_: Exception) {}
        }
    }

    private fun saveState() {
        val deliveredArray = JSONArray()
        for (record in deliveredMessages.values) {
            val obj = JSONObject()
            obj.put("id", record.messageId)
            obj.put("recipient", record.recipientFingerprint)
            obj.put("deliveredAt", record.deliveredAt)
            deliveredArray.put(obj)
        }

        val pendingArray = JSONArray()
        for (id in pendingConfirmations) {
            pendingArray.put(id)
        }

        prefs.edit().apply {
            putString(KEY_DELIVERED, deliveredArray.toString())
            putString(KEY_PENDING_CONFIRMS, pendingArray.toString())
            apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "dtn_delivery_tracker"
        private const val KEY_DELIVERED = "delivered_messages"
        private const val KEY_PENDING_CONFIRMS = "pending_confirmations"
        private const val CONFIRMATION_EXPIRY_DAYS = 7
        private const val MAX_CONFIRMATIONS = 1000
    }
}

/*
 * Implements a Double Ratchet message session: the two initialize functions build a SessionState,
 * encrypt advances the sending chain, and decrypt advances the receiving chain and performs a DH
 * ratchet step whenever the peer's header carries a new public key. Every operation takes a state
 * and returns a new state alongside its result, so callers must store and pass on the returned
 * state for the next call. Message keys for numbers skipped over are kept in the state's
 * skipped-key map and used once when their message arrives. MessageHeader, EncryptedMessage and
 * SessionState carry their own JSON, byte and Base64 encodings for transport and storage.
 */
package com.galvitor.chat.crypto

import android.util.Base64

/**
 * Double Ratchet session handling.
 *
 * Performs DH ratchet steps, derives a fresh key per message from the
 * sending and receiving chains, and keeps message keys for skipped
 * messages so out-of-order messages can still be decrypted.
 */
object DoubleRatchet {

    /**
     * Caps both how far a single call may advance the receive chain and how many skipped keys the
     * state keeps at once.
     */
    private const val MAX_SKIP = 1000 // Maximum messages to skip
    internal const val INFO_RATCHET = "CalcChatDoubleRatchet"

    /**
     * Message header sent with each encrypted message
     */
    data class MessageHeader(
        val dhPublicKey: ByteArray,      // Sender's current DH public key
        val previousChainLength: Int,     // Number of messages in previous sending chain
        val messageNumber: Int            // Message number in current sending chain
    ) {
        /**
         * The header is written as JSON with Base64 for the key, and the same bytes serve as
         * AES-GCM associated data, so both sides must produce identical bytes for a given header.
         */
        fun toBytes(): ByteArray {
            val json = org.json.JSONObject().apply {
                put("dh", Base64.encodeToString(dhPublicKey, Base64.NO_WRAP))
                put("pn", previousChainLength)
                put("n", messageNumber)
            }
            return json.toString().toByteArray(Charsets.UTF_8)
        }
        
        companion object {
            /**
             * Inverse of toBytes; org.json throws JSONException if any of the three fields is
             * missing or has the wrong type.
             */
            fun fromBytes(bytes: ByteArray): MessageHeader {
                val json = org.json.JSONObject(String(bytes, Charsets.UTF_8))
                return MessageHeader(
                    dhPublicKey = Base64.decode(json.getString("dh"), Base64.NO_WRAP),
                    previousChainLength = json.getInt("pn"),
                    messageNumber = json.getInt("n")
                )
            }
        }
    }

    /**
     * Session state for Double Ratchet
     */
    data class SessionState(
        // DH ratchet keys
        val dhKeyPair: X25519.KeyPair,
        val remoteDhPublicKey: ByteArray?,
        
        // Root key (updated on each DH ratchet step)
        val rootKey: ByteArray,
        
        // Chain keys
        val sendChainKey: ByteArray?,
        val receiveChainKey: ByteArray?,
        
        // Message numbers
        val sendMessageNumber: Int = 0,
        val receiveMessageNumber: Int = 0,
        val previousChainLength: Int = 0,
        
        // Skipped message keys (for out-of-order delivery)
        val skippedKeys: MutableMap<Pair<String, Int>, ByteArray> = mutableMapOf()
    ) {
        /**
         * The output holds the private DH key and every chain and skipped key, so the string is as
         * sensitive as the session itself. Skipped keys are flattened to entries named
         * "base64Key:messageNumber".
         */
        fun toJson(): String {
            val json = org.json.JSONObject().apply {
                put("dhPublicKey", Base64.encodeToString(dhKeyPair.publicKey, Base64.NO_WRAP))
                put("dhPrivateKey", Base64.encodeToString(dhKeyPair.privateKey, Base64.NO_WRAP))
                put("remoteDhPublicKey", remoteDhPublicKey?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
                put("rootKey", Base64.encodeToString(rootKey, Base64.NO_WRAP))
                put("sendChainKey", sendChainKey?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
                put("receiveChainKey", receiveChainKey?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
                put("sendMessageNumber", sendMessageNumber)
                put("receiveMessageNumber", receiveMessageNumber)
                put("previousChainLength", previousChainLength)
                
                // Serialize skipped keys
                val skippedJson = org.json.JSONObject()
                skippedKeys.forEach { (key, value) ->
                    skippedJson.put("${key.first}:${key.second}", Base64.encodeToString(value, Base64.NO_WRAP))
                }
                put("skippedKeys", skippedJson)
            }
            return json.toString()
        }
        
        companion object {
            fun fromJson(json: String): SessionState {
                val j = org.json.JSONObject(json)
                
                val dhPublicKey = Base64.decode(j.getString("dhPublicKey"), Base64.NO_WRAP)
                val dhPrivateKey = Base64.decode(j.getString("dhPrivateKey"), Base64.NO_WRAP)
                // org.json drops a key when put is given null, so absent optional keys come back
                // as missing rather than JSON null; checking both has and isNull handles either
                // form.
                val remoteDhPublicKey = if (j.has("remoteDhPublicKey") && !j.isNull("remoteDhPublicKey"))
                    Base64.decode(j.getString("remoteDhPublicKey"), Base64.NO_WRAP) else null
                
                val skippedKeys = mutableMapOf<Pair<String, Int>, ByteArray>()
                if (j.has("skippedKeys")) {
                    val skippedJson = j.getJSONObject("skippedKeys")
                    // The Base64 alphabet has no colon, so a valid entry splits into exactly two
                    // parts; any other entry is silently dropped, and a non-numeric number makes
                    // toInt throw.
                    skippedJson.keys().forEach { key ->
                        val parts = key.split(":")
                        if (parts.size == 2) {
                            val k = Pair(parts[0], parts[1].toInt())
                            skippedKeys[k] = Base64.decode(skippedJson.getString(key), Base64.NO_WRAP)
                        }
                    }
                }
                
                return SessionState(
                    dhKeyPair = X25519.KeyPair(
                        publicKey = dhPublicKey,
                        privateKey = dhPrivateKey
                    ),
                    remoteDhPublicKey = remoteDhPublicKey,
                    rootKey = Base64.decode(j.getString("rootKey"), Base64.NO_WRAP),
                    sendChainKey = if (j.has("sendChainKey") && !j.isNull("sendChainKey"))
                        Base64.decode(j.getString("sendChainKey"), Base64.NO_WRAP) else null,
                    receiveChainKey = if (j.has("receiveChainKey") && !j.isNull("receiveChainKey"))
                        Base64.decode(j.getString("receiveChainKey"), Base64.NO_WRAP) else null,
                    sendMessageNumber = j.optInt("sendMessageNumber", 0),
                    receiveMessageNumber = j.optInt("receiveMessageNumber", 0),
                    previousChainLength = j.optInt("previousChainLength", 0),
                    skippedKeys = skippedKeys
                )
            }
        }
    }

    /**
     * Encrypted message with header
     */
    data class EncryptedMessage(
        val header: MessageHeader,
        val ciphertext: ByteArray
    ) {
        /**
         * Layout is a 4-byte big-endian header length, then the header bytes, then the ciphertext.
         * For example, a 300-byte header gives the prefix 0, 0, 1, 44.
         */
        fun toBytes(): ByteArray {
            val headerBytes = header.toBytes()
            val headerLen = headerBytes.size
            
            return ByteArray(4 + headerLen + ciphertext.size).apply {
                // Header length (4 bytes)
                this[0] = (headerLen shr 24 and 0xFF).toByte()
                this[1] = (headerLen shr 16 and 0xFF).toByte()
                this[2] = (headerLen shr 8 and 0xFF).toByte()
                this[3] = (headerLen and 0xFF).toByte()
                
                // Header
                System.arraycopy(headerBytes, 0, this, 4, headerLen)
                
                // Ciphertext
                System.arraycopy(ciphertext, 0, this, 4 + headerLen, ciphertext.size)
            }
        }
        
        fun toBase64(): String {
            return Base64.encodeToString(toBytes(), Base64.NO_WRAP)
        }
        
        companion object {
            fun fromBytes(bytes: ByteArray): EncryptedMessage {
                // Rebuilds the big-endian length from the first four bytes; fewer than four bytes,
                // or a length beyond the array, makes indexing or copyOfRange throw.
                val headerLen = ((bytes[0].toInt() and 0xFF) shl 24) or
                               ((bytes[1].toInt() and 0xFF) shl 16) or
                               ((bytes[2].toInt() and 0xFF) shl 8) or
                               (bytes[3].toInt() and 0xFF)
                
                val headerBytes = bytes.copyOfRange(4, 4 + headerLen)
                val ciphertext = bytes.copyOfRange(4 + headerLen, bytes.size)
                
                return EncryptedMessage(
                    header = MessageHeader.fromBytes(headerBytes),
                    ciphertext = ciphertext
                )
            }
            
            fun fromBase64(base64: String): EncryptedMessage {
                return fromBytes(Base64.decode(base64, Base64.NO_WRAP))
            }
        }
    }

    /**
     * Initialize Double Ratchet as the initiator (Alice)
     */
    fun initializeAsInitiator(
        sharedSecret: ByteArray,
        remoteDhPublicKey: ByteArray
    ): SessionState {
        // The initiator starts with a fresh key pair and a sending chain derived from the shared
        // secret and the DH output with the peer's key. It has no receiving chain until the peer's
        // first reply triggers a ratchet step in decrypt.
        val dhKeyPair = X25519.generateKeyPair()
        val dhOutput = X25519.sharedSecret(dhKeyPair.privateKey, remoteDhPublicKey)
        val (rootKey, sendChainKey) = HKDF.deriveRootAndChainKey(sharedSecret, dhOutput)
        
        return SessionState(
            dhKeyPair = dhKeyPair,
            remoteDhPublicKey = remoteDhPublicKey,
            rootKey = rootKey,
            sendChainKey = sendChainKey,
            receiveChainKey = null
        )
    }

    /**
     * Initialize Double Ratchet as the responder (Bob)
     */
    fun initializeAsResponder(
        sharedSecret: ByteArray,
        ourSignedPreKey: X25519.KeyPair
    ): SessionState {
        // The responder holds only the shared secret as root key and its pre-key pair. Both chains
        // are null, so encrypt throws until the first incoming message has been decrypted and has
        // set up both chains.
        return SessionState(
            dhKeyPair = ourSignedPreKey,
            remoteDhPublicKey = null,
            rootKey = sharedSecret,
            sendChainKey = null,
            receiveChainKey = null
        )
    }

    /**
     * Encrypt a message
     */
    fun encrypt(
        state: SessionState,
        plaintext: ByteArray
    ): Pair<SessionState, EncryptedMessage> {
        // Each call consumes one message key and advances the chain by one step. The header
        // records the current key, number and previous chain length so the receiver can rebuild
        // the same key.
        val sendChainKey = state.sendChainKey
            ?: throw IllegalStateException("Send chain not initialized")
        
        // Derive message key from chain key
        val (newChainKey, messageKey) = HKDF.deriveChainAndMessageKey(sendChainKey)
        
        // Create header
        val header = MessageHeader(
            dhPublicKey = state.dhKeyPair.publicKey,
            previousChainLength = state.previousChainLength,
            messageNumber = state.sendMessageNumber
        )
        
        // Encrypt
        val ciphertext = AesGcm.encryptWithAad(plaintext, messageKey, header.toBytes())
        
        // Passing the old state to another encrypt call would derive the same message key again,
        // so only the returned state may be reused.
        val newState = state.copy(
            sendChainKey = newChainKey,
            sendMessageNumber = state.sendMessageNumber + 1
        )
        
        return Pair(newState, EncryptedMessage(header, ciphertext))
    }

    /**
     * Decrypt a message
     */
    fun decrypt(
        state: SessionState,
        message: EncryptedMessage
    ): Pair<SessionState, ByteArray> {
        val header = message.header
        // newState is threaded through the ratchet and skip steps below, and the result is
        // returned only if decryption succeeds. Every update goes through copy and a copied
        // skipped-key map, so a throw leaves the caller's state unchanged by this method.
        var newState = state
        
        // Check if we have a skipped message key
        val skippedKeyId = Pair(
            Base64.encodeToString(header.dhPublicKey, Base64.NO_WRAP),
            header.messageNumber
        )
        
        // A stored key for this sender key and number means the message arrived late. It is
        // decrypted with that key, and the key is removed so it works only once; the chains are
        // not touched.
        if (state.skippedKeys.containsKey(skippedKeyId)) {
            val messageKey = state.skippedKeys[skippedKeyId]!!
            val plaintext = AesGcm.decryptWithAad(message.ciphertext, messageKey, header.toBytes())
            val updatedSkipped = state.skippedKeys.toMutableMap().apply {
                remove(skippedKeyId)
            }
            return Pair(state.copy(skippedKeys = updatedSkipped), plaintext)
        }
        
        // Check if we need to do a DH ratchet
        if (state.remoteDhPublicKey == null || 
            !header.dhPublicKey.contentEquals(state.remoteDhPublicKey)) {
            
            // Skip any remaining messages in current receive chain
            newState = skipMessagesUntil(newState, header.previousChainLength)
            
            // Perform DH ratchet step
            newState = dhRatchet(newState, header.dhPublicKey)
        }
        
        // Skip to the correct message number
        newState = skipMessagesUntil(newState, header.messageNumber)
        
        // Decrypt
        val receiveChainKey = newState.receiveChainKey
            ?: throw IllegalStateException("Receive chain not initialized")
        
        // By now the receive chain sits at exactly header.messageNumber, so one more step yields
        // this message's key.
        val (newChainKey, messageKey) = HKDF.deriveChainAndMessageKey(receiveChainKey)
        val plaintext = AesGcm.decryptWithAad(message.ciphertext, messageKey, header.toBytes())
        
        // The receive number moves past the message just read, so the next expected message is one
        // higher.
        newState = newState.copy(
            receiveChainKey = newChainKey,
            receiveMessageNumber = newState.receiveMessageNumber + 1
        )
        
        return Pair(newState, plaintext)
    }

    /**
     * Perform a DH ratchet step
     */
    private fun dhRatchet(state: SessionState, remotePublicKey: ByteArray): SessionState {
        // Derive new receive chain key
        val dhOutput1 = X25519.sharedSecret(state.dhKeyPair.privateKey, remotePublicKey)
        // The first derivation uses the current private key with the peer's new key and yields the
        // receiving chain matching the peer's sending chain.
        val (rootKey1, receiveChainKey) = HKDF.deriveRootAndChainKey(state.rootKey, dhOutput1)
        
        // Generate new DH key pair
        val newDhKeyPair = X25519.generateKeyPair()
        
        // Derive new send chain key
        val dhOutput2 = X25519.sharedSecret(newDhKeyPair.privateKey, remotePublicKey)
        // A new local key pair then feeds a second derivation for the sending chain, and the new
        // public key goes into the next outgoing header so the peer performs the matching step.
        val (rootKey2, sendChainKey) = HKDF.deriveRootAndChainKey(rootKey1, dhOutput2)
        
        // The old send count becomes previousChainLength, which the next outgoing headers carry so
        // the peer knows how many old-chain keys to store before switching chains.
        return state.copy(
            dhKeyPair = newDhKeyPair,
            remoteDhPublicKey = remotePublicKey,
            rootKey = rootKey2,
            sendChainKey = sendChainKey,
            receiveChainKey = receiveChainKey,
            previousChainLength = state.sendMessageNumber,
            sendMessageNumber = 0,
            receiveMessageNumber = 0
        )
    }

    /**
     * Skip messages until we reach the target number
     */
    private fun skipMessagesUntil(state: SessionState, until: Int): SessionState {
        // With no receiving chain there is nothing to skip, which is the case before the first
        // ratchet step.
        val receiveChainKey = state.receiveChainKey ?: return state
        
        // A gap of more than MAX_SKIP message numbers throws before any key is derived. A target
        // at or below the current number gives an empty loop below.
        if (until - state.receiveMessageNumber > MAX_SKIP) {
            throw IllegalStateException("Too many skipped messages")
        }
        
        var chainKey = receiveChainKey
        val newSkippedKeys = state.skippedKeys.toMutableMap()
        val remoteKeyBase64 = state.remoteDhPublicKey?.let { 
            Base64.encodeToString(it, Base64.NO_WRAP) 
        } ?: ""
        
        // Each missing number gets its key stored under the current remote key. For example, with
        // receiveMessageNumber 2 and until 5, keys for 2, 3 and 4 are stored, the chain moves
        // three steps, and the caller then derives the key for 5.
        for (i in state.receiveMessageNumber until until) {
            val (newChainKey, messageKey) = HKDF.deriveChainAndMessageKey(chainKey)
            chainKey = newChainKey
            newSkippedKeys[Pair(remoteKeyBase64, i)] = messageKey
        }
        
        // Limit skipped keys storage
        while (newSkippedKeys.size > MAX_SKIP) {
            // Eviction removes the entry with the lowest message number across all stored remote
            // keys, not the entry stored first.
            val oldest = newSkippedKeys.keys.minByOrNull { it.second }
            if (oldest != null) newSkippedKeys.remove(oldest)
        }
        
        // receiveMessageNumber is set to the target, which matches the number of chain steps taken
        // only when the target was not below the starting number.
        return state.copy(
            receiveChainKey = chainKey,
            receiveMessageNumber = until,
            skippedKeys = newSkippedKeys
        )
    }

    /**
     * Encrypt a string message (convenience method)
     */
    fun encryptString(state: SessionState, message: String): Pair<SessionState, String> {
        // Plaintext is encoded as UTF-8 and the framed message as Base64 without line breaks,
        // which decryptString reverses.
        val (newState, encrypted) = encrypt(state, message.toByteArray(Charsets.UTF_8))
        return Pair(newState, encrypted.toBase64())
    }

    /**
     * Decrypt a string message (convenience method)
     */
    fun decryptString(state: SessionState, base64Message: String): Pair<SessionState, String> {
        // Base64 decoding or header parsing may throw before decrypt runs, in which case no new
        // state is produced.
        val encrypted = EncryptedMessage.fromBase64(base64Message)
        val (newState, plaintext) = decrypt(state, encrypted)
        return Pair(newState, String(plaintext, Charsets.UTF_8))
    }
}

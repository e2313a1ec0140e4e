/*
 * Checks the cryptographic building blocks together: signatures and Diffie-Hellman on one kind of
 * key pair, the X3DH handshake, and the Double Ratchet. Each test generates fresh keys and passes
 * data through the JSON or Base64 forms the classes provide. It checks that both sides agree and
 * that altered input is rejected. The ratchet test also saves and restores a session
 * mid-conversation, so its state must survive serialization.
 */
package com.galvitor.chat.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoTest {

    @Test
    fun signaturesWorkOnX25519KeysOnly() {
        // Ed25519 signs with X25519 key pairs here, so one key pair serves for both signing and
        // key agreement.
        val alice = X25519.generateKeyPair()
        val other = X25519.generateKeyPair()
        val data = "signed pre-key".toByteArray()
        val signature = Ed25519.sign(data, alice.privateKey)
        assertTrue(Ed25519.verify(data, signature, alice.publicKey))
        // Neither another key nor data differing by one character may verify.
        assertFalse(Ed25519.verify(data, signature, other.publicKey))
        assertFalse(Ed25519.verify("signed pre-kez".toByteArray(), signature, alice.publicKey))
        // both sides of a DH agree
        assertArrayEquals(X25519.sharedSecret(alice.privateKey, other.publicKey), X25519.sharedSecret(other.privateKey, alice.publicKey))
    }

    @Test
    fun x3dhAgreesFromRealBundlesAndRefusesATamperedOne() {
        val aliceId = X3DH.generateIdentityKeyPair()
        val bobId = X3DH.generateIdentityKeyPair()
        val bobSpk = X3DH.generateSignedPreKey()
        val bobOpk = X3DH.generateOneTimePreKeys(1).single()
        // The bundle goes through JSON as a peer would receive it, so the agreement runs on parsed
        // keys.
        val bundle = X3DH.PreKeyBundle.fromJson(X3DH.createPreKeyBundle(bobId, bobSpk, bobOpk).toJson())

        val result = X3DH.initiateKeyAgreement(aliceId, bundle)
        val info = X3DH.SessionInitInfo.fromJson(result.sessionInfo.toJson())
        // Bob derives the same secret from his private keys and the parsed session info from
        // Alice.
        assertArrayEquals(result.sharedSecret, X3DH.completeKeyAgreement(bobId, bobSpk, bobOpk, info))

        // A signed pre-key replaced by a fresh one must make initiation throw SecurityException.
        val tampered = bundle.copy(signedPreKey = X3DH.generateSignedPreKey().publicKey)
        val refused = runCatching { X3DH.initiateKeyAgreement(aliceId, tampered) }.exceptionOrNull()
        assertTrue(refused is SecurityException)
        // Both sides compute the same safety number, whichever key is passed first.
        assertEquals(X3DH.calculateSafetyNumber(aliceId.publicKey, bobId.publicKey), X3DH.calculateSafetyNumber(bobId.publicKey, aliceId.publicKey))
    }

    @Test
    fun doubleRatchetCarriesMessagesBothWaysOutOfOrderAndAfterRestore() {
        // Both sides start from one HKDF-derived secret; the initiator gets only the public half
        // of Bob's pre-key pair.
        val secret = HKDF.deriveSecrets(ByteArray(32), "x3dh".toByteArray(), "info".toByteArray(), 32)
        val bobSpk = X25519.generateKeyPair()
        var alice = DoubleRatchet.initializeAsInitiator(secret, bobSpk.publicKey)
        var bob = DoubleRatchet.initializeAsResponder(secret, bobSpk)

        // Encrypting returns the advanced session state with the message, so the caller must keep
        // the returned state.
        fun send(from: DoubleRatchet.SessionState, text: String): Pair<DoubleRatchet.SessionState, String> =
            DoubleRatchet.encryptString(from, text)

        val (a1, m1) = send(alice, "one"); alice = a1
        val (a2, m2) = send(alice, "two"); alice = a2
        val (a3, m3) = send(alice, "three"); alice = a3
        // out of order: three, then one, then two
        bob = DoubleRatchet.decryptString(bob, m3).let { assertEquals("three", it.second); it.first }
        bob = DoubleRatchet.decryptString(bob, m1).let { assertEquals("one", it.second); it.first }
        bob = DoubleRatchet.decryptString(bob, m2).let { assertEquals("two", it.second); it.first }

        // the reply makes a DH ratchet step on both sides
        val (b1, r1) = send(bob, "reply"); bob = b1
        // Alice gets Bob's new ratchet key with the reply and steps her own ratchet.
        alice = DoubleRatchet.decryptString(alice, r1).let { assertEquals("reply", it.second); it.first }

        // a session saved and restored continues, with its skipped keys
        val (a4, m4) = send(alice, "four"); alice = a4
        val (a5, m5) = send(alice, "five"); alice = a5
        bob = DoubleRatchet.decryptString(bob, m5).let { assertEquals("five", it.second); it.first }
        // Bob is saved and restored while "four" is still outstanding, so its skipped key must
        // survive the JSON round trip.
        bob = DoubleRatchet.SessionState.fromJson(bob.toJson())
        // an altered message does not decrypt
        val altered = DoubleRatchet.EncryptedMessage.fromBase64(m4).let {
            // Adding one to the last ciphertext byte must make decryption fail.
            it.copy(ciphertext = it.ciphertext.clone().also { c -> c[c.size - 1] = (c[c.size - 1] + 1).toByte() })
        }
        // The failed decrypt does not replace Bob's state, so the genuine "four" still decrypts
        // with the restored skipped key.
        assertTrue(runCatching { DoubleRatchet.decrypt(bob, altered) }.isFailure)
        assertEquals("four", DoubleRatchet.decryptString(bob, m4).second)
    }
}

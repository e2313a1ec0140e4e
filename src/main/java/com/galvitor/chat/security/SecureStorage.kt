/*
 * Wraps PBKDF2 hashing and key derivation, AES-GCM string encryption, and one encrypted
 * preferences file. getEncryptedPrefs opens that file with a master key, and the salt, the
 * passcode hash and the setup flag are written and read through it. The salt from storeSalt is the
 * one hashPasscode and deriveKey expect. encrypt and decrypt are inverses over Base64 text.
 */
package com.galvitor.chat.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.galvitor.chat.CalcChatApplication
import com.galvitor.chat.crypto.AesGcm
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Secrets on the device: the passcode salt and hashes, setup state and settings, all in one
 * EncryptedSharedPreferences file whose keys live in the platform keystore.
 */
object SecureStorage {

    private const val KEY_SALT = "salt"
    private const val KEY_PASSCODE_HASH = "passcode_hash"
    private const val KEY_SETUP_COMPLETE = "setup_complete"
    /**
     * Shared by hashPasscode and deriveKey; changing it changes every stored hash and every
     * derived key.
     */
    private const val PBKDF2_ITERATIONS = 100_000
    private val KEY_INFO = "CalcChatKey".toByteArray()

    private val random = SecureRandom()

    /**
     * Each digit from 0 to 9 is drawn independently from SecureRandom; a length of 0 gives an
     * empty string.
     */
    fun generateSecurePasscode(length: Int): String =
        (1..length).map { random.nextInt(10) }.joinToString("")

    fun generateSalt(): ByteArray = ByteArray(16).also { random.nextBytes(it) }

    /**
     * Deterministic for a given passcode and salt, so a later entry can be hashed and compared as
     * text. The 256 bits become a 44-character Base64 string.
     */
    fun hashPasscode(passcode: String, salt: ByteArray): String {
        val spec = PBEKeySpec(passcode.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    /**
     * Builds the master key and opens the file on every call; each store and read in this object
     * goes through it.
     */
    fun getEncryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            CalcChatApplication.SECURE_PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun storeSalt(context: Context, salt: ByteArray) {
        getEncryptedPrefs(context).edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Null until storeSalt has run.
     */
    fun getSalt(context: Context): ByteArray? =
        getEncryptedPrefs(context).getString(KEY_SALT, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    /** An AES key from a passphrase; a different derivation than [hashPasscode], so no stored hash is a key. */
    fun deriveKey(passphrase: String, salt: ByteArray): SecretKey {
        // KEY_INFO is appended to the salt, so the same passphrase and salt give PBKDF2 a
        // different salt than hashPasscode does.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt + KEY_INFO, PBKDF2_ITERATIONS, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }

    /** AES-GCM; Base64 of the 12-byte nonce followed by the ciphertext. */
    fun encrypt(data: ByteArray, key: SecretKey): String =
        Base64.encodeToString(AesGcm.encryptWithAad(data, key.encoded, ByteArray(0)), Base64.NO_WRAP)

    /**
     * Needs the same key and the same empty associated data that encrypt used.
     */
    fun decrypt(encrypted: String, key: SecretKey): ByteArray =
        AesGcm.decryptWithAad(Base64.decode(encrypted, Base64.NO_WRAP), key.encoded, ByteArray(0))

    /** A colour ("#RRGGBB") that tells senders apart, from their nickname and fingerprint. */
    fun generateColorHash(nickname: String, fingerprint: String): String {
        val input = "$nickname:$fingerprint"
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input.toByteArray())

        // The first three digest bytes become red, green and blue. Masking with 0xFF turns a
        // signed byte such as -1 into 255, which prints as FF.
        val r = hash[0].toInt() and 0xFF
        val g = hash[1].toInt() and 0xFF
        val b = hash[2].toInt() and 0xFF

        return String.format("#%02X%02X%02X", r, g, b)
    }

    fun storePasscodeHash(context: Context, hash: String) {
        getEncryptedPrefs(context).edit().putString(KEY_PASSCODE_HASH, hash).apply()
    }

    fun markSetupComplete(context: Context) {
        getEncryptedPrefs(context).edit().putBoolean(KEY_SETUP_COMPLETE, true).apply()
    }

    /**
     * False until markSetupComplete has run.
     */
    fun isSetupComplete(context: Context): Boolean =
        getEncryptedPrefs(context).getBoolean(KEY_SETUP_COMPLETE, false)
}

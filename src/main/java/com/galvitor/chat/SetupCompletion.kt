/*
 * Persists the setup choices: the passcode and kill code are hashed with one shared new salt,
 * decoy mode is set up only when a decoy code exists, and nickname, skin and language are stored.
 */
package com.galvitor.chat

import com.galvitor.chat.security.DecoyMode
import com.galvitor.chat.security.SecureStorage

internal fun SetupActivity.completeSetup() {
    // Generate salt & hash passcode
    val salt = SecureStorage.generateSalt()
    val passcodeHash = SecureStorage.hashPasscode(userPasscode, salt)
    SecureStorage.storeSalt(this, salt)
    SecureStorage.storePasscodeHash(this, passcodeHash)

    // Store kill code hash
    val killHash = SecureStorage.hashPasscode(killCode, salt)
    SecureStorage.getEncryptedPrefs(this).edit()
        .putString("kill_code_hash", killHash)
        .apply()

    // Setup decoy if requested
    decoyCode?.let { DecoyMode.setupDecoyMode(this, it) }

    // Store preferences
    SecureStorage.getEncryptedPrefs(this).edit()
        .putString("nickname", nickname)
        .putString("skin", selectedSkin.name)
        .putString("language", selectedLanguage)
        .apply()

    // Comes last, so setup is marked complete only after all values above were stored.
    SecureStorage.markSetupComplete(this)
}

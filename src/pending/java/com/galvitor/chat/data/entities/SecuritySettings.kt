package com.galvitor.chat.data.entities

/**
 * Every instance gets the id "settings" unless one is passed. The passcode hash, passcode salt and
 * kill code hash have no defaults, so each instance must supply them; every other field falls back
 * to its default below.
 */
data class SecuritySettings(
    val id: String = "settings",
    val passcodeHash: String,
    val passcodeSalt: String,
    val autoLockMinutes: Int = 5,
    val lockOnScreenOff: Boolean = true,
    val failedAttempts: Int = 0,
    val lastFailedAttempt: Long = 0L,
    val killCode: String = "911",
    val killCodeHash: String,
    val decoyCodeHash: String? = null,  // Decoy mode code
    val decoyEnabled: Boolean = false,
    val autoWipeAfterFailedAttempts: Int = 0,
    val autoWipeAfterDaysInactive: Int = 0,
    val lastActiveAt: Long = 0L,
    val allowScreenshots: Boolean = false,
    val hideFromRecents: Boolean = true,
    val hideNotificationContent: Boolean = true,
    val deadManSwitchEnabled: Boolean = false,
    val deadManSwitchHours: Int = 24,
    val deadManSwitchAction: DeadManAction = DeadManAction.LOCK,
    val calculatorSkin: String = "MATERIAL_DARK",
    val language: String = "en",
    val appDisplayName: String = "Calculator",
    val globalNickname: String = "Anonymous",
    val identityColorHash: String = "#808080",
    val setupComplete: Boolean = false,
    val setupCompletedAt: Long = 0L
)

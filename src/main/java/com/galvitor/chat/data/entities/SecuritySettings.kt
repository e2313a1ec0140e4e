package com.galvitor.chat.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every instance gets the id 1, the one row SecuritySettingsDao reads. The passcode hash, passcode salt and
 * kill code hash have no defaults, so each instance must supply them; every other field falls back
 * to its default below.
 */
@Entity(tableName = "security_settings")
data class SecuritySettings(
    @PrimaryKey
    val id: Int = 1,
    @ColumnInfo(name = "passcode_hash")
    val passcodeHash: String,
    @ColumnInfo(name = "passcode_salt")
    val passcodeSalt: String,
    val autoLockMinutes: Int = 5,
    val lockOnScreenOff: Boolean = true,
    @ColumnInfo(name = "failed_attempts")
    val failedAttempts: Int = 0,
    @ColumnInfo(name = "last_failed_attempt")
    val lastFailedAttempt: Long = 0L,
    val killCode: String = "911",
    @ColumnInfo(name = "kill_code_hash")
    val killCodeHash: String,
    @ColumnInfo(name = "decoy_code_hash")
    val decoyCodeHash: String? = null,  // Decoy mode code
    val decoyEnabled: Boolean = false,
    val autoWipeAfterFailedAttempts: Int = 0,
    val autoWipeAfterDaysInactive: Int = 0,
    @ColumnInfo(name = "last_active_at")
    val lastActiveAt: Long = 0L,
    val allowScreenshots: Boolean = false,
    val hideFromRecents: Boolean = true,
    val hideNotificationContent: Boolean = true,
    val deadManSwitchEnabled: Boolean = false,
    val deadManSwitchHours: Int = 24,
    val deadManSwitchAction: DeadManAction = DeadManAction.LOCK,
    @ColumnInfo(name = "skin")
    val calculatorSkin: String = "MATERIAL_DARK",
    val language: String = "en",
    val appDisplayName: String = "Calculator",
    @ColumnInfo(name = "nickname")
    val globalNickname: String = "Anonymous",
    @ColumnInfo(name = "avatar_color")
    val identityColorHash: String = "#808080",
    @ColumnInfo(name = "setup_complete")
    val setupComplete: Boolean = false,
    @ColumnInfo(name = "setup_completed_at")
    val setupCompletedAt: Long = 0L
)

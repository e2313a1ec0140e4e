/*
 * Initializes app-wide behavior when the process starts: it forces a dark theme, registers three
 * notification channels and supplies a default WorkManager configuration. The companion object
 * holds constants shared with the rest of the app. onCreate calls super first, then sets the theme
 * before any activity exists.
 */
package com.galvitor.chat

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration

/**
 * WorkManager's startup provider is not merged from its library, so the app provides its
 * configuration and WorkManager initializes on first use.
 */
class CalcChatApplication : Application(), Configuration.Provider {

    /**
     * Builder defaults only, so no custom worker factory or executor; WorkManager reads this when
     * it is first obtained.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()


    /**
     * Once the system creates a channel, its ID is fixed, so renaming one of these IDs makes a new
     * channel instead of changing the old one.
     */
    companion object {
        const val CHANNEL_DM = "calc_updates"
        const val CHANNEL_ROOM = "calc_reminders"
        const val CHANNEL_SECURITY = "calc_alerts"
        // Posting again with the same ID replaces the earlier notification rather than stacking a
        // new one.
        const val NOTIFICATION_ID_DM = 1001
        const val NOTIFICATION_ID_ROOM = 1002
        const val NOTIFICATION_ID_SECURITY = 1003

        const val SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb"
        const val CHAR_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb"

        const val PROTOCOL_VERSION = "3"

        const val SETUP_TRIGGER = "31337"

        const val MIN_PASSCODE_LENGTH = 6
        const val RECOMMENDED_PASSCODE_LENGTH = 8
        const val PASSCODE_CONFIRM_COUNT = 2

        const val MAX_CONTACTS = 500
        const val MAX_ROOMS = 100
        const val MAX_MESSAGES_PER_ROOM = 4096
        const val MAX_DMS_PER_CONTACT = 1024

        const val DEFAULT_KILL_CODE = "911"

        const val PREFS_NAME = "CalcChatPrefs"
        const val SECURE_PREFS_NAME = "CalcChatSecure"
    }

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        createNotificationChannels()
    }

    /**
     * Re-creating an existing channel keeps the importance and other settings the user already
     * has, so edits here reach only fresh installs.
     */
    private fun createNotificationChannels() {
        val nm = getSystemService(NotificationManager::class.java)

        val dmChannel = NotificationChannel(
            CHANNEL_DM,
            "Updates",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Important updates"
            enableLights(true)
            // The hex literal exceeds Int range and is typed Long; toInt keeps the same ARGB bits
            // as a negative Int.
            lightColor = 0xFF4CAF50.toInt()
            enableVibration(true)
            // Durations in milliseconds, alternating off and on: no delay, buzz 100, pause 50,
            // buzz 100.
            vibrationPattern = longArrayOf(0, 100, 50, 100)
            // SECRET hides the whole notification on a secure lock screen.
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }

        val roomChannel = NotificationChannel(
            CHANNEL_ROOM,
            "Reminders",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "General reminders"
            enableLights(true)
            lightColor = 0xFF2196F3.toInt()
            enableVibration(true)
            // No pattern is set here, so the system default vibration applies.
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }

        val securityChannel = NotificationChannel(
            CHANNEL_SECURITY,
            "Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Security alerts"
            enableLights(true)
            lightColor = 0xFFFF5722.toInt()
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 250, 100, 250)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }

        nm.createNotificationChannels(listOf(dmChannel, roomChannel, securityChannel))
    }
}

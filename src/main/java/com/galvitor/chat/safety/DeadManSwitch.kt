package com.galvitor.chat.safety

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * DeadManSwitch: Automated safety check-in system.
 * 
 * The Dead Man's Switch ensures that if the user fails to check in
 * within a configured period, an alert is automatically sent to
 * trusted recipients.
 * 
 * Implementation:
 * - Uses WorkManager for background checks
 * - Configurable check-in intervals (hours)
 * - Configurable recipient list for alerts
 */
class DeadManSwitch(
    private val context: Context,
    private val onTrigger: suspend (DeadManConfig) -> Unit
) {
    /**
     * MODE_PRIVATE keeps the stored check-in time and config readable only by this app.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val workManager = WorkManager.getInstance(context)
    
    private val _config = MutableStateFlow(DeadManConfig())
    val config: StateFlow<DeadManConfig> = _config.asStateFlow()
    
    private val _lastCheckIn = MutableStateFlow(0L)
    val lastCheckIn: StateFlow<Long> = _lastCheckIn.asStateFlow()
    
    private val _status = MutableStateFlow(DeadManStatus.DISABLED)
    val status: StateFlow<DeadManStatus> = _status.asStateFlow()
    
    /**
     * Sixteen spare slots let emit return without waiting while collectors lag behind by up to
     * sixteen events.
     */
    private val _events = MutableSharedFlow<DeadManEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<DeadManEvent> = _events.asSharedFlow()
    
    /**
     * Load first, because updateStatus reads the restored config and last check-in time.
     */
    init {
        loadState()
        updateStatus()
        running = this
    }
    
    /**
     * Configures the dead man's switch with new settings.
     */
    fun configure(config: DeadManConfig) {
        // Assign before saving, because saveConfig reads _config.
        _config.value = config
        saveConfig()
        
        if (config.enabled) {
            scheduleCheck()
        } else {
            cancelCheck()
        }
        
        updateStatus()
    }
    
    /**
     * Checks in to reset the countdown.
     * Call this regularly to prevent the dead man's switch from triggering.
     */
    fun checkIn() {
        val now = System.currentTimeMillis()
        _lastCheckIn.value = now
        // apply() writes to disk asynchronously, while the in-memory value is already current.
        prefs.edit().putLong(KEY_LAST_CHECK_IN, now).apply()
        
        Log.d(TAG, "Checked in at $now")
        
        // Reschedule next check
        if (_config.value.enabled) {
            scheduleCheck()
        }
        
        updateStatus()
    }
    
    /**
     * Gets the time remaining until the switch triggers (in milliseconds).
     */
    fun getTimeUntilTrigger(): Long? {
        val config = _config.value
        if (!config.enabled) return null
        
        val lastCheck = _lastCheckIn.value
        // 0 means no check-in has been recorded, so there is no countdown yet.
        if (lastCheck == 0L) return null
        
        // With intervalHours 24 this is lastCheck + 86,400,000 ms; the 1000L keeps the product in
        // Long.
        val triggerTime = lastCheck + (config.intervalHours * 60 * 60 * 1000L)
        val remaining = triggerTime - System.currentTimeMillis()
        
        // A null result covers disabled, never checked in and overdue; updateStatus depends on
        // that last case.
        return if (remaining > 0) remaining else null
    }
    
    /**
     * Gets the time until the reminder notification should be sent.
     */
    fun getTimeUntilReminder(): Long? {
        val timeUntilTrigger = getTimeUntilTrigger() ?: return null
        // With intervalHours 24 and 5 h left, the reminder is due in 4 h (3,600,000 ms earlier
        // than trigger).
        val reminderTime = timeUntilTrigger - (REMINDER_BEFORE_HOURS * 60 * 60 * 1000L)
        return if (reminderTime > 0) reminderTime else null
    }
    
    /**
     * Checks if the dead man's switch should trigger.
     */
    suspend fun check(): CheckResult {
        val config = _config.value
        if (!config.enabled) {
            return CheckResult.DISABLED
        }
        
        val lastCheck = _lastCheckIn.value
        // A first check with no check-in starts the countdown instead of treating the switch as
        // overdue.
        if (lastCheck == 0L) {
            // First run - initialize
            checkIn()
            return CheckResult.INITIALIZED
        }
        
        val now = System.currentTimeMillis()
        val elapsed = now - lastCheck
        val triggerThreshold = config.intervalHours * 60 * 60 * 1000L
        // With intervalHours 1 this threshold is 0, so every check that is not overdue emits a
        // reminder.
        val reminderThreshold = triggerThreshold - (REMINDER_BEFORE_HOURS * 60 * 60 * 1000L)
        
        return when {
            // The trigger test must come first, since the reminder threshold is always lower.
            elapsed >= triggerThreshold -> {
                // Trigger the alert!
                Log.w(TAG, "Dead man's switch TRIGGERED! No check-in for ${elapsed / 3600000} hours")
                trigger()
                CheckResult.TRIGGERED
            }
            elapsed >= reminderThreshold -> {
                // Send reminder notification
                Log.d(TAG, "Dead man's switch reminder: ${(triggerThreshold - elapsed) / 60000} minutes remaining")
                // Integer division drops partial minutes, so 90.5 minutes left reports 90.
                _events.emit(DeadManEvent.ReminderNeeded((triggerThreshold - elapsed) / 60000))
                CheckResult.REMINDER_SENT
            }
            else -> {
                Log.d(TAG, "Dead man's switch OK: ${(triggerThreshold - elapsed) / 3600000} hours remaining")
                CheckResult.OK
            }
        }
    }
    
    /**
     * Triggers the dead man's switch alert.
     */
    suspend fun trigger() {
        val config = _config.value
        
        // Returning here skips the disable below, so the switch stays armed and the next overdue
        // check tries again.
        if (config.recipients.isEmpty()) {
            Log.w(TAG, "No recipients configured for dead man's switch")
            _events.emit(DeadManEvent.NoRecipientsConfigured)
            return
        }
        
        // Status is set to TRIGGERED before the callback runs; the configure call afterwards
        // replaces it with DISABLED.
        _status.value = DeadManStatus.TRIGGERED
        _events.emit(DeadManEvent.Triggered)
        
        // Send the alert via the provided callback
        try {
            // Whether onTrigger returns or throws, the switch is then disabled and its worker
            // cancelled, so one arming sends at most one alert.
            onTrigger(config)
            _events.emit(DeadManEvent.MessageSent(config.recipients.size))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send dead man's switch message", e)
            _events.emit(DeadManEvent.SendFailed(e.message ?: "Unknown error"))
        }
        
        // Disable after trigger
        configure(config.copy(enabled = false))
    }
    
    /**
     * Clears the last check-in and cancels the scheduled check.
     */
    fun reset() {
        // The config is left unchanged, so an enabled switch waits for a new check-in.
        cancelCheck()
        _lastCheckIn.value = 0L
        prefs.edit().remove(KEY_LAST_CHECK_IN).apply()
        _status.value = if (_config.value.enabled) DeadManStatus.WAITING_FOR_CHECK_IN else DeadManStatus.DISABLED
    }
    
    /**
     * Schedules the periodic check worker.
     */
    private fun scheduleCheck() {
        val config = _config.value
        if (!config.enabled) return
        
        // Check every hour
        val checkInterval = 1L
        
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(false) // Critical function, run even on low battery
            .build()
        
        // The one-hour initial delay stops the first run from firing as soon as it is enqueued.
        val workRequest = PeriodicWorkRequestBuilder<DeadManSwitchWorker>(
            checkInterval, TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .setInitialDelay(checkInterval, TimeUnit.HOURS)
            .addTag(WORK_NAME)
            .build()
        
        // UPDATE replaces any work under this name instead of adding a second periodic job.
        workManager.enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            workRequest
        )
        
        Log.d(TAG, "Scheduled dead man's switch check (every $checkInterval hours)")
    }
    
    /**
     * Cancels the periodic check worker.
     */
    private fun cancelCheck() {
        workManager.cancelUniqueWork(WORK_NAME)
        Log.d(TAG, "Cancelled dead man's switch check")
    }
    
    /**
     * Loads state from SharedPreferences.
     */
    private fun loadState() {
        // A missing key gives 0, which is read as never checked in.
        _lastCheckIn.value = prefs.getLong(KEY_LAST_CHECK_IN, 0L)
        
        // Load config from JSON
        val configJson = prefs.getString(KEY_CONFIG, null)
        // When the stored JSON is absent or fails to parse, the default config already in _config
        // stays.
        if (configJson != null) {
            try {
                val json = JSONObject(configJson)
                // Missing keys fall back to these values, so a partial JSON still loads.
                _config.value = DeadManConfig(
                    enabled = json.optBoolean("enabled", false),
                    intervalHours = json.optInt("intervalHours", 24),
                    message = json.optString("message", DeadManConfig().message),
                    recipients = json.optJSONArray("recipients")?.let { arr ->
                        (0 until arr.length()).map { arr.getString(it) }
                    } ?: emptyList()
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load config", e)
            }
        }
    }
    
    /**
     * Saves config to SharedPreferences.
     */
    private fun saveConfig() {
        val config = _config.value
        val json = JSONObject().apply {
            put("enabled", config.enabled)
            put("intervalHours", config.intervalHours)
            put("message", config.message)
            put("recipients", JSONArray(config.recipients))
        }
        prefs.edit().putString(KEY_CONFIG, json.toString()).apply()
    }
    
    /**
     * Updates the status based on current state.
     */
    private fun updateStatus() {
        val config = _config.value
        
        _status.value = when {
            !config.enabled -> DeadManStatus.DISABLED
            _lastCheckIn.value == 0L -> DeadManStatus.WAITING_FOR_CHECK_IN
            else -> {
                val timeUntilTrigger = getTimeUntilTrigger()
                when {
                    // Enabled with a recorded check-in and no time left means overdue.
                    timeUntilTrigger == null -> DeadManStatus.TRIGGERED
                    // WARNING covers the last REMINDER_BEFORE_HOURS before the trigger.
                    timeUntilTrigger < (REMINDER_BEFORE_HOURS * 60 * 60 * 1000L) -> DeadManStatus.WARNING
                    else -> DeadManStatus.ACTIVE
                }
            }
        }
    }
    
    /**
     * Result of a dead man's switch check.
     */
    enum class CheckResult {
        DISABLED,
        INITIALIZED,
        OK,
        REMINDER_SENT,
        TRIGGERED
    }
    
    companion object {
        /** The switch of the running app, which the periodic worker checks. */
        @Volatile
        internal var running: DeadManSwitch? = null

        private const val TAG = "DeadManSwitch"
        private const val PREFS_NAME = "dead_man_switch"
        private const val KEY_LAST_CHECK_IN = "last_check_in"
        private const val KEY_CONFIG = "config"
        /**
         * This name serves as both the unique work name and the tag.
         */
        private const val WORK_NAME = "dead_man_switch_check"
        
        // Default reminder time before trigger (in hours)
        const val REMINDER_BEFORE_HOURS = 1
    }
}

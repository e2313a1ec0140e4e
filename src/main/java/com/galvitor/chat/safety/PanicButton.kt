/*
 * Watches for an emergency gesture (a five-press volume sequence or repeated accelerometer shakes)
 * or a direct call, then hands the current PanicConfig to the supplied suspend callback. configure
 * stores the config in a StateFlow and restarts or stops monitoring. startMonitoring registers the
 * accelerometer listener only for the SHAKE trigger. Every path ends in triggerPanic on a
 * background coroutine scope, which applies a cooldown, enabled and recipient checks, vibrates and
 * then runs the callback, publishing each outcome on a SharedFlow of PanicEvent. shutdown cancels
 * that scope, so it should be the last call.
 */
package com.galvitor.chat.safety

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Panic button system for emergency alerts.
 * 
 * Features:
 * - Volume button press sequence (up, down, up, down, up)
 * - Shake gesture detection
 * - Configurable alert recipients
 * - Cooldown between triggers
 */
class PanicButton(
    private val context: Context,
    private val onPanicTriggered: suspend (PanicConfig) -> Unit
) : SensorEventListener {
    
    companion object {
        private const val TAG = "PanicButton"
        
        // Volume button sequence timing
        private const val VOLUME_PATTERN_TIMEOUT_MS = 3000L
        /**
         * Only the last this-many presses are compared, so extra earlier presses inside the
         * timeout window don't prevent a match.
         */
        private const val VOLUME_PATTERN_LENGTH = 5
        
        // Shake detection
        private const val SHAKE_THRESHOLD = 15f
        private const val SHAKE_TIME_WINDOW_MS = 2000L
        /**
         * A shake counts toward the run only if it comes within the time window of the previous
         * shake, so three shakes each under 2000 ms apart fire a trigger.
         */
        private const val SHAKES_REQUIRED = 3
        
        // Cooldown
        private const val TRIGGER_COOLDOWN_MS = 30_000L // 30 seconds
    }
    
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    /**
     * SupervisorJob keeps one failed trigger coroutine from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    private val _config = MutableStateFlow(PanicConfig())
    val config: StateFlow<PanicConfig> = _config.asStateFlow()
    
    // Volume button tracking
    private val volumeSequence = mutableListOf<VolumePress>()
    
    // Shake detection
    private var lastAcceleration = 0f
    private var shakeCount = 0
    private var lastShakeTime = 0L
    
    // Cooldown
    private var lastTriggerTime = 0L
    
    // State
    private var isMonitoring = false
    
    private data class VolumePress(val isVolumeUp: Boolean, val timestamp: Long)
    
    /**
     * With no collector, emitted events are dropped. With a slow collector, up to 16 are buffered
     * before emit suspends the trigger coroutine.
     */
    private val _events = MutableSharedFlow<PanicEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<PanicEvent> = _events.asSharedFlow()
    
    /**
     * Configure the panic button.
     */
    fun configure(config: PanicConfig) {
        /**
         * The config is stored first so that startMonitoring reads the new trigger type.
         */
        _config.value = config
        if (config.enabled) {
            // Restarted, so a changed trigger gets its own listener
            stopMonitoring()
            // stopMonitoring must run first, because startMonitoring returns early while
            // isMonitoring is still true.
            startMonitoring()
        } else {
            stopMonitoring()
        }
    }
    
    /**
     * Manually trigger panic.
     */
    fun trigger() {
        scope.launch {
            // Passes through the same cooldown, enabled and recipient checks as the gesture
            // triggers.
            triggerPanic(PanicTrigger.BUTTON)
        }
    }
    
    /**
     * Test the panic triggers. Will not actually send alerts.
     */
    fun test() {
        scope.launch {
            // The test path bypasses triggerPanic, so it never touches lastTriggerTime or calls
            // the callback.
            _events.emit(PanicEvent.TestTriggered)
            vibrateConfirmation()
        }
    }
    
    /**
     * Handle volume button press.
     * 
     * @param isVolumeUp True for volume up, false for volume down
     * @return True if this press completed a trigger sequence
     */
    fun onVolumePress(isVolumeUp: Boolean): Boolean {
        // Presses are not recorded at all unless the volume code is the active trigger.
        if (!_config.value.enabled || _config.value.trigger != PanicTrigger.VOLUME_CODE) {
            return false
        }
        
        val now = System.currentTimeMillis()
        val press = VolumePress(isVolumeUp, now)
        
        // Clean old presses
        volumeSequence.removeIf { now - it.timestamp > VOLUME_PATTERN_TIMEOUT_MS }
        // Example: with presses at 0, 1000, 2000 and 3500 ms, the press from 0 is more than 3000
        // ms old at 3500 and is dropped before the new one is added.
        volumeSequence.add(press)
        
        // Check for pattern: Up, Down, Up, Down, Up
        if (checkVolumePattern()) {
            // Cleared so the same five presses can't match again on the next press. The method
            // returns true even if triggerPanic later refuses because of the cooldown.
            volumeSequence.clear()
            scope.launch {
                triggerPanic(PanicTrigger.VOLUME_CODE)
            }
            return true
        }
        
        return false
    }
    
    /**
     * Start monitoring for panic triggers.
     */
    fun startMonitoring() {
        if (isMonitoring) return
        val config = _config.value
        if (!config.enabled) return
        
        when (config.trigger) {
            PanicTrigger.SHAKE -> {
                // If the device has no accelerometer, isMonitoring stays false and nothing is
                // registered.
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                    sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                    isMonitoring = true
                    Log.d(TAG, "Started shake monitoring")
                }
            }
            else -> {
                // Other triggers need no sensor listener
                isMonitoring = true
            }
        }
    }
    
    /**
     * Stop monitoring.
     */
    fun stopMonitoring() {
        // Returns early when not monitoring, so shakeCount and volumeSequence are left untouched
        // in that case.
        if (!isMonitoring) return
        
        sensorManager.unregisterListener(this)
        isMonitoring = false
        shakeCount = 0
        volumeSequence.clear()
        Log.d(TAG, "Stopped monitoring")
    }
    
    /**
     * Clean up resources.
     */
    fun shutdown() {
        stopMonitoring()
        scope.cancel()
    }
    
    // SensorEventListener implementation
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        
        // The magnitude includes gravity, so a device at rest reads about 9.8. Because
        // lastAcceleration starts at 0, the first reading gives a delta near 9.8, which is below
        // the threshold. A jump from 9.8 to 26 gives a delta of 16.2 and counts as a shake.
        val acceleration = sqrt(x * x + y * y + z * z)
        val delta = abs(acceleration - lastAcceleration)
        lastAcceleration = acceleration
        
        if (delta > SHAKE_THRESHOLD) {
            val now = System.currentTimeMillis()
            
            if (now - lastShakeTime < SHAKE_TIME_WINDOW_MS) {
                shakeCount++
                Log.d(TAG, "Shake detected ($shakeCount/$SHAKES_REQUIRED)")
                
                if (shakeCount >= SHAKES_REQUIRED) {
                    shakeCount = 0
                    scope.launch {
                        triggerPanic(PanicTrigger.SHAKE)
                    }
                }
            } else {
                // A shake that arrives after the gap starts a new run at one, since it counts
                // itself.
                shakeCount = 1
            }
            
            // Updated on every shake, so the window is measured from the previous shake and not
            // from the first shake of the run.
            lastShakeTime = now
        }
    }
    
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Not used
    }
    
    // Private implementation
    
    private suspend fun triggerPanic(trigger: PanicTrigger) {
        val now = System.currentTimeMillis()
        
        // Check cooldown
        if (now - lastTriggerTime < TRIGGER_COOLDOWN_MS) {
            Log.w(TAG, "Panic trigger blocked by cooldown")
            _events.emit(PanicEvent.BlockedByCooldown)
            return
        }
        
        val config = _config.value
        if (!config.enabled) {
            Log.w(TAG, "Panic button not enabled")
            return
        }
        
        // Check if recipients are configured
        if (config.recipients.isEmpty()) {
            Log.w(TAG, "No panic recipients configured")
            _events.emit(PanicEvent.NoRecipientsConfigured)
            return
        }
        
        Log.w(TAG, "PANIC TRIGGERED via $trigger")
        // Set before the callback runs, so a failed send still starts the cooldown.
        lastTriggerTime = now
        
        // Vibrate to confirm (subtle)
        vibrateConfirmation()
        
        // Emit triggered event
        _events.emit(PanicEvent.Triggered(trigger))
        
        // Execute panic callback
        try {
            onPanicTriggered.invoke(config)
            // The count reported is the size of the recipient list. Success means only that the
            // callback returned without throwing.
            _events.emit(PanicEvent.Sent(config.recipients.size))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send panic message", e)
            // A callback exception is turned into a SendFailed event rather than propagating out
            // of the coroutine.
            _events.emit(PanicEvent.SendFailed(e.message ?: "Unknown error"))
        }
    }
    
    private fun checkVolumePattern(): Boolean {
        if (volumeSequence.size < VOLUME_PATTERN_LENGTH) return false
        
        val recent = volumeSequence.takeLast(VOLUME_PATTERN_LENGTH)
        val pattern = listOf(true, false, true, false, true) // Up, Down, Up, Down, Up
        
        return recent.zip(pattern).all { (press, expected) -> press.isVolumeUp == expected }
    }
    
    @Suppress("DEPRECATION")
    private fun vibrateConfirmation() {
        try {
            // The timings alternate off and on in milliseconds from a 0 ms start: pulses of 100,
            // 100 and 300 ms separated by 100 ms gaps. -1 plays the pattern once.
            val effect = VibrationEffect.createWaveform(
                longArrayOf(0, 100, 100, 100, 100, 300), // Pattern
                -1 // No repeat
            )
            vibrator.vibrate(effect)
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so a vibration failure does not stop
            // triggerPanic from emitting events or invoking the callback.
            Log.e(TAG, "Vibration failed", e)
        }
    }
}

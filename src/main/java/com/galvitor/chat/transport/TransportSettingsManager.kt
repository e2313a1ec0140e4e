package com.galvitor.chat.transport

import android.content.Context

/**
 * Manager for transport settings with observable changes.
 */
class TransportSettingsManager(
    private val context: Context
) {
    private var _settings: TransportSettings = TransportSettings.load(context)
    val settings: TransportSettings get() = _settings

    private val listeners = mutableListOf<(TransportSettings) -> Unit>()

    /**
     * Update settings and notify listeners.
     */
    fun update(newSettings: TransportSettings) {
        // The field is set before listeners run, so a listener reading settings sees the new
        // value.
        _settings = newSettings
        _settings.save(context)
        // Listeners run synchronously on the caller's thread. Adding or removing a listener from
        // inside a callback changes the list during iteration.
        listeners.forEach { it(newSettings) }
    }

    /**
     * Convenience method to update a single transport toggle.
     */
    fun updateTransportEnabled(type: TransportType, enabled: Boolean) {
        // Built from the current settings, so all other fields are kept.
        update(_settings.withTransportEnabled(type, enabled))
    }

    /**
     * Update relay server URL.
     */
    fun updateRelayUrl(url: String) {
        update(_settings.copy(relayServerUrl = url))
    }

    /**
     * Update auto-connect preference.
     */
    fun updateAutoConnect(enabled: Boolean) {
        update(_settings.copy(autoConnectEnabled = enabled))
    }

    /**
     * Update background scan preference.
     */
    fun updateBackgroundScan(enabled: Boolean) {
        update(_settings.copy(backgroundScanEnabled = enabled))
    }

    /**
     * Add a listener for settings changes.
     */
    fun addListener(listener: (TransportSettings) -> Unit) {
        // There is no duplicate check; adding the same lambda twice makes it fire twice per
        // update.
        listeners.add(listener)
    }

    /**
     * Remove a listener.
     */
    fun removeListener(listener: (TransportSettings) -> Unit) {
        // Removal matches by equality, so pass the same lambda instance that was added.
        listeners.remove(listener)
    }
}

/*
 * Keeps transport and mesh preferences as an immutable value and stores them in a private
 * SharedPreferences file under fixed keys. save writes every field through one editor, and load
 * rebuilds an instance from the same keys, falling back to the constructor's defaults for any key
 * that is absent. Per-transport toggles are read and changed by TransportType, and changing one
 * returns a new copy instead of mutating this instance.
 */
package com.galvitor.chat.transport

import android.content.Context

/**
 * User preferences for transport configuration.
 */
data class TransportSettings(
    // BLE settings
    val bleEnabled: Boolean = true,

    // WiFi Direct settings
    val wifiDirectEnabled: Boolean = false,

    // WebSocket settings
    val webSocketEnabled: Boolean = false,
    val relayServerUrl: String = "",

    // Mesh settings
    val autoConnectEnabled: Boolean = true,
    val backgroundScanEnabled: Boolean = true,
    val scanIntervalSeconds: Int = 30,
    val maxConnections: Int = 10
) {
    /**
     * Save settings to SharedPreferences
     */
    fun save(context: Context) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // save returns nothing and reports no write failure.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_BLE_ENABLED, bleEnabled)
            .putBoolean(KEY_WIFI_DIRECT_ENABLED, wifiDirectEnabled)
            .putBoolean(KEY_WEBSOCKET_ENABLED, webSocketEnabled)
            .putString(KEY_RELAY_URL, relayServerUrl)
            .putBoolean(KEY_AUTO_CONNECT, autoConnectEnabled)
            .putBoolean(KEY_BACKGROUND_SCAN, backgroundScanEnabled)
            .putInt(KEY_SCAN_INTERVAL, scanIntervalSeconds)
            .putInt(KEY_MAX_CONNECTIONS, maxConnections)
            .apply()
    }

    fun isTransportEnabled(type: TransportType): Boolean {
        // The when is exhaustive over TransportType, so a new enum constant fails to compile until
        // it gets a branch here and in withTransportEnabled.
        return when (type) {
            TransportType.BLE -> bleEnabled
            TransportType.WIFI_DIRECT -> wifiDirectEnabled
            TransportType.WEBSOCKET -> webSocketEnabled
        }
    }

    /**
     * Returns a modified copy and leaves this instance unchanged; the change is not stored until
     * save is called on the result.
     */
    fun withTransportEnabled(type: TransportType, enabled: Boolean): TransportSettings {
        return when (type) {
            TransportType.BLE -> copy(bleEnabled = enabled)
            TransportType.WIFI_DIRECT -> copy(wifiDirectEnabled = enabled)
            TransportType.WEBSOCKET -> copy(webSocketEnabled = enabled)
        }
    }

    companion object {
        /**
         * load reads the same file and keys that save writes, so renaming any of these strings
         * orphans stored values and load falls back to defaults.
         */
        private const val PREFS_NAME = "transport_settings"
        private const val KEY_BLE_ENABLED = "ble_enabled"
        private const val KEY_WIFI_DIRECT_ENABLED = "wifi_direct_enabled"
        private const val KEY_WEBSOCKET_ENABLED = "websocket_enabled"
        private const val KEY_RELAY_URL = "relay_server_url"
        private const val KEY_AUTO_CONNECT = "auto_connect_enabled"
        private const val KEY_BACKGROUND_SCAN = "background_scan_enabled"
        private const val KEY_SCAN_INTERVAL = "scan_interval_seconds"
        private const val KEY_MAX_CONNECTIONS = "max_connections"

        /**
         * Load settings from SharedPreferences
         */
        fun load(context: Context): TransportSettings {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Fallbacks mirror the constructor defaults, so a missing key yields the same value as
            // a fresh instance, e.g. no stored scan interval gives 30.
            return TransportSettings(
                bleEnabled = prefs.getBoolean(KEY_BLE_ENABLED, true),
                wifiDirectEnabled = prefs.getBoolean(KEY_WIFI_DIRECT_ENABLED, false),
                webSocketEnabled = prefs.getBoolean(KEY_WEBSOCKET_ENABLED, false),
                relayServerUrl = prefs.getString(KEY_RELAY_URL, "") ?: "",
                autoConnectEnabled = prefs.getBoolean(KEY_AUTO_CONNECT, true),
                backgroundScanEnabled = prefs.getBoolean(KEY_BACKGROUND_SCAN, true),
                scanIntervalSeconds = prefs.getInt(KEY_SCAN_INTERVAL, 30),
                maxConnections = prefs.getInt(KEY_MAX_CONNECTIONS, 10)
            )
        }
    }
}

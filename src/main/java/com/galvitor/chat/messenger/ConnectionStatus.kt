package com.galvitor.chat.messenger

/**
 * Estado de conexión
 */
enum class ConnectionStatus {
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes both.
     */
    OFFLINE,            // Sin conexión
    CONNECTING,         // Conectando...
    CONNECTED_LOCAL,    // Conexión local
    CONNECTED_RELAY,    // Conexión por relay
    CONNECTED_FULL      // Local + relay
}

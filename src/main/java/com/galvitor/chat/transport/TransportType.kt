package com.galvitor.chat.transport

/**
 * Mesh transport types with their priority.
 */
enum class TransportType(val priority: Int) {
    /**
     * Priority values follow declaration order, from 0 to 2.
     */
    BLE(0),
    WIFI_DIRECT(1),
    WEBSOCKET(2)
}

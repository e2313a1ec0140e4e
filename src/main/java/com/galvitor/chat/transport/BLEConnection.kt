/*
 * Wraps one Bluetooth LE GATT link to a peer as a MeshConnection. Sending tries a write to the
 * peer's GATT server first, then falls back to a notification from our own server. Incoming bytes
 * are pushed in by the transport through onDataReceived and read back through the receive flow.
 * Counts of send attempts and successes set the reliability part of the quality snapshot, and
 * close or markDisconnected permanently stops sending.
 */
package com.galvitor.chat.transport

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.util.Log

import java.util.UUID

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * BLE implementation of MeshConnection.
 * 
 * Wraps a GATT connection as either client or server.
 */
class BLEConnection(
    override val peer: PeerAddress,
    private val device: BluetoothDevice,
    private val gattClient: BluetoothGatt? = null,
    private val gattServer: BluetoothGattServer? = null,
    private val txCharacteristic: BluetoothGattCharacteristic? = null,
    private val serviceUuid: UUID,
    private val charUuid: UUID,
    initialRssi: Int = 0
) : MeshConnection {
    
    override val transport = TransportType.BLE
    
    /**
     * Starts true and is only ever set false, by close or markDisconnected, so a closed instance
     * can't be reused.
     */
    private var _isConnected = true
    override val isConnected: Boolean get() = _isConnected
    
    /**
     * Only RSSI comes from the constructor; reliability starts at 1.0 until sends are counted.
     */
    private var _quality = ConnectionQuality.fromRssi(initialRssi)
    override val connectionQuality: ConnectionQuality get() = _quality
    
    /**
     * onDataReceived uses trySend, so data is dropped without suspending when this buffer is full
     * or the channel is closed.
     */
    private val receiveChannel = Channel<ByteArray>(Channel.BUFFERED)
    
    // Statistics
    private var sendAttempts = 0
    /**
     * Together with sendAttempts this gives reliability, e.g. 3 successes out of 4 attempts is
     * 0.75.
     */
    private var sendSuccesses = 0
    
    /**
     * Send data to peer.
     */
    override suspend fun send(data: ByteArray): Boolean {
        if (!_isConnected) {
            Log.w(TAG, "Cannot send: connection closed")
            return false
        }
        
        // Counted only after the closed check, so sends refused on a closed connection don't lower
        // reliability.
        sendAttempts++
        var success = false
        
        // Try client-side write (we're connected to peer's GATT server)
        if (gattClient != null) {
            try {
                // If the service or characteristic isn't found, nothing is written and the server
                // path below is tried.
                val char = gattClient
                    .getService(serviceUuid)
                    ?.getCharacteristic(charUuid)
                
                if (char != null) {
                    char.value = data
                    char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    // True means the write was started, not that the peer received it.
                    success = gattClient.writeCharacteristic(char)
                    
                    if (success) {
                        Log.d(TAG, "Sent ${data.size} bytes via GATT client to ${peer.fingerprint.take(8)}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Client write error", e)
            }
        }
        
        // Try server-side notify (peer is connected to our GATT server)
        if (!success && gattServer != null && txCharacteristic != null) {
            try {
                txCharacteristic.value = data
                // The false argument sends a notification, which the peer does not confirm.
                success = gattServer.notifyCharacteristicChanged(device, txCharacteristic, false)
                
                if (success) {
                    Log.d(TAG, "Sent ${data.size} bytes via GATT server to ${peer.fingerprint.take(8)}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Server notify error", e)
            }
        }
        
        // Failures only raise sendAttempts, so the stored reliability drops at the next success or
        // updateQuality call.
        if (success) {
            sendSuccesses++
            updateReliability()
        }
        
        return success
    }
    
    /**
     * Receive data stream from peer.
     */
    override fun receive(): Flow<ByteArray> = receiveChannel.receiveAsFlow()
    
    /**
     * Called when data is received from peer.
     */
    fun onDataReceived(data: ByteArray) {
        receiveChannel.trySend(data)
    }
    
    /**
     * Close the connection.
     */
    override suspend fun close() {
        // The flag is cleared first so later send calls return false; only the client GATT is
        // closed here.
        _isConnected = false
        receiveChannel.close()
        
        try {
            gattClient?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing GATT client", e)
        }
        
        Log.d(TAG, "Closed connection to ${peer.fingerprint.take(8)}")
    }
    
    /**
     * Update connection quality.
     */
    override fun updateQuality(quality: ConnectionQuality) {
        // The passed-in reliability is replaced by the local ratio, or 1.0 before any send.
        _quality = quality.copy(
            reliability = if (sendAttempts > 0) {
                sendSuccesses.toFloat() / sendAttempts
            } else {
                1.0f
            }
        )
    }
    
    /**
     * Update RSSI (for BLE).
     */
    fun updateRssi(rssi: Int) {
        // Keeps the current reliability and refreshes only RSSI and the timestamp.
        _quality = _quality.copy(
            rssi = rssi,
            lastUpdated = System.currentTimeMillis()
        )
    }
    
    /**
     * Mark as disconnected (called by transport).
     */
    fun markDisconnected() {
        _isConnected = false
    }
    
    private fun updateReliability() {
        if (sendAttempts > 0) {
            _quality = _quality.copy(
                reliability = sendSuccesses.toFloat() / sendAttempts,
                lastUpdated = System.currentTimeMillis()
            )
        }
    }
    
    companion object {
        private const val TAG = "BLEConnection"
    }
}

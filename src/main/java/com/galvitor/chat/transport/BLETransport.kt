/*
 * Runs a Bluetooth LE mesh link in which the device is a GATT peripheral and a central at the same
 * time. start() opens a GATT server with one read/write/notify characteristic, advertises the
 * service UUID and scans. Each matching scan result is emitted as a discovered peer and, unless
 * already connected, dialed as a GATT client. Server connection callbacks and client service
 * discovery both create at most one BLEConnection per Bluetooth address in the shared connections
 * map, hand it to incomingConnections and emit Connected, then drop it with a Disconnected event
 * when that link ends. stop() ends scanning and advertising before it closes connections, clients
 * and the server.
 */
package com.galvitor.chat.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.core.app.ActivityCompat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * BLE transport implementation supporting both central and peripheral roles.
 * Advertises our service and simultaneously scans for other CalcChat devices.
 */
class BLETransport(
    private val context: Context,
    private val serviceUuid: UUID,
    private val charUuid: UUID,
    private val getFingerprint: () -> String
) : MeshTransport {
    
    companion object {
        private const val TAG = "BLETransport"
        /**
         * Client characteristic configuration descriptor: it is attached to the served
         * characteristic, and in the client role this side writes it on the remote characteristic
         * to switch notifications on.
         */
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
    
    override val type = TransportType.BLE
    override val maxMTU = 512
    override val estimatedBandwidth = 20_000
    override val estimatedRange = 100
    
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * The adapter can be null on hardware without Bluetooth, which is why every use below goes
     * through a safe call.
     */
    private val bluetoothAdapter = bluetoothManager.adapter
    /**
     * Main-looper handler: the scan restart cycle and every scan-triggered connectToDevice run on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    /**
     * advertiser and scanner are fetched again on each start() and are null while Bluetooth is
     * off.
     */
    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null
    private var gattServer: BluetoothGattServer? = null
    /**
     * Kept so that each server-side BLEConnection is built with the characteristic it can notify
     * through.
     */
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    
    // Connected devices
    private val connections = ConcurrentHashMap<String, BLEConnection>() // address -> connection
    /**
     * Devices currently connected to our GATT server; it is filled and emptied by server callbacks
     * and cleared in stop().
     */
    private val connectedDevices = mutableSetOf<BluetoothDevice>()
    /**
     * An entry is added as soon as connectGatt returns, so it covers both pending and established
     * client links and stops a second dial to the same address.
     */
    private val gattClients = ConcurrentHashMap<String, BluetoothGatt>() // address -> gatt client
    private val clientsReady = mutableSetOf<String>() // addresses with services discovered
    
    /**
     * The extra buffer lets tryEmit succeed from Bluetooth callbacks without suspending. When no
     * one is subscribed the value is simply dropped, and when subscribers fall 64 items behind
     * tryEmit returns false and the item is lost.
     */
    private val _discoveredPeers = MutableSharedFlow<DiscoveredPeer>(extraBufferCapacity = 64)
    /**
     * The buffered channel hands each connection to a single collector; trySend fails, and the
     * connection is not delivered, once the buffer is full.
     */
    private val _incomingConnections = Channel<MeshConnection>(Channel.BUFFERED)
    private val _events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 64)
    
    val events: Flow<TransportEvent> = _events.asSharedFlow()
    
    /**
     * isRunning makes start/stop idempotent and ends the scan restart loop. isAdvertising changes
     * only through advertiseCallback and stopAdvertising.
     */
    private var isRunning = false
    private var isScanning = false
    private var isAdvertising = false
    
    override fun isAvailable(): Boolean {
        // True only when an adapter exists, it is enabled, and every permission required for this
        // SDK level is granted.
        return bluetoothAdapter?.isEnabled == true && hasPermissions()
    }
    
    override suspend fun start() {
        if (isRunning) return
        // Set before the helpers run because startScanning returns early while isRunning is false.
        isRunning = true
        
        advertiser = bluetoothAdapter?.bluetoothLeAdvertiser
        scanner = bluetoothAdapter?.bluetoothLeScanner
        
        // Start advertising as peripheral
        startAdvertising()
        
        // Start scanning as central
        startScanning()
        
        Log.d(TAG, "BLE Transport started")
        // Emitted once start has run, whether or not advertising and scanning actually began.
        _events.tryEmit(TransportEvent.TransportAvailable(TransportType.BLE))
    }
    
    override suspend fun stop() {
        if (!isRunning) return
        // Clearing the flag first makes any pending scan-restart runnable return without
        // rescanning.
        isRunning = false
        
        stopScanning()
        stopAdvertising()
        
        // Close all connections
        connections.values.forEach { it.markDisconnected() }
        connections.clear()
        
        // Close GATT clients
        gattClients.values.forEach { 
            // Close errors are swallowed so that one failing client cannot stop the rest from
            // being closed.
            try { it.close() } catch (_: Exception) {}
        }
        gattClients.clear()
        clientsReady.clear()
        
        // Close GATT server
        try {
            gattServer?.close()
        } catch (_: Exception) {}
        gattServer = null
        
        connectedDevices.clear()
        
        Log.d(TAG, "BLE Transport stopped")
        _events.tryEmit(TransportEvent.TransportUnavailable(TransportType.BLE))
    }
    
    /**
     * There is no replay, so a subscriber only sees peers that are advertised after it starts
     * collecting.
     */
    override fun discoverPeers(): Flow<DiscoveredPeer> = _discoveredPeers.asSharedFlow()
    
    private fun startScanning() {
        // A null filter is passed below, so every advertisement reaches scanCallback, which does
        // the service filtering itself.
        if (!hasPermissions() || !isRunning) return
        if (isScanning) return
        
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        
        try {
            scanner?.startScan(null, scanSettings, scanCallback)
            isScanning = true
            Log.d(TAG, "Scanning started")
            
            // Restart scanning periodically to maintain discovery
            handler.postDelayed({
                if (isRunning) {
                    stopScanning()
                    handler.postDelayed({ startScanning() }, 500)
                }
            }, 10000)
        } catch (e: SecurityException) {
            Log.e(TAG, "Scan failed: permission error", e)
        }
    }
    
    private fun stopScanning() {
        if (!isScanning) return
        try {
            scanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Stop scan error", e)
        }
        // Cleared even if stopScan threw, so a later start is not blocked.
        isScanning = false
    }
    
    private fun startAdvertising() {
        // Needs an advertiser, so nothing is served or advertised while Bluetooth was off at
        // start().
        if (!hasPermissions() || advertiser == null) return
        if (isAdvertising) return
        
        // Create GATT server first
        try {
            // Any earlier server is closed first so that only one GATT server with our service
            // stays registered.
            gattServer?.close()
        } catch (_: Exception) {}
        
        // openGattServer may return null; the safe calls below then skip adding the service.
        gattServer = bluetoothManager.openGattServer(context, gattServerCallback)
        
        // Add our service
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        
        // Characteristic for receiving data (write) and notifications (read)
        val dataChar = BluetoothGattCharacteristic(
            charUuid,
            BluetoothGattCharacteristic.PROPERTY_READ or 
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or 
            BluetoothGattCharacteristic.PROPERTY_WRITE or 
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ or 
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        txCharacteristic = dataChar
        
        // Add CCCD descriptor for notifications
        val cccd = BluetoothGattDescriptor(
            CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
        )
        // Remote centrals write this descriptor to subscribe, and those writes arrive in
        // onDescriptorWriteRequest.
        dataChar.addDescriptor(cccd)
        
        service.addCharacteristic(dataChar)
        gattServer?.addService(service)
        
        // Start advertising
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .build()
        
        // A 128-bit service UUID takes 18 of the 31 legacy advertising bytes, so the device name
        // is left out: a long one would push the payload over that limit and advertising fails.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(serviceUuid))
            .build()
        
        try {
            // isAdvertising is not set here; only onStartSuccess sets it, so a failed start leaves
            // stopAdvertising with nothing to do.
            advertiser?.startAdvertising(settings, data, advertiseCallback)
            Log.d(TAG, "Advertising started")
        } catch (e: SecurityException) {
            Log.e(TAG, "Advertising failed: permission error", e)
        }
    }
    
    private fun stopAdvertising() {
        if (!isAdvertising) return
        try {
            advertiser?.stopAdvertising(advertiseCallback)
        } catch (_: Exception) {}
        isAdvertising = false
    }
    
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            val device = result?.device ?: return
            val address = device.address
            // Reading the name can throw SecurityException when the connect permission is missing,
            // so "Unknown" is used as the fallback.
            val name = try { device.name ?: "Unknown" } catch (_: SecurityException) { "Unknown" }
            val rssi = result.rssi
            
            // Check if this device has our service
            val hasService = result.scanRecord?.serviceUuids?.any { uuid ->
                uuid.toString().lowercase().contains(serviceUuid.toString().lowercase().take(8))
            } == true
            
            if (!hasService) return
            
            // Avoid duplicate connections
            if (connections.containsKey(address)) return
            
            // Both fingerprint and bleAddress carry the Bluetooth address, the same as in every
            // PeerAddress this class builds.
            val peer = DiscoveredPeer(
                address = PeerAddress(
                    fingerprint = address,
                    bleAddress = address
                ),
                transport = TransportType.BLE,
                rssi = rssi,
                nickname = name
            )
            
            // This runs for every advertisement from a device not yet in connections, so one
            // device can be reported as discovered many times before it connects.
            _discoveredPeers.tryEmit(peer)
            _events.tryEmit(TransportEvent.PeerDiscovered(peer))
            
            // Connect to this device
            if (isRunning) {
                // connectToDevice runs later on the main thread and itself skips addresses already
                // in connections or gattClients, so repeated results do not open a second client.
                handler.post { connectToDevice(device, rssi) }
            }
        }
        
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed: $errorCode")
            // Clearing the flag lets the next scheduled startScanning try again.
            isScanning = false
        }
    }
    
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            isAdvertising = true
            Log.d(TAG, "Advertising started successfully")
        }
        
        override fun onStartFailure(errorCode: Int) {
            isAdvertising = false
            Log.e(TAG, "Advertising failed: $errorCode")
        }
    }
    
    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            device ?: return
            val address = device.address
            
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "Device connected (server): $address")
                    connectedDevices.add(device)
                    
                    // A connection already made for this address in the client role is kept as it
                    // is, so there is at most one BLEConnection per address whichever side
                    // connected first.
                    if (!connections.containsKey(address)) {
                        val connection = BLEConnection(
                            peer = PeerAddress(fingerprint = address, bleAddress = address),
                            device = device,
                            gattServer = gattServer,
                            txCharacteristic = txCharacteristic,
                            serviceUuid = serviceUuid,
                            charUuid = charUuid
                        )
                        connections[address] = connection
                        _incomingConnections.trySend(connection)
                        _events.tryEmit(TransportEvent.Connected(connection))
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG, "Device disconnected (server): $address")
                    connectedDevices.remove(device)
                    // The entry for this address is marked and removed whichever role created it,
                    // and Disconnected is emitted only if an entry existed.
                    connections[address]?.markDisconnected()
                    connections.remove(address)?.let {
                        _events.tryEmit(TransportEvent.Disconnected(it.peer))
                    }
                }
            }
        }
        
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            device ?: return
            // Each write's value is handled as one complete chunk; offset and preparedWrite are
            // not consulted.
            value ?: return
            
            if (responseNeeded) {
                // The success response is sent before the data is delivered, whatever happens to
                // the data afterwards.
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
            
            val address = device.address
            val connection = connections[address]
            // Without a connection for this address the bytes still reach listeners through the
            // MessageReceived event below.
            connection?.onDataReceived(value)
            
            _events.tryEmit(TransportEvent.MessageReceived(
                PeerAddress(fingerprint = address, bleAddress = address),
                value,
                TransportType.BLE
            ))
        }
        
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            descriptor: BluetoothGattDescriptor?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // CCCD write - enable/disable notifications
            if (responseNeeded) {
                // Every descriptor write gets a success answer echoing the enable value. No
                // per-device subscription state is recorded.
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, 
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
        }
    }
    
    private fun connectToDevice(device: BluetoothDevice, rssi: Int) {
        val address = device.address
        if (connections.containsKey(address)) return
        if (gattClients.containsKey(address)) return
        
        try {
            // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE on
            // dual-mode devices. connectGatt can return null, in which case nothing is recorded.
            val gatt = device.connectGatt(
                context,
                false,
                gattClientCallback,
                BluetoothDevice.TRANSPORT_LE
            )
            if (gatt != null) {
                // Registered before the link completes, so the entry means an attempt is in
                // progress or a link is up.
                gattClients[address] = gatt
                Log.d(TAG, "Connecting to $address")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Connect failed: permission error", e)
        }
    }
    
    private val gattClientCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            gatt ?: return
            val address = gatt.device.address
            
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "Connected (client): $address, discovering services...")
                    try {
                        // No connection object exists yet; it is created only after discovery
                        // finds our characteristic.
                        gatt.discoverServices()
                    } catch (e: SecurityException) {
                        Log.e(TAG, "Service discovery failed", e)
                    }
                }
                // This also runs when a connection attempt fails, so a later scan result can dial
                // the address again; the status value is not examined.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG, "Disconnected (client): $address")
                    gattClients.remove(address)
                    clientsReady.remove(address)
                    connections[address]?.markDisconnected()
                    connections.remove(address)?.let {
                        _events.tryEmit(TransportEvent.Disconnected(it.peer))
                    }
                    try { gatt.close() } catch (_: Exception) {}
                }
            }
        }
        
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            gatt ?: return
            val address = gatt.device.address
            
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Service discovery failed: $status")
                // Closed and forgotten, so a later scan result can connect to the address again
                gattClients.remove(address)
                try { gatt.close() } catch (_: Exception) {}
                return
            }
            
            // A peer that connected but does not serve our service and characteristic is dropped
            // the same way as a failed discovery.
            val service = gatt.getService(serviceUuid)
            val characteristic = service?.getCharacteristic(charUuid)
            
            if (characteristic == null) {
                Log.w(TAG, "Characteristic not found on $address")
                gattClients.remove(address)
                try { gatt.close() } catch (_: Exception) {}
                return
            }
            
            // Enable notifications
            try {
                // Notifications need both the local routing enabled and the remote CCCD written;
                // without the write, onCharacteristicChanged never fires.
                gatt.setCharacteristicNotification(characteristic, true)
                val cccd = characteristic.getDescriptor(CCCD_UUID)
                cccd?.let {
                    it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(it)
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "Failed to enable notifications", e)
            }
            
            // The address is marked ready even when enabling notifications threw.
            clientsReady.add(address)
            Log.d(TAG, "Client ready: $address")
            
            // Create connection object
            if (!connections.containsKey(address)) {
                // The client-side connection carries the GATT client and no server or tx
                // characteristic.
                val connection = BLEConnection(
                    peer = PeerAddress(fingerprint = address, bleAddress = address),
                    device = gatt.device,
                    gattClient = gatt,
                    serviceUuid = serviceUuid,
                    charUuid = charUuid
                )
                connections[address] = connection
                _incomingConnections.trySend(connection)
                _events.tryEmit(TransportEvent.Connected(connection))
            }
        }
        
        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            gatt ?: return
            characteristic ?: return
            val address = gatt.device.address
            val value = characteristic.value ?: return
            
            val connection = connections[address]
            connection?.onDataReceived(value)
            
            _events.tryEmit(TransportEvent.MessageReceived(
                PeerAddress(fingerprint = address, bleAddress = address),
                value,
                TransportType.BLE
            ))
        }
    }
    
    /**
     * Returns an existing connection at once. Otherwise it dials and polls every 100 ms up to 50
     * times, about 5 s, and returns null if no connection appeared by then.
     */
    override suspend fun connect(address: PeerAddress): MeshConnection? {
        val bleAddress = address.bleAddress ?: return null
        // getRemoteDevice throws IllegalArgumentException for a malformed address string.
        val device = bluetoothAdapter?.getRemoteDevice(bleAddress) ?: return null
        
        // Check if already connected
        connections[bleAddress]?.let { return it }
        
        // Initiate connection
        connectToDevice(device, 0)
        
        // Wait briefly for connection to establish
        var attempts = 0
        while (attempts < 50 && !connections.containsKey(bleAddress)) {
            delay(100)
            attempts++
        }
        
        return connections[bleAddress]
    }
    
    override fun incomingConnections(): Flow<MeshConnection> = _incomingConnections.receiveAsFlow()
    
    override fun canReach(peer: PeerAddress): Boolean {
        // Only checks that a BLE address is present, not whether that device is in range or
        // connected.
        return peer.bleAddress != null
    }
    
    override suspend fun broadcast(packet: ByteArray) {
        // Sends go one after another, in map iteration order, to every connection still reporting
        // isConnected. Entries added or removed during the loop may or may not be visited.
        for (connection in connections.values) {
            if (connection.isConnected) {
                connection.send(packet)
            }
        }
    }
    
    private fun hasPermissions(): Boolean {
        // Android 12 and later use the runtime scan, advertise and connect permissions; older
        // versions need the legacy pair plus fine location. All three must be granted, or both
        // roles stay off.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_ADVERTISE,
                android.Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(
                android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
        
        return permissions.all {
            ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    // Helper to get connection by address
    fun getConnection(address: String): BLEConnection? = connections[address]
    
    // Get all active connections
    fun getActiveConnections(): List<BLEConnection> = connections.values.toList()
    
    // Check if a specific device is connected
    fun isDeviceConnected(address: String): Boolean = connections.containsKey(address)
}

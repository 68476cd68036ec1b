// Stand-in for Espressif's BLE provisioning library: scans over Android's Bluetooth LE scanner for a fixed period.
package com.espressif.provisioning

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.espressif.provisioning.listeners.BleScanListener

class ESPProvisionManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var scanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null

    fun searchBleEspDevices(prefix: String, listener: BleScanListener) {
        val leScanner = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
            ?: return listener.scanStartFailed()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val name = result.scanRecord?.deviceName ?: result.device.name ?: ""
                if (name.startsWith(prefix)) listener.onPeripheralFound(result.device, result)
            }

            override fun onScanFailed(errorCode: Int) {
                stopBleScan()
                listener.onFailure(Exception("Bluetooth scan failed with code $errorCode."))
            }
        }
        scanner = leScanner
        scanCallback = callback
        leScanner.startScan(callback)
        handler.postDelayed({
            stopBleScan()
            listener.scanCompleted()
        }, SCAN_PERIOD_MS)
    }

    fun stopBleScan() {
        handler.removeCallbacksAndMessages(null)
        scanCallback?.let { scanner?.stopScan(it) }
        scanCallback = null
    }

    /**
     * Both arguments are ignored here, unlike in Espressif's library, where the device uses them
     * to choose its transport and security session.
     */
    fun createESPDevice(
        transportType: ESPConstants.TransportType,
        securityType: ESPConstants.SecurityType,
    ): ESPDevice = ESPDevice(context)

    companion object {
        const val SCAN_PERIOD_MS = 5_000L

        // A new manager each call: nothing outlives the context that asked for it.
        fun getInstance(context: Context): ESPProvisionManager = ESPProvisionManager(context.applicationContext)
    }
}

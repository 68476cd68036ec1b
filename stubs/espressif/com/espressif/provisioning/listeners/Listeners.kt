// Stand-in for Espressif's BLE provisioning library: the listeners the module implements.
package com.espressif.provisioning.listeners

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import com.espressif.provisioning.ESPConstants

interface BleScanListener {
    fun scanStartFailed()
    fun onPeripheralFound(btDevice: BluetoothDevice?, result: ScanResult?)
    fun scanCompleted()
    fun onFailure(error: Exception)
}

interface ResponseListener {
    fun onSuccess(returnData: ByteArray?)
    fun onFailure(error: Exception)
}

interface ProvisionListener {
    fun createSessionFailed(error: Exception)
    fun wifiConfigSent()
    fun wifiConfigFailed(error: Exception)
    fun wifiConfigApplied()
    fun wifiConfigApplyFailed(error: Exception)
    /**
     * No reason value can reach here, since this stub's ProvisionFailureReason has no constants,
     * unlike Espressif's library, which defines several.
     */
    fun provisioningFailedFromDevice(reason: ESPConstants.ProvisionFailureReason)
    fun deviceProvisioningSuccess()
    fun onProvisioningFailed(error: Exception)
}

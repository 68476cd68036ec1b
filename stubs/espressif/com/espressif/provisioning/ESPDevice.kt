// Stand-in for Espressif's BLE provisioning library: a device over GATT, with no security session and no protobuf.
package com.espressif.provisioning

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.ResponseListener
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.UUID

class ESPDevice(private val context: Context) {
    var bluetoothDevice: BluetoothDevice? = null
    var primaryServiceUuid: String? = null
    var proofOfPossession: String? = null

    private var gatt: BluetoothGatt? = null
    private val endpoints = mutableMapOf<String, BluetoothGattCharacteristic>()
    private val unreadDescriptors = ArrayDeque<BluetoothGattDescriptor>()
    private var responseListener: ResponseListener? = null

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when {
                status != BluetoothGatt.GATT_SUCCESS -> post(ESPConstants.EVENT_DEVICE_CONNECTION_FAILED)
                newState == BluetoothProfile.STATE_CONNECTED -> gatt.discoverServices()
                newState == BluetoothProfile.STATE_DISCONNECTED -> post(ESPConstants.EVENT_DEVICE_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = primaryServiceUuid?.let { gatt.getService(UUID.fromString(it)) }
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                post(ESPConstants.EVENT_DEVICE_CONNECTION_FAILED)
                return
            }
            endpoints.clear()
            service.characteristics.mapNotNullTo(unreadDescriptors) { it.getDescriptor(USER_DESCRIPTION) }
            readNextDescriptor(gatt)
        }

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                endpoints[String(value, StandardCharsets.UTF_8)] = descriptor.characteristic
            }
            readNextDescriptor(gatt)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS || !gatt.readCharacteristic(characteristic)) respond(null)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            respond(value.takeIf { status == BluetoothGatt.GATT_SUCCESS })
        }
    }

    fun connectBLEDevice(device: BluetoothDevice, primaryServiceUuid: String) {
        this.primaryServiceUuid = primaryServiceUuid
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun sendDataToCustomEndPoint(path: String, data: ByteArray, listener: ResponseListener) {
        val endpoint = endpoints[path]
        val currentGatt = gatt
        if (endpoint == null || currentGatt == null) {
            listener.onFailure(Exception("The device has no endpoint $path."))
            return
        }
        responseListener = listener
        val status = currentGatt.writeCharacteristic(endpoint, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        if (status != BluetoothStatusCodes.SUCCESS) respond(null)
    }

    fun provision(ssid: String, passphrase: String, listener: ProvisionListener) {
        val config = JSONObject().put("ssid", ssid).put("passphrase", passphrase).toString()
        sendDataToCustomEndPoint(PROV_CONFIG, config.toByteArray(StandardCharsets.UTF_8), object : ResponseListener {
            // Espressif's library polls the device's Wi-Fi status after applying the config and
            // reports success only once the device has joined. This stub instead reports sent,
            // applied and success together as soon as the device answers the write.
            override fun onSuccess(returnData: ByteArray?) {
                listener.wifiConfigSent()
                listener.wifiConfigApplied()
                listener.deviceProvisioningSuccess()
            }

            override fun onFailure(error: Exception) = listener.wifiConfigFailed(error)
        })
    }

    fun disconnectDevice() {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    private fun readNextDescriptor(gatt: BluetoothGatt) {
        val next = unreadDescriptors.removeFirstOrNull() ?: return post(ESPConstants.EVENT_DEVICE_CONNECTED)
        if (!gatt.readDescriptor(next)) readNextDescriptor(gatt)
    }

    private fun respond(value: ByteArray?) {
        val listener = responseListener ?: return
        responseListener = null
        if (value != null) listener.onSuccess(value) else listener.onFailure(Exception("The device did not answer."))
    }

    private fun post(eventType: Int) = EventBus.getDefault().post(DeviceConnectionEvent(eventType))

    companion object {
        const val PROV_CONFIG = "prov-config"
        val USER_DESCRIPTION: UUID = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb")
    }
}

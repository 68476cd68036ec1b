/*
 * Test helpers that run the module under Robolectric: newModule builds it through the package,
 * advertise hands results to every registered scan callback, idle runs the main looper, and
 * Outcome records how a Promise was settled. FakeDevice plays the remote side. It advertises a
 * name and its own service UUID, and once connected it serves characteristics that are named by
 * user descriptions and that log each value written to them.
 */
package ir.lantano.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import com.espressif.provisioning.ESPDevice
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID

/** The module as React Native gets it from the package. */
fun newModule() = LantanoBleProvisioningPackage().getModule(
    LantanoBleProvisioningModule.NAME,
    BridgeReactContext(RuntimeEnvironment.getApplication()),
) as LantanoBleProvisioningModule

/**
 * Ten seconds of looper time is longer than the 5,000 ms SCAN_PERIOD_MS, so a running scan reaches
 * its end and its promise settles.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

/** The radio hands the running scans these results, in this order. */
fun advertise(vararg results: ScanResult) =
    shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.forEach { callback ->
        results.forEach { callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
    }

/** A Promise that keeps what the module settled it with. */
class Outcome {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    /**
     * Every call through the proxy marks settled, whatever the method. Only resolve and reject
     * store anything, and reject reads its first two arguments as code and message.
     */
    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        when (method.name) {
            "resolve" -> value = args[0]
            "reject" -> {
                code = args[0] as String
                message = args[1] as String
            }
        }
        settled = true
        null
    } as Promise

    override fun toString() = if (code == null) "resolved with $value" else "rejected with $code: $message"
}

/** A provisioning device: it advertises, and once connected exposes its endpoints. */
class FakeDevice(
    address: String,
    private val recordName: String?,
    deviceName: String? = null,
    endpoints: List<String> = listOf("lantano-handoff", "prov-config"),
) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    /**
     * Random per device, so no two fakes advertise the same service.
     */
    private val serviceUuid: UUID = UUID.randomUUID()
    val received = mutableListOf<Pair<String, String>>()
    /**
     * When false, endpoints read back null, so the device never answers a write.
     */
    var answers = true
    /**
     * Each connection adds one GATT to the shadow, so this is the newest connection.
     */
    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()

    init {
        shadowOf(device).setName(deviceName)
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        endpoints.forEach { service.addCharacteristic(Endpoint(it)) }
        // When the module connects, the service becomes discoverable. The connection is reported
        // through the main looper, so the module sees it only once the looper runs.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(address) }
        }
    }

    fun scanResult(withService: Boolean = true): ScanResult {
        val record = ByteArrayOutputStream()
        recordName?.toByteArray()?.let {
            // Each advertising structure starts with a length that counts its type byte plus its
            // data: the 15-byte "LANTANO-kitchen" gives 16.
            record.write(it.size + 1)
            record.write(0x09)
            record.write(it)
        }
        if (withService) {
            record.write(17)
            record.write(0x07)
            // The least significant half goes first and each half is little-endian, so the 16
            // bytes are the UUID's bytes reversed. The 17 above is these 16 bytes plus the type
            // byte.
            record.write(
                ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(serviceUuid.leastSignificantBits).putLong(serviceUuid.mostSignificantBits).array(),
            )
        }
        return ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0)
    }

    private inner class Endpoint(private val name: String) : BluetoothGattCharacteristic(
        UUID.randomUUID(),
        PROPERTY_READ or PROPERTY_WRITE,
        PERMISSION_READ or PERMISSION_WRITE,
    ) {
        init {
            // ESPDevice learns each endpoint's name by reading this descriptor after service
            // discovery.
            val description = BluetoothGattDescriptor(ESPDevice.USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ)
            description.value = name.toByteArray()
            addDescriptor(description)
        }

        override fun setValue(value: ByteArray?): Boolean {
            received += name to String(value ?: ByteArray(0))
            return super.setValue(value)
        }

        override fun getValue(): ByteArray? = if (answers) super.getValue() else null
    }
}

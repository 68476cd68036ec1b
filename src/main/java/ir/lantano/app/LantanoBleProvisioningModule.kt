/*
 * Bridges React Native to the Espressif BLE provisioning library: scan collects advertising
 * devices, and provision connects to one chosen by id, sends a JSON link payload to a custom
 * endpoint, then sends Wi-Fi credentials once the device answers. Shared state (candidates,
 * pending promises, device, payload) is read and written only inside runOnMain, so JS calls and
 * library callbacks run one at a time on the main looper. Provisioning starts when EventBus
 * delivers the connected event to sendHandoff. Every provisioning outcome goes through
 * finishProvisioningSuccess or finishProvisioningError, which call cleanup.
 */
package ir.lantano.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.listeners.BleScanListener
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.ResponseListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.nio.charset.StandardCharsets

@ReactModule(name = LantanoBleProvisioningModule.NAME)
class LantanoBleProvisioningModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = NAME

    /**
     * Pairs a scanned device with its first advertised service UUID, which connectBLEDevice needs
     * later, and the name returned to JS.
     */
    private data class Candidate(
        val device: BluetoothDevice,
        val serviceUuid: String,
        val name: String,
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by Bluetooth address, which is the id given to JS and passed back to provision; a
     * device seen twice keeps its first position but takes its latest record.
     */
    private val candidates = linkedMapOf<String, Candidate>()

    private var manager: ESPProvisionManager? = null
    private var device: ESPDevice? = null
    private var scanPromise: Promise? = null
    private var provisioningPromise: Promise? = null
    /**
     * UTF-8 JSON bytes built in provision and cleared in cleanup.
     */
    private var handoff: ByteArray? = null
    private var wifiSsid = ""
    private var wifiPassword = ""
    /**
     * Decides which error code a disconnect reports: one before the handoff was sent, or one after
     * it.
     */
    private var handoffStarted = false

    /**
     * Runs inline when already on the main looper, otherwise posts, so state changes never
     * interleave across threads.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    /**
     * Fails fast off the main looper, then creates the manager singleton once and caches it.
     */
    private fun getManager(): ESPProvisionManager {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "ESPProvisionManager must be initialized on the main looper."
        }
        return manager ?: ESPProvisionManager.getInstance(reactContext).also { manager = it }
    }

    @ReactMethod
    fun scan(prefix: String, promise: Promise) = runOnMain {
        // A new scan is refused while a scan or provisioning run is pending; only the new promise
        // is rejected, so the pending one stays intact.
        if (scanPromise != null || provisioningPromise != null) {
            promise.reject("BLE_BUSY", "Bluetooth provisioning is already active.")
            return@runOnMain
        }

        // Clearing here means ids from an older scan can no longer be passed to provision.
        candidates.clear()
        scanPromise = promise

        try {
            getManager().searchBleEspDevices(
                prefix,
                object : BleScanListener {
                    override fun scanStartFailed() {
                        runOnMain {
                            finishScanError("BLE_SCAN_FAILED", "Bluetooth scan could not start.")
                        }
                    }

                    override fun onPeripheralFound(
                        btDevice: BluetoothDevice?,
                        result: ScanResult?,
                    ) {
                        runOnMain {
                            // Results lacking a scan record, a device or any advertised service
                            // UUID are dropped, since connecting needs the UUID.
                            val scanRecord = result?.scanRecord ?: return@runOnMain
                            btDevice ?: return@runOnMain
                            val uuid = scanRecord.serviceUuids?.firstOrNull()?.toString()
                                ?: return@runOnMain
                            // Falls back from the advertised name to the system name, then to the
                            // address, so name is never null.
                            val name = scanRecord.deviceName
                                ?: btDevice.name
                                ?: btDevice.address
                            candidates[btDevice.address] = Candidate(
                                device = btDevice,
                                serviceUuid = uuid,
                                name = name,
                            )
                        }
                    }

                    override fun scanCompleted() {
                        runOnMain {
                            // Resolves with {id, name} entries in first-seen order, or an empty
                            // array when nothing matched.
                            val result = Arguments.createArray()
                            candidates.forEach { (id, candidate) ->
                                result.pushMap(
                                    Arguments.createMap().apply {
                                        putString("id", id)
                                        putString("name", candidate.name)
                                    },
                                )
                            }
                            // After cancel scanPromise is already null, so a late completion
                            // resolves nothing.
                            scanPromise?.resolve(result)
                            scanPromise = null
                        }
                    }

                    override fun onFailure(error: Exception) {
                        runOnMain {
                            finishScanError("BLE_SCAN_FAILED", error.message ?: "Bluetooth scan failed.")
                        }
                    }
                },
            )
        } catch (error: Exception) {
            // Covers synchronous throws, such as getManager's main-looper check.
            finishScanError("BLE_SCAN_FAILED", error.message ?: "Bluetooth scan failed.")
        }
    }

    @ReactMethod
    fun provision(
        deviceId: String,
        ssid: String,
        password: String,
        linkUrl: String,
        token: String,
        promise: Promise,
    ) = runOnMain {
        // Unlike scan, a pending scan does not block provisioning.
        if (provisioningPromise != null) {
            promise.reject("BLE_BUSY", "Bluetooth provisioning is already active.")
            return@runOnMain
        }

        // deviceId must be an address collected by the latest scan.
        val candidate = candidates[deviceId]
        if (candidate == null) {
            promise.reject("BLE_DEVICE_NOT_FOUND", "The selected Bluetooth device is no longer available.")
            return@runOnMain
        }

        provisioningPromise = promise
        wifiSsid = ssid
        wifiPassword = password
        handoffStarted = false
        // Holds a JSON object with keys link_url and token, sent by sendHandoff before any Wi-Fi
        // data.
        handoff = JSONObject()
            .put("link_url", linkUrl)
            .put("token", token)
            .toString()
            .toByteArray(StandardCharsets.UTF_8)

        try {
            // Registration happens before connecting so the connection event reaches
            // onDeviceConnection; cleanup unregisters.
            EventBus.getDefault().register(this)
            val espDevice = getManager().createESPDevice(
                ESPConstants.TransportType.TRANSPORT_BLE,
                ESPConstants.SecurityType.SECURITY_1,
            )
            espDevice.bluetoothDevice = candidate.device
            espDevice.primaryServiceUuid = candidate.serviceUuid
            // Security 1 session with an empty proof of possession.
            espDevice.proofOfPossession = ""
            espDevice.connectBLEDevice(candidate.device, candidate.serviceUuid)
            device = espDevice
        } catch (error: Exception) {
            // provisioningPromise is already set here, so this rejects the caller and cleanup
            // unregisters from EventBus.
            finishProvisioningError("BLE_CONNECT_FAILED", error.message ?: "Bluetooth connection failed.")
        }
    }

    @ReactMethod
    fun cancel(promise: Promise) = runOnMain {
        // Any pending scan is rejected, while a pending provisioning promise is resolved with null
        // rather than rejected; the cancel promise itself always resolves null, even when nothing
        // was active.
        finishScanError("BLE_CANCELLED", "Bluetooth provisioning was cancelled.")
        manager?.stopBleScan()
        finishProvisioningError("BLE_CANCELLED", "Bluetooth provisioning was cancelled.", resolveWithNull = true)
        promise.resolve(null)
    }

    /**
     * Subscribed in MAIN mode, so runOnMain normally runs the body inline.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceConnection(event: DeviceConnectionEvent) = runOnMain {
        when (event.eventType) {
            ESPConstants.EVENT_DEVICE_CONNECTED -> sendHandoff()
            ESPConstants.EVENT_DEVICE_CONNECTION_FAILED -> finishProvisioningError(
                "BLE_CONNECT_FAILED",
                "The Bluetooth device could not be connected.",
            )
            // Ignored when no provisioning is pending, for example after an earlier error or
            // success has already settled the promise.
            ESPConstants.EVENT_DEVICE_DISCONNECTED -> {
                if (provisioningPromise != null) {
                    // Once the handoff was sent the device may have acted on it, so a separate
                    // code lets JS treat the result as uncertain.
                    if (handoffStarted) {
                        finishProvisioningError(
                            "HANDOFF_RESPONSE_LOST",
                            "The device accepted the handoff but Bluetooth disconnected before confirmation.",
                        )
                    } else {
                        finishProvisioningError(
                            "BLE_DISCONNECTED",
                            "The device disconnected during Bluetooth provisioning.",
                        )
                    }
                }
            }
        }
    }

    // Sends the link payload first; Wi-Fi credentials follow only once the device has answered.
    private fun sendHandoff() {
        // Without a device from provision there is nothing to send to, so the run ends as a
        // connection failure.
        val currentDevice = device ?: run {
            finishProvisioningError("BLE_CONNECT_FAILED", "Bluetooth device is unavailable.")
            return
        }
        handoffStarted = true
        currentDevice.sendDataToCustomEndPoint(
            "lantano-handoff",
            handoff ?: ByteArray(0),
            object : ResponseListener {
                // Credentials go out only after the handoff endpoint replies; the reply bytes are
                // ignored.
                override fun onSuccess(returnData: ByteArray?) {
                    runOnMain {
                        try {
                            currentDevice.provision(
                                wifiSsid,
                                wifiPassword,
                                object : ProvisionListener {
                                    override fun createSessionFailed(error: Exception) {
                                        runOnMain { fail(error) }
                                    }

                                    // Intermediate progress steps settle nothing; only success or
                                    // a failure callback ends the promise.
                                    override fun wifiConfigSent() = Unit

                                    override fun wifiConfigFailed(error: Exception) {
                                        runOnMain { fail(error) }
                                    }

                                    override fun wifiConfigApplied() = Unit

                                    override fun wifiConfigApplyFailed(error: Exception) {
                                        runOnMain { fail(error) }
                                    }

                                    override fun provisioningFailedFromDevice(
                                        reason: ESPConstants.ProvisionFailureReason,
                                    ) {
                                        // The failure reason's enum name becomes the rejection
                                        // message.
                                        runOnMain { fail(Exception(reason.name)) }
                                    }

                                    override fun deviceProvisioningSuccess() {
                                        runOnMain { finishProvisioningSuccess() }
                                    }

                                    override fun onProvisioningFailed(error: Exception) {
                                        runOnMain { fail(error) }
                                    }
                                },
                            )
                        } catch (error: Exception) {
                            fail(error)
                        }
                    }
                }

                // Reported as a lost response rather than a plain failure, because the request may
                // already have reached the device.
                override fun onFailure(error: Exception) {
                    runOnMain {
                        finishProvisioningError(
                            "HANDOFF_RESPONSE_LOST",
                            "The device may have accepted the handoff but Bluetooth lost the response.",
                        )
                    }
                }
            },
        )
    }

    /**
     * Every failure from the Wi-Fi stage rejects with the same code, with the exception message as
     * text.
     */
    private fun fail(error: Exception) {
        finishProvisioningError("BLE_PROVISIONING_FAILED", error.message ?: "Bluetooth provisioning failed.")
    }

    private fun finishScanError(code: String, message: String) {
        scanPromise?.reject(code, message)
        scanPromise = null
    }

    private fun finishProvisioningSuccess() {
        // Returns when the promise was already settled, so callbacks that arrive after cancel or
        // an error do nothing; the promise is captured before cleanup nulls it.
        val promise = provisioningPromise ?: return
        cleanup()
        promise.resolve(Arguments.createMap().apply { putString("status", "accepted") })
    }

    private fun finishProvisioningError(
        code: String,
        message: String,
        resolveWithNull: Boolean = false,
    ) {
        // Same guard as for success; resolveWithNull is used only by cancel.
        val promise = provisioningPromise ?: return
        cleanup()
        if (resolveWithNull) {
            promise.resolve(null)
        } else {
            promise.reject(code, message)
        }
    }

    /**
     * Unregistering before disconnecting keeps the disconnect below from posting an event to this
     * module; runCatching tolerates not being registered and a failing disconnect.
     */
    private fun cleanup() {
        manager?.stopBleScan()
        runCatching { EventBus.getDefault().unregister(this) }
        val currentDevice = device
        device = null
        provisioningPromise = null
        handoff = null
        handoffStarted = false
        runCatching { currentDevice?.disconnectDevice() }
    }

    companion object {
        const val NAME = "LantanoBleProvisioning"
    }
}

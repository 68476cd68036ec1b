/*
 * Robolectric tests of the module's scan, provision and cancel calls against FakeDevice peers.
 * They check what each Promise settles with and what the device received. JUnit makes a new
 * instance for each test, so each test gets a fresh module and kitchen. Provisioning first needs
 * the device found by a finished scan, which scanned supplies. Calling provision only starts the
 * work, and idle delivers the posted GATT callbacks that carry it through.
 */
package ir.lantano.app

import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LantanoBleProvisioningModuleTest {
    private val module = newModule()
    private val kitchen = FakeDevice("AA:BB:CC:00:00:01", "LANTANO-kitchen")

    @Test
    fun packageGivesTheModuleByName() {
        val reactPackage = LantanoBleProvisioningPackage()
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        assertTrue(reactPackage.getModule(LantanoBleProvisioningModule.NAME, context) is LantanoBleProvisioningModule)
        assertNull(reactPackage.getModule("Other", context))
        val info = reactPackage.getReactModuleInfoProvider().getReactModuleInfos()[LantanoBleProvisioningModule.NAME]
        assertEquals(LantanoBleProvisioningModule::class.java.name, info?.className)
    }

    @Test
    fun scanListsEachDeviceWithAServiceOnceInOrderFound() {
        val hall = FakeDevice("AA:BB:CC:00:00:02", null, deviceName = "LANTANO-hall")
        val nameless = FakeDevice("AA:BB:CC:00:00:03", null)
        val attic = FakeDevice("AA:BB:CC:00:00:04", "LANTANO-attic")
        val scan = Outcome()
        module.scan("", scan.promise)
        // Kitchen is seen twice but listed once. Hall's record has no name, so its device name is
        // used. Attic lacks the service and is dropped, and nameless falls back to its address.
        advertise(kitchen.scanResult(), hall.scanResult(), attic.scanResult(withService = false), nameless.scanResult(), kitchen.scanResult())
        // The scan settles only when its period ends.
        assertFalse(scan.settled)
        idle()
        val expected = JavaOnlyArray.of(
            JavaOnlyMap.of("id", "AA:BB:CC:00:00:01", "name", "LANTANO-kitchen"),
            JavaOnlyMap.of("id", "AA:BB:CC:00:00:02", "name", "LANTANO-hall"),
            JavaOnlyMap.of("id", "AA:BB:CC:00:00:03", "name", "AA:BB:CC:00:00:03"),
        )
        assertEquals(expected, scan.value)
    }

    @Test
    fun provisionHandsOffTheLinkThenTheWifiAndResolvesAccepted() {
        scanned(kitchen)
        val outcome = provision()
        idle()
        assertEquals(JavaOnlyMap.of("status", "accepted"), outcome.value)
        // The handoff endpoint is written before the Wi-Fi config, and the GATT is closed once
        // provisioning ends.
        assertEquals(listOf("lantano-handoff", "prov-config"), kitchen.received.map { it.first })
        val handoff = JSONObject(kitchen.received[0].second)
        assertEquals("https://lantano.ir/link/1", handoff.getString("link_url"))
        assertEquals("tok-1", handoff.getString("token"))
        assertTrue(kitchen.received[1].second.contains("home-wifi") && kitchen.received[1].second.contains("secret"))
        assertTrue(shadowOf(kitchen.gatt).isClosed)
    }

    @Test
    fun cancelRejectsTheScanResolvesTheProvisioningWithNullAndResolves() {
        val scan = Outcome()
        module.scan("", scan.promise)
        advertise(kitchen.scanResult())
        val provisioning = provision()
        val cancel = Outcome()
        module.cancel(cancel.promise)
        assertEquals("BLE_CANCELLED", scan.code)
        // Cancel runs before the looper has delivered the connection, so the later idle shows that
        // nothing reached the device.
        assertTrue(provisioning.settled && provisioning.code == null && provisioning.value == null)
        assertTrue(cancel.settled && cancel.code == null)
        idle()
        assertTrue(kitchen.received.isEmpty())
    }

    @Test
    fun aSecondJobOrAnUnknownDeviceIsRejected() {
        module.scan("", Outcome().promise)
        assertEquals("BLE_BUSY", Outcome().also { module.scan("", it.promise) }.code)
        advertise(kitchen.scanResult())
        idle()
        assertEquals("BLE_DEVICE_NOT_FOUND", provision("AA:BB:CC:00:00:09").code)
        provision()
        // While a provisioning is pending, both a second provisioning and a scan are refused.
        assertEquals("BLE_BUSY", provision().code)
        assertEquals("BLE_BUSY", Outcome().also { module.scan("", it.promise) }.code)
        module.cancel(Outcome().promise)
    }

    @Test
    fun aFailedOrDroppedLinkRejectsTheProvisioning() {
        scanned(kitchen)
        // A nonzero status makes ESPDevice report a failed connection, while status 0 with a
        // disconnect reports a dropped link. Each rejection frees the module for the next
        // provisioning in this test.
        assertEquals("BLE_CONNECT_FAILED", provisionWhile { linkChange(133, BluetoothProfile.STATE_DISCONNECTED) }.code)
        assertEquals("BLE_DISCONNECTED", provisionWhile { linkChange(0, BluetoothProfile.STATE_DISCONNECTED) }.code)
        kitchen.answers = false
        // With answers off, the handoff write gets no reply, so the promise waits until the link
        // drops and the Wi-Fi config is never sent.
        val unanswered = provisionWhile {}
        assertFalse(unanswered.settled)
        linkChange(0, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals("HANDOFF_RESPONSE_LOST", unanswered.code)
        assertTrue(kitchen.received.none { it.first == "prov-config" })
    }

    @Test
    fun aFailedHandoffOrWifiConfigRejectsTheProvisioning() {
        scanned(kitchen)
        val refused = provisionWhile {
            // A refused write makes ESPDevice report no answer, which the module rejects as a lost
            // handoff response.
            shadowOf(kitchen.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED)
        }
        assertEquals("HANDOFF_RESPONSE_LOST", refused.code)
        // The handoff succeeds here, then the Wi-Fi config fails because the device has no
        // prov-config endpoint.
        val noWifiEndpoint = FakeDevice("AA:BB:CC:00:00:02", "LANTANO-hall", endpoints = listOf("lantano-handoff"))
        scanned(noWifiEndpoint)
        assertEquals("BLE_PROVISIONING_FAILED", provisionWhile(noWifiEndpoint.device.address) {}.code)
        assertEquals(listOf("lantano-handoff"), noWifiEndpoint.received.map { it.first })
    }

    private fun scanned(device: FakeDevice) {
        module.scan("", Outcome().promise)
        advertise(device.scanResult())
        // Runs the scan to its end, so the module knows the device and is free for the next job.
        idle()
    }

    private fun provision(id: String = kitchen.device.address) = Outcome().also {
        module.provision(id, "home-wifi", "secret", "https://lantano.ir/link/1", "tok-1", it.promise)
    }

    /** Provisions, lets the device act once the module has connected, then runs the main looper. */
    private fun provisionWhile(id: String = kitchen.device.address, act: () -> Unit) = provision(id).also {
        // act runs after provision has opened the GATT but before the connection that FakeDevice
        // posts to the main looper is delivered.
        act()
        idle()
    }

    /**
     * Delivers the change straight to the kitchen GATT's callback, without waiting for the looper.
     */
    private fun linkChange(status: Int, state: Int) = shadowOf(kitchen.device).simulateGattConnectionChange(status, state)
}

/*
 * Runs the module once from start to end and prints each result instead of asserting. It prints
 * the module info, a prefixed scan, a provisioning of kitchen with what the device received, a
 * provisioning of an address no scan found, and a scan cancelled straight away.
 */
package ir.lantano.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plays React Native's part: runs scan, provision and cancel on three devices. */
@RunWith(RobolectricTestRunner::class)
class ProvisioningExample {
    @Test
    fun run() {
        val infos = LantanoBleProvisioningPackage().getReactModuleInfoProvider().getReactModuleInfos()
        infos.forEach { (name, info) -> println("module info: $name -> ${info.className}") }
        val module = newModule()

        val kitchen = FakeDevice("AA:BB:CC:00:00:01", "LANTANO-kitchen")
        val hall = FakeDevice("AA:BB:CC:00:00:02", "LANTANO-hall")
        val speaker = FakeDevice("AA:BB:CC:00:00:03", "speaker")
        val scan = Outcome()
        module.scan("LANTANO", scan.promise)
        // Names are matched by prefix, so speaker is not listed.
        advertise(kitchen.scanResult(), hall.scanResult(), speaker.scanResult())
        idle()
        println("scan(\"LANTANO\") $scan")

        val provision = Outcome()
        module.provision(kitchen.device.address, "home-wifi", "secret-pass", "https://lantano.ir/link/42", "tok-42", provision.promise)
        idle()
        println("provision(kitchen) $provision")
        kitchen.received.forEach { (endpoint, text) -> println("device received on $endpoint: $text") }

        val unknown = Outcome()
        module.provision("00:00:00:00:00:00", "home-wifi", "secret-pass", "https://lantano.ir/link/42", "tok-42", unknown.promise)
        // Printed without idle, because an unknown address is rejected at once.
        println("provision(00:00:00:00:00:00) $unknown")

        val secondScan = Outcome()
        val cancel = Outcome()
        module.scan("LANTANO", secondScan.promise)
        module.cancel(cancel.promise)
        println("second scan $secondScan")
        println("cancel $cancel")
    }
}

// Stand-in for Espressif's BLE provisioning library, which no registry here serves: the constants the module uses.
package com.espressif.provisioning

object ESPConstants {
    const val EVENT_DEVICE_CONNECTED = 1
    const val EVENT_DEVICE_DISCONNECTED = 2
    const val EVENT_DEVICE_CONNECTION_FAILED = 3

    enum class TransportType { TRANSPORT_BLE }

    enum class SecurityType { SECURITY_1 }

    // This stand-in's devices report no failure reason of their own.
    enum class ProvisionFailureReason
}

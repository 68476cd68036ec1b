// Stand-in for Espressif's BLE provisioning library: the connection event that ESPDevice posts on EventBus.
package com.espressif.provisioning

class DeviceConnectionEvent(val eventType: Int)

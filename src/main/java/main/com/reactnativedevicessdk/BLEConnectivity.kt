package main.com.reactnativedevicessdk

/**
 * Connection and pairing states reported for a BLE device.
 */
enum class BLEConnectivity(val state: String) {
    /**
     * Each state string equals its constant name, so renaming a constant leaves the string
     * unchanged.
     */
    connecting("connecting"),
    connected("connected"),
    disconnecting("disconnecting"),
    disconnected("disconnected"),
    pairing("pairing"),
    paired("paired"),
    unpaired("unpaired"),
    failedPairing("failedPairing"),
    pairingBroken("pairingBroken"),
    pairingTimeout("pairingTimeout")
}

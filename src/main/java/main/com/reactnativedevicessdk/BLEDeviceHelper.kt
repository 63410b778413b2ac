/*
 * Turns a device id into a serial number and maps SDK device info to a BLEDeviceType. Ids shorter
 * than 12 characters give null.
 */
package main.com.reactnativedevicessdk

import com.calrovia.plugin.ble.LSBluetoothManager
import com.calrovia.plugin.ble.data.LSDeviceInfo

/**
 * Device helper for common operation
 */
object BLEDeviceHelper {
    private const val MIN_NUM_OF_DIGIT_SUPPORTED = 12

    fun toDeviceSN(deviceId: String, deviceType: BLEDeviceType, length: Int): String? {
        if (deviceId.length < MIN_NUM_OF_DIGIT_SUPPORTED) return null

        // Pedometer ids are split after six hex digits and each half is printed in decimal. For
        // example, "00000A00000B" with length 12 gives "000010000011". Any other length pads each
        // half to eight digits. A non-hex character makes toLong throw NumberFormatException.
        return if (deviceType == BLEDeviceType.pedometer) {
            val prefixSN = deviceId.substring(0, 6)
            val suffixSN = deviceId.substring(6, deviceId.length)
            val prefixDecimal = prefixSN.toLong(16)
            val suffixDecimal = suffixSN.toLong(16)

            if (length == 12) {
                String.format("%06d%06d", prefixDecimal, suffixDecimal)
            } else {
                String.format("%08d%08d", prefixDecimal, suffixDecimal)
            }
        } else {
            LSBluetoothManager.getInstance().toDeviceSN(deviceId)
        }
    }

    fun getBLEDeviceType(device: LSDeviceInfo?): BLEDeviceType {
        // The reported type may match either the name or the code. A null device matches nothing
        // and so gives unknown.
        for (deviceType in BLEDeviceType.values()) {
            if (deviceType.value == device?.deviceType || deviceType.tag == device?.deviceType) {
                return deviceType
            }
        }
        return BLEDeviceType.unknown
    }

    fun macToBroadcastId(mac: String): String {
        return mac.replace(":", "")
    }
}

package main.com.reactnativedevicessdk

import com.calrovia.plugin.ble.data.LSDeviceType
import com.calrovia.plugin.ble.data.LSProtocolType

/**
 * Module Supporting devices BLE.
 *
 * @param value device type name as reported by the BLE SDK.
 * @param tag device type code, also matched against the reported device type.
 */
enum class BLEDeviceType(val value: String, val tag: String) {
    /**
     * getBLEDeviceType matches both value and tag, so each must stay distinct across all
     * constants.
     */
    pedometer("ActivityTracker", "04"),
    bloodPressure("BloodPressureMeter", "08"),
    unknown("Unknown", "00");

    companion object {
        /**
         * Keys are the constant names, not value or tag; any other string maps to Unknown.
         */
        fun getLSDeviceType(value: String): LSDeviceType {
            return when (value) {
                "bloodPressure" -> LSDeviceType.BloodPressureMeter
                "unknown" -> LSDeviceType.Unknown
                "pedometer" -> LSDeviceType.ActivityTracker

                else -> {
                    LSDeviceType.Unknown
                }
            }
        }

        /**
         * Pedometers use A5 and blood pressure meters use Standard; unrecognised names give
         * Unknown.
         */
        fun getLSProtocolType(value: String): LSProtocolType {
            return when (value) {
                "bloodPressure" -> LSProtocolType.Standard
                "unknown" -> LSProtocolType.Unknown
                "pedometer" -> LSProtocolType.A5

                else -> {
                    LSProtocolType.Unknown
                }
            }
        }
    }
}

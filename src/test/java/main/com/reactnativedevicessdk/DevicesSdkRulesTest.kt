/*
 * Checks the conversion rules of BLEDeviceHelper and BLEDeviceType between SDK device records and
 * the names JS uses; no device or context is involved.
 */
package main.com.reactnativedevicessdk

import com.calrovia.plugin.ble.data.LSDeviceInfo
import com.calrovia.plugin.ble.data.LSDeviceType
import com.calrovia.plugin.ble.data.LSProtocolType
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that turn SDK device records into what JS sees, and back. */
class DevicesSdkRulesTest {
    /**
     * A 12-character ID splits into the hex halves 00000A and 00000B, printed as 10 and 11, each
     * padded to half the length: 000010000011. With length 16 the result is 0000001000000011, and
     * an 11-character ID gives null.
     */
    @Test fun pedometerSerialNumbersPrintBothHexHalvesInDecimal() {
        assertEquals(null, BLEDeviceHelper.toDeviceSN("00000A0000B", BLEDeviceType.pedometer, 12))
        assertEquals("000010000011", BLEDeviceHelper.toDeviceSN("00000A00000B", BLEDeviceType.pedometer, 12))
        assertEquals("0000001000000011", BLEDeviceHelper.toDeviceSN("00000A00000B", BLEDeviceType.pedometer, 16))
    }

    @Test fun deviceTypeMatchesTheSdkNameOrTheTypeCode() {
        fun type(t: String?) = BLEDeviceHelper.getBLEDeviceType(LSDeviceInfo().apply { deviceType = t })
        assertEquals(listOf(BLEDeviceType.pedometer, BLEDeviceType.bloodPressure, BLEDeviceType.bloodPressure, BLEDeviceType.unknown),
            listOf(type("04"), type("BloodPressureMeter"), type("08"), type("pedometer")))
        assertEquals(BLEDeviceType.unknown, BLEDeviceHelper.getBLEDeviceType(null))
    }

    /**
     * JS names map one way only: pedometer to ActivityTracker over A5, bloodPressure to
     * BloodPressureMeter over Standard, and an SDK name to Unknown.
     */
    @Test fun jsTypeNamesMapToSdkTypeAndProtocol() {
        val names = listOf("pedometer", "bloodPressure", "ActivityTracker")
        assertEquals(listOf(LSDeviceType.ActivityTracker, LSDeviceType.BloodPressureMeter, LSDeviceType.Unknown),
            names.map(BLEDeviceType.Companion::getLSDeviceType))
        assertEquals(listOf(LSProtocolType.A5, LSProtocolType.Standard, LSProtocolType.Unknown), names.map(BLEDeviceType.Companion::getLSProtocolType))
    }
}

/*
 * Each bridge method is a one-line call into a proxy built once from this module's React context,
 * so every call on this module goes to that same proxy. Device maps pass through toDeviceInfo
 * first. pair and unpair forward null when JS sends no map, while connect always converts its map.
 * Promises are handed to the proxy as received.
 */
package main.com.reactnativedevicessdk

import com.calrovia.plugin.ble.data.LSDeviceInfo
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * The module React Native calls: each method goes to one ProxyEventManager. Devices come from JS
 * as maps with the keys of the SearchResults event.
 */
class DevicesSdkModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val proxy = ProxyEventManager(reactContext)

    /**
     * The name JS uses to find this module among NativeModules.
     */
    override fun getName() = "DevicesSdk"

    @ReactMethod
    fun isBluetoothOn(promise: Promise) = proxy.isBluetoothOn(promise)

    /**
     * Returns its result to JS at once, on the calling JS thread, with no promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isConnected() = proxy.isConnected()

    @ReactMethod
    fun startScan() = proxy.startScan()

    @ReactMethod
    fun pair(device: ReadableMap?, promise: Promise) = proxy.pair(device?.let(::toDeviceInfo), promise)

    @ReactMethod
    fun unpair(device: ReadableMap?, promise: Promise) = proxy.unpair(device?.let(::toDeviceInfo), promise)

    @ReactMethod
    fun connect(device: ReadableMap, promise: Promise) = proxy.connect(toDeviceInfo(device), promise)

    @ReactMethod
    fun startOTAUpdate(fileUrl: String) = proxy.startOTAUpdate(fileUrl)

    @ReactMethod
    fun cancelOTAUpdate(fileUrl: String) = proxy.cancelOTAUpdate(fileUrl)

    @ReactMethod
    fun getBatteryInfo(promise: Promise) = proxy.getBatteryInfo(promise)

    @ReactMethod
    fun getFirmwareInfo(promise: Promise) = proxy.getFirmwareInfo(promise)

    @ReactMethod
    fun changeDeviceName(name: String, promise: Promise) = proxy.changeDeviceName(name, promise)

    /** deviceType is the BLEDeviceType name, e.g. "pedometer"; the protocol follows from it. */
    private fun toDeviceInfo(map: ReadableMap): LSDeviceInfo {
        // Checks hasKey first, so a key the map lacks reads as null and the matching field stays
        // null.
        fun get(key: String) = if (map.hasKey(key)) map.getString(key) else null
        // A map with no deviceType falls back to the unknown type's name, so both lookups below
        // always receive a name.
        val type = get("deviceType") ?: BLEDeviceType.unknown.name
        return LSDeviceInfo().apply {
            deviceName = get("deviceName")
            macAddress = get("macAddress")
            deviceId = get("deviceId")
            broadcastID = get("broadcastId")
            deviceType = BLEDeviceType.getLSDeviceType(type).name
            protocolType = BLEDeviceType.getLSProtocolType(type).toString()
        }
    }
}

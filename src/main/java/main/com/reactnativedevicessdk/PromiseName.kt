/*
 * Kinds of pending promise, each with a state word; pair, connect and unpair reuse the
 * BLEConnectivity words.
 */
package main.com.reactnativedevicessdk

enum class PromiseName(val state: String) {
    pair("paired"),
    connect("connected"),
    battery("battery"),
    firmware("firmware"),
    unpair("unpaired"),
    bluetoothStatus("bleStatus"),
    deviceName("deviceName")
}

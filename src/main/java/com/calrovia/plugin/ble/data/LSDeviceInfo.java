package com.calrovia.plugin.ble.data;

import com.calrovia.plugin.ble.data.tracker.ATBurnCodeData;
import com.calrovia.plugin.ble.data.tracker.ATWorkingMode;

/** A device as found by a scan or given by the app; the handlers fill in what they read from it. */
public class LSDeviceInfo {
    private String deviceName, macAddress, broadcastID, deviceId, deviceSn, protocolType, deviceType;
    private String modelNumber;
    private int battery;
    private ATBurnCodeData burnCodeData;
    private ATWorkingMode workingMode;

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

    /** The MAC without colons. */
    public String getBroadcastID() { return broadcastID; }
    public void setBroadcastID(String broadcastID) { this.broadcastID = broadcastID; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceSn() { return deviceSn; }
    public void setDeviceSn(String deviceSn) { this.deviceSn = deviceSn; }

    /** An LSProtocolType name. */
    public String getProtocolType() { return protocolType; }
    public void setProtocolType(String protocolType) { this.protocolType = protocolType; }

    /** An LSDeviceType name. */
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }

    /** Read from 0x2A24; selects the images of a firmware file. */
    public String getModelNumber() { return modelNumber; }
    public void setModelNumber(String modelNumber) { this.modelNumber = modelNumber; }
    public int getBattery() { return battery; }
    public void setBattery(int battery) { this.battery = battery; }

    /** Local burn code; when set, a synced A5 device gets the burn-code check instead of a sync. */
    public ATBurnCodeData getBurnCodeData() { return burnCodeData; }
    public void setBurnCodeData(ATBurnCodeData burnCodeData) { this.burnCodeData = burnCodeData; }

    /** The mode written to an A5 device after it connects; LSBluetoothManager sets it per connection. */
    public ATWorkingMode getWorkingMode() { return workingMode; }
    public void setWorkingMode(ATWorkingMode workingMode) { this.workingMode = workingMode; }
}

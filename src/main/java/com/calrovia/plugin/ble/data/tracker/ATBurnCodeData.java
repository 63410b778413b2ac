package com.calrovia.plugin.ble.data.tracker;

/** A device's identity ("burn code"): device id, manufacture data and device type, as hex strings. */
public class ATBurnCodeData extends ATDeviceData {
    public static final int TYPE = 0x62;
    private final String deviceId, manufactureData, deviceType;
    private int battery;
    private boolean state;

    public ATBurnCodeData(String deviceId, String manufactureData, String deviceType) {
        super(TYPE);
        this.deviceId = deviceId;
        this.manufactureData = manufactureData;
        this.deviceType = deviceType;
    }

    public String getDeviceId() { return deviceId; }
    public String getManufactureData() { return manufactureData; }
    public String getDeviceType() { return deviceType; }
    public int getBattery() { return battery; }
    public void setBattery(int battery) { this.battery = battery; }

    /** True once the device was found to hold this burn code. */
    public boolean isState() { return state; }
    public void setState(boolean state) { this.state = state; }

    @Override
    public String toString() {
        return "ATBurnCodeData{deviceId=" + deviceId + ", manufactureData=" + manufactureData
                + ", deviceType=" + deviceType + ", battery=" + battery + ", state=" + state + "}";
    }
}

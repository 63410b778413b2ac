package com.calrovia.plugin.ble.data.tracker;

/** Data decoded from a tracker; type is the first byte of its payload (see ATDataProfile). */
public abstract class ATDeviceData {
    private final int type;
    private String deviceMac, broadcastId;

    protected ATDeviceData(int type) { this.type = type; }
    public int getType() { return type; }
    public String getDeviceMac() { return deviceMac; }
    public String getBroadcastId() { return broadcastId; }

    void setDeviceMac(String mac) {
        deviceMac = mac;
        broadcastId = mac == null ? null : mac.replace(":", "");
    }
}

package com.calrovia.plugin.ble.data;

/** A pairing question and the app's answer: the device id String or an accept Boolean. */
public class LSDevicePairSetting {
    private final LSPairCommand pairCmd;
    private Object obj;

    public LSDevicePairSetting(LSPairCommand pairCmd) { this.pairCmd = pairCmd; }
    public LSPairCommand getPairCmd() { return pairCmd; }
    public Object getObj() { return obj; }
    public void setObj(Object obj) { this.obj = obj; }
}

package com.calrovia.plugin.ble.device.proto;

/** A queued step; compared by identity. */
public class DfuTask {
    private final DfuStep step;

    public DfuTask(DfuStep step) { this.step = step; }
    public DfuStep getStep() { return step; }
}

package com.calrovia.plugin.ble.link.gatt;

/** Outcome of a characteristic write and the command type it was queued with. */
public class GattOperationResult {
    private final boolean success;
    private final int commandType;

    public GattOperationResult(boolean success, int commandType) {
        this.success = success;
        this.commandType = commandType;
    }

    public boolean isSuccess() { return success; }
    public int getCommandType() { return commandType; }
}

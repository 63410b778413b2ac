package com.calrovia.plugin.ble.data;

/** A setting pushed to a connected tracker: an A5 command id and its payload (command id first). */
public abstract class LSDeviceSyncSetting {
    public abstract int getCmd();

    public abstract byte[] encodeCmdBytes();
}

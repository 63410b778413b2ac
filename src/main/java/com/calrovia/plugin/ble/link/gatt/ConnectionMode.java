package com.calrovia.plugin.ble.link.gatt;

/** Why a device is connected; only Sync connections reconnect after a lost link. */
public enum ConnectionMode {
    Pairing, Sync
}

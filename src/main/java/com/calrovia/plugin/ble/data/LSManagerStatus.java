package com.calrovia.plugin.ble.data;

/** What LSBluetoothManager is doing. */
public enum LSManagerStatus {
    Free, Scanning, Syncing, Pairing
}

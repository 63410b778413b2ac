package com.calrovia.plugin.ble.link.gatt;

/** Cancel: the app ended the link; ConnectionLost: the device or radio did. */
public enum DisconnectReason {
    Cancel, ConnectionLost
}

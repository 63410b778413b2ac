package com.calrovia.plugin.ble.link.gatt;

/** Kinds of queued GATT operations, named for the moment they finish. */
public enum CharacteristicAction {
    ReadDone, WriteDone, EnableDone, DisableDone
}

package com.calrovia.plugin.ble.data.tracker.file;

/** State of a file session (sent as the ordinal). */
public enum ATFileRespState {
    Syncing, Success, Timeout
}

package com.calrovia.plugin.ble.data.tracker.file;

/** How the app ends a file session (sent as the ordinal). */
public enum ATFileCmd {
    Received, AppCancel
}

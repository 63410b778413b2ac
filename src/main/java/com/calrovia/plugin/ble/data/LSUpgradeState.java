package com.calrovia.plugin.ble.data;

/** Firmware upgrade state; the setting listener receives getValue(). */
public enum LSUpgradeState {
    Upgrading(1), UpgradeSuccess(2), UpgradeFailure(3), VerifyFailure(4);

    private final int value;

    LSUpgradeState(int value) { this.value = value; }
    public int getValue() { return value; }

    /** Returns null for an unknown value. */
    public static LSUpgradeState getUpgradeState(int value) {
        for (LSUpgradeState s : values()) {
            if (s.value == value) { return s; }
        }
        return null;
    }
}

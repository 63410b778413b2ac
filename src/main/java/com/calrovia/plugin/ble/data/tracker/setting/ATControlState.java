package com.calrovia.plugin.ble.data.tracker.setting;

/** Device control commands; state is the byte sent with command 0x70. */
public enum ATControlState {
    Reset(0x01);

    private final int state;

    ATControlState(int state) { this.state = state; }
    public int getState() { return state; }
}

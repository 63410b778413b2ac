/*
 * Encodes a two-byte control command whose second byte is the state.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

/** Control command 0x70 with an ATControlState state byte. */
public class ATStatusControlSetting extends LSDeviceSyncSetting {
    private final int state;

    public ATStatusControlSetting(int state) { this.state = state; }

    @Override
    public int getCmd() { return 0x70; }

    @Override
    public byte[] encodeCmdBytes() {
        // Only the low 8 bits of state are sent; ATControlState.Reset gives 70 01.
        return new byte[]{0x70, (byte) state};
    }
}

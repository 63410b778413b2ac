/*
 * Encodes a rename as the command byte followed directly by the name's UTF-8 bytes, with no length
 * byte or terminator.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

import java.nio.charset.StandardCharsets;

/** Rename command 0x71 with the new name in UTF-8. */
public class ATMoodNameSetting extends LSDeviceSyncSetting {
    private final String name;

    public ATMoodNameSetting(String name) { this.name = name; }

    @Override
    public int getCmd() { return 0x71; }

    @Override
    public byte[] encodeCmdBytes() {
        // A null name throws here; "Mo" gives 71 4D 6F, and non-ASCII characters take several
        // bytes each.
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[n.length + 1];
        out[0] = 0x71;
        System.arraycopy(n, 0, out, 1, n.length);
        return out;
    }
}

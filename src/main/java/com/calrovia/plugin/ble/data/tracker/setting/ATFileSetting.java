package com.calrovia.plugin.ble.data.tracker.setting;

import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;

import java.io.File;

/** A firmware (.lsf) file to install; it goes over the DFU service, not as an A5 command. */
public class ATFileSetting extends LSDeviceSyncSetting {
    private File file;

    public File getFile() { return file; }
    public void setFile(File file) { this.file = file; }

    @Override
    public int getCmd() { return 0; }

    @Override
    public byte[] encodeCmdBytes() { return null; }
}

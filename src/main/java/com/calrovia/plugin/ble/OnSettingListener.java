package com.calrovia.plugin.ble;

/** Result of a pushed setting; a firmware upgrade reports progress and LSUpgradeState values instead. */
public abstract class OnSettingListener {
    public abstract void onFailure(int errorCode);

    public abstract void onSuccess(String mac);

    /** state is an LSUpgradeState value. */
    public void onStateChanged(String mac, int state, int errorCode) { }

    public void onProgressUpdate(String mac, int value) { }

    public void onDataUpdate(Object obj) { }
}

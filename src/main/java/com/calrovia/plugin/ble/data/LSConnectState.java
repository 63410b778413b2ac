package com.calrovia.plugin.ble.data;

/** Link state of a device as the listeners see it. */
public enum LSConnectState {
    Connecting(1), ConnectSuccess(2), ConnectFailure(3), Disconnect(4);

    private final int status;

    LSConnectState(int status) { this.status = status; }
    public int getStatus() { return status; }
}

package com.calrovia.plugin.ble.link.gatt;

/** Link state inside the SDK; same names and status codes as LSConnectState. */
public enum ConnectStateMapper {
    Connecting(1), ConnectSuccess(2), ConnectFailure(3), Disconnect(4);

    private final int status;

    ConnectStateMapper(int status) { this.status = status; }

    public static ConnectStateMapper fromStatus(int status) {
        for (ConnectStateMapper s : values()) {
            if (s.status == status) { return s; }
        }
        return Disconnect;
    }
}

package com.calrovia.plugin.ble.link.log;

/** One log record of a device. */
public class LogInfo {
    private final String mac, message;
    private final LogType type;
    private final Object extra;
    private final boolean printNow;

    public LogInfo(String mac, String message, LogType type, Object extra, boolean printNow) {
        this.mac = mac;
        this.message = message;
        this.type = type;
        this.extra = extra;
        this.printNow = printNow;
    }

    /** True: printed at once; false: kept in the link log until its next flush. */
    public boolean isPrintNow() { return printNow; }

    @Override
    public String toString() { return "[" + type + "] " + mac + ": " + message + (extra == null ? "" : " " + extra); }
}

package com.calrovia.plugin.ble.link.log;

import android.util.Log;

/** Log records of one device component, written to the link log. */
public abstract class BaseLogger {
    public void printLogMessage(LogInfo info) {
        if (info != null) { LinkLog.log(this, info.toString(), info.isPrintNow() ? Log.INFO : Log.DEBUG); }
    }

    public LogInfo getGeneralLogInfo(String mac, String message, LogType type, Object extra, boolean printNow) { return new LogInfo(mac, message, type, extra, printNow); }
}

package com.calrovia.plugin.ble.link.log;

/** Log categories. */
public enum LogType {
    Warning_Message, Data_Parse, Operating_Msg, Upgrade_Message, Program_Exception, File_Message
}

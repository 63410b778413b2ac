/*
 * Runs two seconds after a successful burn code write while waiting for disconnect, logging the
 * check and then cancelling the connection.
 */
package com.calrovia.plugin.ble.device.proto.filesync;

import com.calrovia.plugin.ble.link.log.LogType;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;

class BurnCodeCheckTask implements Runnable {
	final A5DeviceProtocol owner;
	BurnCodeCheckTask(A5DeviceProtocol protocol){
		owner = protocol;
	}
	@Override
	public void run() {
		  String msg = "start burn code checkin." ;
	      owner.printLogMessage(owner.getGeneralLogInfo(owner.mDeviceAddress, msg, LogType.Warning_Message, null, true));
		  owner.cancelDeviceConnected(DisconnectReason.Cancel);
	}
}

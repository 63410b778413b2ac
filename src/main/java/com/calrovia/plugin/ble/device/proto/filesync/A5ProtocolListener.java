/*
 * Receives decoded A5 packets for one A5DeviceProtocol and acts on them through that protocol's
 * package-level state. Login packets set the command version and can start the auth write when
 * notifications are already enabled. Data packets may carry the device's burn code, which is
 * stored before the message is passed to handleResponsePacket.
 */
package com.calrovia.plugin.ble.device.proto.filesync;

import com.calrovia.plugin.ble.data.tracker.ATBurnCodeData;
import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATLoginInfo;
import com.calrovia.plugin.ble.device.proto.DfuStep;
import com.calrovia.plugin.ble.device.proto.ProtocolDataListener;
import com.calrovia.plugin.ble.device.proto.ProtocolMessage;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5PayloadEncoder;
import com.calrovia.plugin.ble.link.log.LogType;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;

import java.nio.ByteBuffer;
import java.util.Collection;

class A5ProtocolListener extends ProtocolDataListener {
	final A5DeviceProtocol owner;
	
	A5ProtocolListener(A5DeviceProtocol protocol){
		owner = protocol;
	}
	@Override
	public void onLoginReceived(String mac, ProtocolMessage data) {
		// A null message has no id to answer under, so it is dropped.
		if (data == null) {
			return;
		}
		// A failed login is answered with result "00" under the same message id and sent as
		// command type 1, and the login state is left unchanged.
		if (!data.isSuccess()) {
			String msg = "#LoginException,expect=" + data.getExpected() + "; actual=" + data.getActual();
			owner.printLogMessage(owner.getGeneralLogInfo(mac, msg, LogType.Warning_Message,null, true));
            byte[] contentBytes = A5PayloadEncoder.encodeLoginResponse("00", owner.currentCmdVersion);
            String mid = data.getMessageId();
            final byte[] bleSettingBytes = owner.protoDecoder.encodePackage(mid, contentBytes, owner.currentCmdVersion);
            owner.sendPacket(bleSettingBytes, 0x01, null);
			return;
		}
		owner.loginPacket = data;
		// Later packets from sendCommand are encoded with this version.
		owner.currentCmdVersion = owner.loginPacket.getCmdVersion();
		owner.loginInfo = new ATLoginInfo(data.getPayload());
		// Login is the trigger for the auth step only while the workflow sits at
		// ENABLE_CHARACTERISTIC with notifications on. If the next step is not the auth write, the
		// connection is cancelled.
		if (owner.isSetNotifyDone && owner.currentWorkingflow == DfuStep.ENABLE_CHARACTERISTIC) {
		    owner.currentWorkingflow = owner.getNextWorkingflow();
		    if (owner.currentWorkingflow == DfuStep.WRITE_AUTH_RESPONSE) {
		        owner.handleWorkflowAction(owner.currentWorkingflow);
	        }else{
	            owner.cancelDeviceConnected(DisconnectReason.Cancel);
	        }
		} else {
			owner.handleResponsePacket(data);
		}
	}

    @Override
    public void onDataReceived(String mac, ProtocolMessage data) {
    	if (data == null) {
    		return;
    	}
        byte[] chunkBytes = null; 
        byte[] payload = data.getPayload();
        // the last 4 bytes of the payload are not part of the data
        if (payload != null && payload.length >= 4) {
            // A 10-byte payload yields 6 bytes for parsing, and exactly 4 bytes yields an empty
            // array.
            int totalLength = payload.length - 4;
            chunkBytes = new byte[totalLength];
            ByteBuffer.wrap(payload).get(chunkBytes, 0, totalLength);
            ATDeviceData atDeviceData = ATDataProfile.parseData(chunkBytes, mac);
            if (atDeviceData instanceof ATBurnCodeData) {
            	// Stored for the burn code comparison in handleResponsePacket.
            	owner.remoteBurnCodeData = (ATBurnCodeData)atDeviceData;
            	String msg = "#" + owner.remoteBurnCodeData.toString();
            	owner.printLogMessage(owner.getGeneralLogInfo(mac, msg , LogType.Warning_Message,null, true));
            }
        } else {
            String msg = "failed to parse data payload,length=" + (payload == null ? "null" : String.valueOf(payload.length));
            owner.printLogMessage(owner.getGeneralLogInfo(mac, msg , LogType.Warning_Message,null, true));
        }
		// Runs whether or not the payload could be parsed, so the response is handled by its
		// command id even for short payloads.
		owner.handleResponsePacket(data);
    }
    @Override
    public void onDataListReceived(String address, Collection<ProtocolMessage> dataMessages) {
    	
    }
}

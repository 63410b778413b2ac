/*
 * Drives one connection to a device that speaks the A5 protocol: on connect it resolves the
 * protocol from the advertised services and then runs a fixed workflow queue that reads device
 * information, enables notifications and writes the working-mode auth packet. Notifications from
 * the A5 service go into the decoder created in onConnected, which calls back through
 * A5ProtocolListener into handleResponsePacket. There the device's burn code is compared with the
 * local one. A match reports the data and disconnects, and a mismatch writes the local burn code
 * and schedules BurnCodeCheckTask. Each outgoing packet is queued on the A5 write characteristic,
 * and the GATT queue advances after each read or write.
 */
package com.calrovia.plugin.ble.device.proto.filesync;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.ATBurnCodeData;
import com.calrovia.plugin.ble.data.tracker.ATLoginInfo;
import com.calrovia.plugin.ble.data.tracker.setting.ATBurnCodeSetting;
import com.calrovia.plugin.ble.device.logic.push.PushMessage;
import com.calrovia.plugin.ble.device.proto.DfuStep;
import com.calrovia.plugin.ble.device.proto.DfuTask;
import com.calrovia.plugin.ble.device.proto.DfuUuids;
import com.calrovia.plugin.ble.device.proto.ProtocolDataListener;
import com.calrovia.plugin.ble.device.proto.ProtocolEncoder;
import com.calrovia.plugin.ble.device.proto.ProtocolHandler;
import com.calrovia.plugin.ble.device.proto.ProtocolMessage;
import com.calrovia.plugin.ble.device.proto.ProtocolTypeResolver;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5PayloadEncoder;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoDecoder;
import com.calrovia.plugin.ble.link.log.LogInfo;
import com.calrovia.plugin.ble.link.log.LogType;
import com.calrovia.plugin.ble.link.gatt.ConnectStateMapper;
import com.calrovia.plugin.ble.link.gatt.CharacteristicAction;
import com.calrovia.plugin.ble.link.gatt.ConnectionMode;
import com.calrovia.plugin.ble.link.gatt.DeviceConnection;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattInitParams;
import com.calrovia.plugin.ble.link.gatt.GattOperationResult;
import com.calrovia.plugin.ble.link.gatt.GattServiceInfo;
import com.calrovia.plugin.ble.link.gatt.GattTimeoutInfo;
import com.calrovia.plugin.ble.utils.BleDataUtils;
import com.calrovia.plugin.ble.utils.CharacteristicUtils;
import com.calrovia.plugin.ble.utils.DataParseUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class A5DeviceProtocol extends ProtocolHandler {
	
	/**
	 * Replaced in every onConnected, so decoder state never carries over between connections; it
	 * reports decoded packets to decodeListener.
	 */
	ProtocolEncoder protoDecoder;
	/**
	 * Login packet and parsed login info, set by A5ProtocolListener when a successful login
	 * arrives.
	 */
	ProtocolMessage loginPacket;
	ATLoginInfo loginInfo;
	/**
	 * Burn code reported by the device in a data packet; compared against mDeviceInfo's burn code
	 * when a 62 response is handled, and left null until such a packet is parsed.
	 */
	ATBurnCodeData remoteBurnCodeData;
	private ProtocolDataListener decodeListener = new A5ProtocolListener(this);
	/**
	 * One shared instance, so removeCallbacks in postCharacteristicWrite can cancel a pending
	 * check before posting a new one.
	 */
	private final Runnable burnCodeCheckTask = new BurnCodeCheckTask(this);
	public A5DeviceProtocol(String mac) {
		super(mac);
	}

	/**
	 * Steps run in this order: read device info, enable notifications, write the auth response,
	 * then wait for the device to drop the link; onConnected takes the first and the others are
	 * reached through getNextWorkingflow.
	 */
	private Queue<DfuTask> buildWorkflowQueue(){
		Queue<DfuTask> queue = new LinkedList<DfuTask>();
		DfuTask readDeviceInfo = new DfuTask(DfuStep.READ_DEVICE_INFO);
		DfuTask enableNotify = new DfuTask(DfuStep.ENABLE_CHARACTERISTIC);
		DfuTask authResponse = new DfuTask(DfuStep.WRITE_AUTH_RESPONSE);
		DfuTask waitForDisconnect = new DfuTask(DfuStep.WAITING_FOR_DISCONNECT);
		queue.add(readDeviceInfo);
		queue.add(enableNotify);
		queue.add(authResponse);
		queue.add(waitForDisconnect);
		return queue;
	}
	
	@Override
	protected void postGattOperationTimeout(CharacteristicAction action, GattTimeoutInfo timeoutObject) {
		
	}
	
	/**
	 * Only these four states are forwarded to the callback; any other state passed in is dropped
	 * silently.
	 */
	private void notifyConnectState(LSConnectState lsConnectState) {
		if (LSConnectState.ConnectSuccess == lsConnectState || LSConnectState.Disconnect == lsConnectState || LSConnectState.ConnectFailure == lsConnectState || LSConnectState.Connecting == lsConnectState) {
			callbackConnectState(ConnectStateMapper.fromStatus(lsConnectState.getStatus()));
		}
	}
	@Override
	public void onConnected(DeviceConnection connection, GattServiceInfo localGattServices, int errorCode) {
		super.onConnected(connection, localGattServices, errorCode);
		mDeviceInfo = connection.getDeviceInfo();
		notifyConnectState(LSConnectState.ConnectSuccess);
		// Reset per connection: the command version is learned again from the next login packet,
		// and the notify flag gates login handling in A5ProtocolListener.
		this.currentCmdVersion = null;
		this.isSetNotifyDone = false;
		this.protoDecoder = new A5ProtoDecoder(this.mDeviceAddress, this.decodeListener);
		LSProtocolType protocol = ProtocolTypeResolver.getInstance().getProtocolType(localGattServices.getServiceUuids());
		// With an unrecognised service set the connection is still reported as successful, but no
		// characteristics are queued and no workflow starts.
		if (protocol == LSProtocolType.Unknown) {
			String msg = "failed to parse protocol,undefined service = " + (localGattServices.getServiceUuids() == null ? "null" : localGattServices.getServiceUuids().toString());
			printLogMessage(getGeneralLogInfo(this.mDeviceAddress, msg, LogType.Warning_Message, null, true));
			callbackConnectState(ConnectStateMapper.ConnectSuccess);
			return;
		}
		Queue characteristics = CharacteristicUtils.buildCharacteristicQueue(localGattServices.getGattServices(), protocol);
		mDeviceGattService.setCharacteristics(characteristics);
		String msg = "protocol=" + protocol + "; characteristics{" + (CharacteristicUtils.formatCharacteristics(characteristics)) + "}";
		printLogMessage(getGeneralLogInfo(this.mDeviceAddress, msg, LogType.Data_Parse, null, true));
		mDeviceInfo.setProtocolType(protocol.toString());
		this.workflowQueue = this.buildWorkflowQueue();
		// The first queued task is READ_DEVICE_INFO, so the workflow starts by reading the
		// device-information characteristics.
		this.currentWorkflowTask = this.workflowQueue.remove();
		this.currentWorkingflow = this.currentWorkflowTask.getStep();
		this.handleWorkflowAction(this.currentWorkingflow);
		
	}
	@Override
	public void onCancel(int type) {
		super.onCancel(type);
	}
	@Override
	public void onDisconnect(DisconnectReason reason) {
		super.onDisconnect(reason);
	}
	/**
	 * Performs one workflow step; the step is completed by a later GATT callback, not by this
	 * method. A null or unhandled step is logged as a warning and nothing is sent.
	 */
	void handleWorkflowAction(DfuStep msgAction) {
		LogInfo logInfo;
		if (msgAction != null) {
			if (msgAction == DfuStep.READ_DEVICE_INFO) {
				List<String> deviceReads = new ArrayList<String>();
				deviceReads.add("2A23");
				deviceReads.add("2A27");
	            deviceReads.add("FCC8");
	            deviceReads.add("2A28");
				readCharacteristic(deviceReads);
				return;
			}
			if (msgAction == DfuStep.RESET_MTU) {
				// Nothing is done for this step except moving straight on to whatever step
				// follows.
				DfuStep action = getNextWorkingflow();
				this.handleWorkflowAction(action);
				return;
			}
			if (msgAction == DfuStep.DISABLE_CHARACTERISTIC) {
				List<String> types = new ArrayList<String>();
				types.add("A501");
				disableCharacteristic(types, mDeviceGattService.getCharacteristics());
				return;
			}
			if (msgAction == DfuStep.ENABLE_CHARACTERISTIC) {
	            List<String> types = new ArrayList<String>();
                types.add("A503");
                this.enableCharacteristic(types, mDeviceGattService.getCharacteristics());
				return;
			}
			if (msgAction == DfuStep.WRITE_AUTH_RESPONSE) {
				// The payload can be null when checkDeviceMode rejects the stored working mode. It
				// is packaged under message id 8001 and sent as command type 1, and its write
				// completion advances the workflow in postCharacteristicWrite.
				byte[] value = buildWorkingModePayload();
				final byte[] bleSettingBytes = protoDecoder.encodePackage("8001", value, "AA01");
				sendPacket(bleSettingBytes, 0x01, null);
				return;
			}
			String msg = "failed to handle msg action,undefined=" + msgAction;
			logInfo = getGeneralLogInfo(this.mDeviceAddress, msg, LogType.Warning_Message, null, true);
		} else {
			String msg = "failed to handle msg action,is null.";
			logInfo = getGeneralLogInfo(this.mDeviceAddress, msg, LogType.Warning_Message, null, true);
		}
		this.printLogMessage(logInfo);
	}

	@Override
	protected void postCharacteristicActionStateChange(CharacteristicAction action, UUID uuidService, UUID uuidCharacteristic) {
		DfuStep nextStep = null;
		// A read completion moves the workflow only during READ_DEVICE_INFO; otherwise it only
		// releases the GATT queue for the next pending operation.
		if (CharacteristicAction.ReadDone == action) {
			if (DfuStep.READ_DEVICE_INFO != this.currentWorkingflow) {
				this.handleNextBluetoothGattEvent();
				return;
			}
			nextStep = this.getNextWorkingflow();
		} else if( CharacteristicAction.DisableDone == action){
		    nextStep = this.getNextWorkingflow();
		}else if( CharacteristicAction.EnableDone == action){
		    // Recorded even when the step does not match, so a login that arrives later can still
		    // see that notifications are on.
		    isSetNotifyDone = true;
            if (currentWorkingflow != DfuStep.ENABLE_CHARACTERISTIC) {
                return;
            }
            this.currentWorkingflow = this.getNextWorkingflow();
		    // The auth write is started here only if it is the step that follows, and any other
		    // step is left to other callbacks. A login packet that arrives first takes the same
		    // path in A5ProtocolListener, so either event can start the auth write.
		    if(this.currentWorkingflow != DfuStep.WRITE_AUTH_RESPONSE){
		        return;
		    }
		    nextStep = this.currentWorkingflow;
		} else {
			return;
		}
		this.handleWorkflowAction(nextStep);
	}

	@Override
	protected void postMtuChanged(BluetoothGatt gatt, int nMtu, int status) {
	}

	@Override
	protected void postCharacteristicRead(UUID uuidService, UUID uuidCharacteristic, byte[] bytes) {
		// Device-information reads are parsed and the GATT queue is advanced. The System ID
		// characteristic also supplies both the device id and the serial number from the same
		// bytes.
		if (DfuUuids.DEVICEINFO_SERVICE_UUID.equals(uuidService)) {
			this.parseCharacteristicReadResults(uuidService, uuidCharacteristic, bytes);
			this.handleNextBluetoothGattEvent();
			if (DfuUuids.DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID.equals(uuidCharacteristic)) {
                mDeviceInfo.setDeviceId(BleDataUtils.toDeviceId(bytes));
                mDeviceInfo.setDeviceSn(DataParseUtils.toDeviceSn(bytes));
            }
		} else if (DfuUuids.CHARACTERISTIC_UUID_ANCS_TEXT_READ.equals(uuidCharacteristic)) {
			ATBatteryInfo info = new ATBatteryInfo(bytes);
			mDeviceInfo.setBattery(info.getBattery());
			this.handleNextBluetoothGattEvent();
		}
	}

	@Override
	protected void postCharacteristicWrite(UUID uuidService, UUID uuidCharacteristic, byte[] bytes, GattOperationResult operationError) {
		this.handleNextBluetoothGattEvent();
		// A completed auth write moves the workflow on to WAITING_FOR_DISCONNECT, where further
		// writes are watched for the burn code command.
		if (currentWorkingflow == DfuStep.WRITE_AUTH_RESPONSE) {
			this.currentWorkingflow = this.getNextWorkingflow();
		} else if (currentWorkingflow == DfuStep.WAITING_FOR_DISCONNECT) {
			// 98 (0x62) is the burn code command
			if (operationError != null && operationError.isSuccess() && operationError.getCommandType() == 98) {
				// Removing first means repeated successful burn code writes restart the two-second
				// timer rather than stacking several disconnects.
				this.mWorkerHandler.removeCallbacks(burnCodeCheckTask);
				this.mWorkerHandler.postDelayed(burnCodeCheckTask, 2000);
			}
		}
	}

	/**
	 * Handles a decoded message by command id. For 62, a device burn code that matches the local
	 * one reports success and disconnects. A mismatch writes the local device id and manufacture
	 * data back under the same message id. For 63 the message is acknowledged and the local burn
	 * code is reported.
	 */
	void handleResponsePacket(final ProtocolMessage  data) {
		if (data.getCommandId().equalsIgnoreCase("62")) {
			if (mDeviceInfo.getBurnCodeData() == null) {
			      String msg = "failed to write burn code info,undefined,mac=" + mDeviceAddress ;
			      printLogMessage(getGeneralLogInfo(this.mDeviceAddress, msg, LogType.Warning_Message, null, true));
			      return;
			}
			// Returns false when remoteBurnCodeData is still null, so a 62 that arrives before any
			// burn code packet leads to a rewrite.
			if (isBurnCodeMatch(remoteBurnCodeData)) {
				this.updateConnectionMode(ConnectionMode.Sync);
	            mDeviceInfo.getBurnCodeData().setBattery(remoteBurnCodeData.getBattery());
				mDeviceInfo.getBurnCodeData().setState(true);
				callbackDeviceData(mDeviceInfo.getBurnCodeData());
				// With the matched data reported, the connection is cancelled instead of waiting
				// for BurnCodeCheckTask.
				this.cancelDeviceConnected(DisconnectReason.Cancel);
			} else {
			    ATBurnCodeData local = mDeviceInfo.getBurnCodeData();
			    ATBurnCodeSetting setting = new ATBurnCodeSetting();
			    setting.setDeviceId(local.getDeviceId()); 
			    setting.setManufactureData(local.getManufactureData());
			    byte[] contentBytes = setting.encodeCmdBytes();
		        final byte[] bleSettingBytes = this.protoDecoder.encodePackage(data.getMessageId(), contentBytes, "AA01");
		        // The setting's command type is passed with the write; postCharacteristicWrite
		        // schedules the delayed disconnect only if that write reports command type 98.
		        this.sendPacket(bleSettingBytes, setting.getCmd(), null);
		        return;
			}
		} else if (data.getCommandId().equalsIgnoreCase("63")) {
			currentWorkingflow = this.getNextWorkingflow();
			// Acknowledges with "01" under the device's message id; the workflow is advanced
			// before the reply is queued.
			this.sendCommand(data.getMessageId(), data.getCommandId(), "01");
			this.updateConnectionMode(ConnectionMode.Sync);
			// Without local burn code data there is nothing to report, as in the 62 branch.
			if (mDeviceInfo.getBurnCodeData() == null) {
				return;
			}
			if(this.remoteBurnCodeData != null){
	            // The battery is copied only when the device has already sent its burn code;
	            // otherwise the local value is kept.
	            mDeviceInfo.getBurnCodeData().setBattery(remoteBurnCodeData.getBattery());
			}
			mDeviceInfo.getBurnCodeData().setState(true);
			callbackDeviceData(mDeviceInfo.getBurnCodeData());
		} 
	}
	/**
	 * The command id is hex, so "63" is sent as command type 99. The packet uses the command
	 * version taken from the login packet, which is null until a login has succeeded.
	 */
	private void sendCommand(final String mid, final String cmdId, final String version) {
		byte[] content = A5PayloadEncoder.encodeResponse(version,cmdId);
		byte[] bytes = protoDecoder.encodePackage(mid, content, this.currentCmdVersion);
		this.sendPacket(bytes, Integer.parseInt(cmdId, 16), null);
	}
	/**
	 * Synchronized because both workflow steps and decoder callbacks queue writes. Each packet
	 * goes to the A5 write characteristic with a default write type, and the GATT queue is then
	 * kicked so the write can start.
	 */
	synchronized  void sendPacket(byte[] data, int commandType, String fName) {
		this.addResponsePacket(data, DfuUuids.PEDOMETER_SERVICE_UUID_A5, DfuUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, commandType,fName);
		this.handleNextBluetoothGattEvent();
	}
	@Override
	protected void postCharacteristicChange(UUID uuidService, UUID uuidCharacteristic, byte[] data) {
		// Only notifications from the A5 service reach the decoder, and anything else is ignored;
		// decoded packets come back through decodeListener.
		if (uuidService != null && uuidService.equals(DfuUuids.PEDOMETER_SERVICE_UUID_A5)) {
		    protoDecoder.decodePackage(uuidCharacteristic, data, "AA01");
		}
	}
	@Override
	protected boolean getReconnectPermission(int status) {
		return true;
	}
	/**
	 * All three fields are compared case-insensitively: device ids "ab12" and "AB12" match, and
	 * any null side gives false.
	 */
	private boolean isBurnCodeMatch(ATBurnCodeData targetCode){
		if(targetCode == null){
			return false;
		}
        if(mDeviceInfo.getBurnCodeData() == null){
            return false;
        }
        ATBurnCodeData local = mDeviceInfo.getBurnCodeData();
        Log.e("LS-BLE", "Check >> " + targetCode.toString() +"; local=" + local.toString());
        if(!targetCode.getDeviceId().equalsIgnoreCase(local.getDeviceId())){
            return false;
        }
        if(!targetCode.getManufactureData().equalsIgnoreCase(local.getManufactureData())){
            return false;
        }
        if(!targetCode.getDeviceType().equalsIgnoreCase(local.getDeviceType())){
            return false;
        }
       
        return true;
	}
	
	@Override
	public void init(Context context, Handler handler, GattInitParams param) {
		super.init(context, handler, param);
	}

	@Override
	protected void postPushMessage(PushMessage message) {
		if (message != null && message.getPairSetting() != null) {
			LSDevicePairSetting setting = message.getPairSetting();
			LSPairCommand cmd = setting.getPairCmd();
			String msg = "push msg=" + setting.getObj() + ", cmd=" + cmd;
			LogInfo info = getGeneralLogInfo(this.mDeviceAddress, msg, LogType.Operating_Msg, null, true);
			printLogMessage(info);
		}
	}

	@Override
	protected boolean checkFileDataPrintPermission(UUID uuidService, int commandType, byte[] bytes) {
	    return true;
	}
	@Override
	protected String getWriteCharacteristicStatus() {
		return null;
	}
	
	/**
	 * Returns null when checkDeviceMode rejects the stored mode; otherwise returns the working
	 * mode as encoded by BleDataUtils.
	 */
	private byte[] buildWorkingModePayload() {
        if (!checkDeviceMode(mDeviceInfo.getWorkingMode())) {
            return null;
        }
        return BleDataUtils.encodeWorkingMode(mDeviceInfo.getWorkingMode());
    }
	
    @Override
    protected void postHandleMessage(Message msg) {
        
    }
    @Override
    protected void syncNextFile(String fName) {
    }
}

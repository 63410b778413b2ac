/*
 * Drives one A5 tracker link as a chain of steps. onConnected queues READ_DEVICE_INFO,
 * ENABLE_CHARACTERISTIC, WRITE_AUTH_RESPONSE and WAITING_TO_RECEIVE_DATA, and each GATT completion
 * moves the chain on. Notifications from the A5 service go to A5ProtoDecoder, and its decoded
 * frames come back to the inner Listener. Listener routes setting replies by message id, sends
 * pairing questions to pairListener and passes file commands to a FileSyncProtocol that writes
 * back through send. Firmware upgrades run beside this on the DFU service; DFU writes,
 * notifications and MTU changes are forwarded to FirmwareUpgrade while upgrade is set.
 */
package com.calrovia.plugin.ble.device.proto.filesync;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.plugin.ble.OnReadingListener;
import com.calrovia.plugin.ble.OnSettingListener;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATWorkingMode;
import com.calrovia.plugin.ble.data.tracker.setting.ATFileSetting;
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
import com.calrovia.plugin.ble.device.proto.dfu.FirmwareUpgrade;
import com.calrovia.plugin.ble.device.proto.dfu.UpgradeListener;
import com.calrovia.plugin.ble.link.gatt.CharacteristicAction;
import com.calrovia.plugin.ble.link.gatt.ConnectStateMapper;
import com.calrovia.plugin.ble.link.gatt.DeviceConnection;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattOperationResult;
import com.calrovia.plugin.ble.link.gatt.GattServiceInfo;
import com.calrovia.plugin.ble.utils.BleDataUtils;
import com.calrovia.plugin.ble.utils.CharacteristicUtils;
import com.calrovia.plugin.ble.utils.DataParseUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Handler for A5 trackers without local burn-code data. After connecting it reads device information
 * and battery, enables notifications on 0xA503 and writes the working mode (pairing or sync); then it
 * answers pairing questions, receives files (FileSyncProtocol), writes settings, reads the battery
 * and runs firmware upgrades over the DFU service. Commands (first body byte, see A5ProtoDecoder):
 * device 0x01 login; app 0x02 working mode; device 0x20 device-id request, answered [0x20, id 6 bytes];
 * device 0x21 pair request, answered [0x21, 1 accept / 0 refuse]; device 0x22 pair result [0x22, status],
 * acknowledged [0x22, 0x01], after which the app disconnects; 0x30-0x32 files; app 0x70 control and
 * 0x71 rename, answered by the device under the same message id with [command, result], result 0x01
 * accepted and any other value the error code.
 */
public class A5TrackerProtocol extends ProtocolHandler implements UpgradeListener {
    private static final String VERSION = "AA01";

    /**
     * Created anew on each connection; it frames outgoing bodies and decodes incoming A5
     * notifications.
     */
    private ProtocolEncoder encoder;
    private FileSyncProtocol fileSync;
    /**
     * Pre-incremented for each setting, so the first setting goes out as message id 8002 (0x8000 |
     * 2), one above the working-mode write's fixed 8001.
     */
    private int lastMessageId = 1;
    /**
     * pairMessageId is the id of the latest device 0x20/0x21 question, reused so the app's answer
     * carries it; settingMessageId is the id of the one setting awaiting a reply, and is null once
     * that reply arrives.
     */
    private String pairMessageId, settingMessageId;
    /**
     * Kept apart so a setting write and a firmware upgrade report to their own listeners.
     */
    private OnSettingListener settingListener, upgradeListener;
    private OnReadingListener readingListener;
    /**
     * Set by pushSetting with an ATFileSetting and cleared by cancelUpgrade or the next
     * connection; while it is null, DFU callbacks are dropped.
     */
    private FirmwareUpgrade upgrade;

    public A5TrackerProtocol(String mac) { super(mac); }

    @Override
    public void onConnected(DeviceConnection connection, GattServiceInfo services, int errorCode) {
        super.onConnected(connection, services, errorCode);
        callbackConnectState(ConnectStateMapper.ConnectSuccess);
        // Cleared so frames are encoded with VERSION until this link's login supplies a version,
        // instead of reusing one from an earlier link.
        currentCmdVersion = null;
        isSetNotifyDone = false;
        upgrade = null;
        // A fresh decoder and file session for each link, so no half-received frame or file
        // carries over into a reconnect.
        encoder = new A5ProtoDecoder(mDeviceAddress, new Listener());
        fileSync = new FileSyncProtocol(this, mWorkerHandler);
        // The characteristic queue follows the protocol type read from the offered services.
        services.setCharacteristics(CharacteristicUtils.buildCharacteristicQueue(services.getGattServices(),
                ProtocolTypeResolver.getInstance().getProtocolType(services.getServiceUuids())));
        workflowQueue = new LinkedList<>();
        // WAITING_TO_RECEIVE_DATA has no action in runStep; once it is reached, the handler only
        // reacts to the device.
        for (DfuStep step : new DfuStep[]{DfuStep.READ_DEVICE_INFO, DfuStep.ENABLE_CHARACTERISTIC,
                DfuStep.WRITE_AUTH_RESPONSE, DfuStep.WAITING_TO_RECEIVE_DATA}) { workflowQueue.add(new DfuTask(step)); }
        // Starts the chain; the later steps are fetched through getNextWorkingflow from the GATT
        // completions below.
        runStep(getNextWorkingflow());
    }

    private void runStep(DfuStep step) {
        if (step == DfuStep.READ_DEVICE_INFO) {
            // System ID (0x2A23), model number (0x2A24) and the battery characteristic; the step
            // ends on ReadDone.
            readCharacteristic(Arrays.asList("2A23", "2A24", "FCC8"));
        } else if (step == DfuStep.ENABLE_CHARACTERISTIC) {
            enableCharacteristic(Collections.singletonList("A503"), mDeviceGattService.getCharacteristics());
        } else if (step == DfuStep.WRITE_AUTH_RESPONSE) {
            ATWorkingMode mode = mDeviceInfo.getWorkingMode();
            // The working mode is written under message id 8001 with command type 0x02; if
            // checkDeviceMode rejects the mode, send is handed a null body.
            send("8001", checkDeviceMode(mode) ? BleDataUtils.encodeWorkingMode(mode) : null, 0x02);
        }
    }

    @Override
    public void onDisconnect(DisconnectReason reason) {
        // Stopped before the base teardown so the file timeout cannot fire and send a 0x32 on a
        // closed link.
        if (fileSync != null) { fileSync.stop(); }
        super.onDisconnect(reason);
    }

    /** A setting for the device; an ATFileSetting starts a firmware upgrade. */
    public void pushSetting(LSDeviceSyncSetting setting, OnSettingListener listener) {
        if (setting instanceof ATFileSetting) {
            upgradeListener = listener;
            upgrade = new FirmwareUpgrade(this, mDeviceAddress, ((ATFileSetting) setting).getFile());
            // The download begins only when the EnableDone for 0x1531 arrives in
            // postCharacteristicActionStateChange.
            enableCharacteristic(Collections.singletonList("1531"), mDeviceGattService.getCharacteristics());
            return;
        }
        settingListener = listener;
        // The reply is matched by this id in Listener.onDataReceived; a second pushSetting before
        // that reply replaces both the id and the listener, so the first listener gets no
        // callback.
        settingMessageId = String.format("%04X", 0x8000 | ++lastMessageId);
        send(settingMessageId, setting.encodeCmdBytes(), setting.getCmd());
    }

    public void readBattery(OnReadingListener listener) {
        readingListener = listener;
        // The value arrives in postCharacteristicRead, which passes it to this listener once.
        readCharacteristic(Collections.singletonList("FCC8"));
    }

    /** Drops the upgrade too, so a cancel before the download starts is not undone by startDownload. */
    public void cancelUpgrade() {
        if (upgrade != null) { upgrade.cancelDownload(); upgrade = null; }
    }

    /** Frames body and writes it to 0xA501. */
    void send(String messageId, byte[] body, int commandType) {
        // Frames use the version from this link's login, or VERSION before the login; decoding
        // always uses VERSION.
        byte[] frame = encoder.encodePackage(messageId, body, currentCmdVersion != null ? currentCmdVersion : VERSION);
        // Commands are written with response to the A5 write characteristic; commandType is passed
        // along so postCharacteristicWrite can recognise the 0x22 acknowledgement.
        addResponsePacket(frame, DfuUuids.PEDOMETER_SERVICE_UUID_A5, DfuUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, commandType, null);
        // Advances the GATT queue so the packet goes out.
        handleNextBluetoothGattEvent();
    }

    void onFileData(ATDeviceData data) { callbackDeviceData(data); }

    @Override
    protected void postCharacteristicActionStateChange(CharacteristicAction action, UUID service, UUID characteristic) {
        // A ReadDone during READ_DEVICE_INFO moves on to enabling 0xA503.
        if (action == CharacteristicAction.ReadDone && currentWorkingflow == DfuStep.READ_DEVICE_INFO) {
            runStep(getNextWorkingflow());
        } else if (action == CharacteristicAction.EnableDone && DfuUuids.DEVICE_DFU_SERVICE_UUID.equals(service)) {
            // upgrade is null if cancelUpgrade ran after the enable was queued, and then nothing
            // starts.
            if (upgrade != null) { upgrade.startDownload(); }
        } else if (action == CharacteristicAction.EnableDone && currentWorkingflow == DfuStep.ENABLE_CHARACTERISTIC) {
            // Marks notifications on 0xA503 as on, then writes the working mode.
            isSetNotifyDone = true;
            runStep(getNextWorkingflow());
        }
    }

    @Override
    protected void postCharacteristicRead(UUID service, UUID characteristic, byte[] value) {
        if (DfuUuids.DEVICEINFO_SERVICE_UUID.equals(service)) {
            parseCharacteristicReadResults(service, characteristic, value);
            if (DfuUuids.DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID.equals(characteristic)) {
                // The System ID value supplies both the device id and the serial number.
                mDeviceInfo.setDeviceId(BleDataUtils.toDeviceId(value));
                mDeviceInfo.setDeviceSn(DataParseUtils.toDeviceSn(value));
            }
        } else if (DfuUuids.CHARACTERISTIC_UUID_ANCS_TEXT_READ.equals(characteristic)) {
            // The battery read done at connect time also updates mDeviceInfo; only readBattery
            // leaves a listener to notify.
            ATBatteryInfo info = new ATBatteryInfo(value);
            mDeviceInfo.setBattery(info.getBattery());
            OnReadingListener listener = readingListener;
            // Cleared before the call, so a listener that calls readBattery again from its
            // callback is kept for that next read.
            readingListener = null;
            if (listener != null) { listener.onDeviceBatteryInfoUpdate(mDeviceAddress, info); }
        }
        // Every read result, handled or not, lets the next queued GATT operation run.
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicWrite(UUID service, UUID characteristic, byte[] value, GattOperationResult result) {
        if (DfuUuids.DEVICE_DFU_SERVICE_UUID.equals(service)) {
            if (upgrade != null) { upgrade.getCallback().onCharacteristicWrite(service, characteristic, value, result); }
        } else if (currentWorkingflow == DfuStep.WRITE_AUTH_RESPONSE) {
            // The working-mode write has finished; the chain steps on to WAITING_TO_RECEIVE_DATA,
            // for which runStep does nothing.
            getNextWorkingflow();
        } else if (result.getCommandType() == 0x22) {
            cancelDeviceConnected(DisconnectReason.Cancel);
            return;
        }
        handleNextBluetoothGattEvent();
    }

    @Override
    protected void postCharacteristicChange(UUID service, UUID characteristic, byte[] value) {
        if (DfuUuids.DEVICE_DFU_SERVICE_UUID.equals(service)) {
            if (upgrade != null) { upgrade.getCallback().onCharacteristicChanged(service, characteristic, value); }
        } else if (DfuUuids.PEDOMETER_SERVICE_UUID_A5.equals(service)) {
            // Each A5 notification goes to the decoder, which reports decoded frames to Listener.
            encoder.decodePackage(characteristic, value, VERSION);
        }
    }

    @Override
    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // MTU changes matter only to a running upgrade.
        if (upgrade != null) { upgrade.getCallback().onMtuChanged(gatt, mtu, status); }
    }

    @Override
    protected void postPushMessage(PushMessage message) {
        LSDevicePairSetting setting = message.getPairSetting();
        // Ignored until the device has asked a pairing question, because the answer must carry
        // that question's message id.
        if (setting == null || pairMessageId == null) { return; }
        if (setting.getPairCmd() == LSPairCommand.DeviceIdRequest) {
            // A device-id answer is 0x20 followed by the id bytes taken from the setting's value,
            // sent under the question's id.
            byte[] id = BleDataUtils.hexToBytes(String.valueOf(setting.getObj()));
            byte[] body = new byte[id.length + 1];
            body[0] = 0x20;
            System.arraycopy(id, 0, body, 1, id.length);
            send(pairMessageId, body, 0x20);
        } else {
            // Any other pair command is treated as the answer to 0x21; it sends 1 only when the
            // value is Boolean TRUE, so null or non-Boolean values refuse.
            send(pairMessageId, new byte[]{0x21, (byte) (Boolean.TRUE.equals(setting.getObj()) ? 1 : 0)}, 0x21);
        }
    }

    @Override
    public void onProgress(int progress) {
        if (upgradeListener != null) { upgradeListener.onProgressUpdate(mDeviceAddress, progress); }
    }

    @Override
    public void onUpgradeState(LSUpgradeState state, int errorCode) {
        // Forwards the state's numeric value together with the error code.
        if (upgradeListener != null) { upgradeListener.onStateChanged(mDeviceAddress, state.getValue(), errorCode); }
    }

    @Override
    public void writeData(byte[] data, UUID characteristic, int writeType) {
        // DFU writes use command type 0; postCharacteristicWrite routes their completions back to
        // the upgrade by service.
        addResponsePacket(data, DfuUuids.DEVICE_DFU_SERVICE_UUID, characteristic, writeType, 0, null);
        handleNextBluetoothGattEvent();
    }

    @Override
    public LSDeviceInfo getCurrentDevice() { return mDeviceInfo; }

    /**
     * Receives the frames decoded by A5ProtoDecoder.
     */
    private class Listener extends ProtocolDataListener {
        @Override
        public void onLoginReceived(String mac, ProtocolMessage message) {
            // A good login is answered by the working-mode write; a bad one is refused.
            if (!message.isSuccess()) {
                // A login that fails its check is answered with result 00 under the same message
                // id, framed with whatever version is current.
                send(message.getMessageId(), A5PayloadEncoder.encodeLoginResponse("00", currentCmdVersion), 0x01);
                return;
            }
            // Only a verified login sets the version that send uses.
            currentCmdVersion = message.getCmdVersion();
        }

        @Override
        public void onDataReceived(String mac, ProtocolMessage message) {
            byte[] payload = message.getPayload();
            // Five bytes is the minimum: the command id plus the four check bytes.
            if (!message.isSuccess() || payload.length < 5) {
                return;
            }
            int cmd = payload[0] & 0xFF;
            // Example: a 7-byte payload [0x22, 0x01, 0x00, c1, c2, c3, c4] gives cmd 0x22 and body
            // [0x01, 0x00].
            byte[] body = Arrays.copyOfRange(payload, 1, payload.length - 4);
            String id = message.getMessageId();
            // Setting replies are matched by id first, whatever their command byte; a reply with
            // an empty body falls through to the command cases.
            if (id.equals(settingMessageId) && body.length > 0) {
                OnSettingListener listener = settingListener;
                // Cleared before the callback so the listener may push another setting from inside
                // it.
                settingListener = null;
                settingMessageId = null;
                if (listener != null && body[0] == 1) {
                    listener.onSuccess(mDeviceAddress);
                } else if (listener != null) {
                    listener.onFailure(body[0] & 0xFF);
                }
            } else if (cmd == 0x20 || cmd == 0x21) {
                // Stored for postPushMessage, which answers under this id.
                pairMessageId = id;
                if (pairListener != null) {
                    pairListener.onMessageUpdate(mDeviceAddress, new LSDevicePairSetting(
                            cmd == 0x20 ? LSPairCommand.DeviceIdRequest : LSPairCommand.PairRequest));
                }
            } else if (cmd == 0x22 && body.length > 0) {
                if (pairListener != null) { pairListener.onStateChanged(mDeviceInfo, body[0] & 0xFF); }
                // Acknowledged under the result's id; the write completion in
                // postCharacteristicWrite then cancels the link.
                send(id, A5PayloadEncoder.encodeResponse("01", "22"), 0x22);
            } else if (cmd == 0x30 || cmd == 0x31) {
                // File start (0x30) and file data (0x31) are passed on with the command byte
                // already removed, as FileSyncProtocol expects.
                fileSync.onFileMessage(cmd, id, body);
            }
        }
    }
}

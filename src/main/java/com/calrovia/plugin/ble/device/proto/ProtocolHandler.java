/*
 * Base for one device's protocol logic. It owns the per-device state that subclasses drive (device
 * info, listeners, connection mode, workflow queue) and turns the DeviceConnection's GATT
 * callbacks into calls to overridable post* hooks. init must run first, because it creates
 * mWorkerHandler, which every started operation uses to schedule its timeout. onConnected then
 * supplies the connection and the service table that reads need. gattQueue and pendingOp are
 * guarded by this object's monitor, which is reentrant, so a hook may queue more work even when it
 * is called while the monitor is held. Connecting, cancelling and disconnecting each clear the
 * queue and any pending timeout.
 */
package com.calrovia.plugin.ble.device.proto;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovia.plugin.ble.OnPairingListener;
import com.calrovia.plugin.ble.OnSyncingListener;
import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATWorkingMode;
import com.calrovia.plugin.ble.device.logic.push.PushMessage;
import com.calrovia.plugin.ble.link.gatt.CharacteristicAction;
import com.calrovia.plugin.ble.link.gatt.ConnectStateMapper;
import com.calrovia.plugin.ble.link.gatt.ConnectionMode;
import com.calrovia.plugin.ble.link.gatt.DeviceConnection;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattInitParams;
import com.calrovia.plugin.ble.link.gatt.GattOperationResult;
import com.calrovia.plugin.ble.link.gatt.GattServiceInfo;
import com.calrovia.plugin.ble.link.gatt.GattTimeoutInfo;
import com.calrovia.plugin.ble.link.log.BaseLogger;
import com.calrovia.plugin.ble.link.log.LinkLog;
import com.calrovia.plugin.ble.link.log.LogType;
import com.calrovia.plugin.ble.utils.BleDataUtils;
import com.calrovia.plugin.ble.utils.CharacteristicUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * The protocol of one device. Its DeviceConnection feeds it the GATT events (on the worker looper);
 * it keeps the workflow queue (workflowQueue, moved on by getNextWorkingflow) and the
 * GATT operation queue: reads, writes and notification switches run one at a time. A read or write
 * result reaches the post* hook and the subclass moves the queue on with handleNextBluetoothGattEvent;
 * descriptor writes move it on by themselves. When the last queued operation of a kind has finished,
 * postCharacteristicActionStateChange gets ReadDone, EnableDone or DisableDone. An operation that
 * cannot start, or gets no answer in 10 s, goes to postGattOperationTimeout and counts as finished.
 */
public abstract class ProtocolHandler extends BaseLogger {
    /**
     * The what value of the one delayed message per started operation; finish removes it, and the
     * callback in init treats its arrival as a failure of pendingOp.
     */
    private static final int MSG_GATT_TIMEOUT = 1;
    /**
     * Counted from when an operation starts, not from when it was queued.
     */
    private static final long GATT_TIMEOUT_MS = 10000;

    public String mDeviceAddress;
    public String currentCmdVersion;
    public boolean isSetNotifyDone;
    /**
     * Set by getNextWorkingflow; it is null before the first call and after the workflow queue
     * runs out.
     */
    public DfuStep currentWorkingflow;
    protected LSDeviceInfo mDeviceInfo;
    /**
     * Filled by subclasses; null is treated by getNextWorkingflow as an empty queue.
     */
    protected Queue<DfuTask> workflowQueue;
    protected DfuTask currentWorkflowTask;
    protected GattServiceInfo mDeviceGattService;
    protected Handler mWorkerHandler;
    protected ConnectionMode connectionMode;
    protected OnSyncingListener syncListener;
    protected OnPairingListener pairListener;
    /**
     * Set by onConnected; while it is null, handleNextBluetoothGattEvent starts nothing and queued
     * operations wait.
     */
    private DeviceConnection connection;
    /**
     * Operations waiting to start, in FIFO order.
     */
    private final LinkedList<GattOp> gattQueue = new LinkedList<>();
    /**
     * The one operation started and not yet answered; while it is non-null nothing else starts. It
     * is cleared by finish, by the timeout, by a failed start and by resetGattQueue.
     */
    private GattOp pendingOp;

    public ProtocolHandler(String mac) { mDeviceAddress = mac; }

    /** Messages sent to mWorkerHandler, other than the SDK's own, go to postHandleMessage. */
    public void init(Context context, Handler handler, GattInitParams param) {
        // The worker handler shares the given handler's looper, so timeouts and forwarded messages
        // run on that thread; messages sent to the original handler object do not reach this
        // callback.
        mWorkerHandler = new Handler(handler.getLooper(), msg -> {
            if (msg.what == MSG_GATT_TIMEOUT) {
                // Taking and clearing pendingOp before reporting means a late answer for this
                // operation finds no match in finish and is ignored.
                GattOp op = pendingOp;
                pendingOp = null;
                // With nothing pending, the stray timeout is dropped.
                if (op != null) {
                    printLogMessage(getGeneralLogInfo(mDeviceAddress, "gatt timeout " + op.action
                            + ", write status=" + getWriteCharacteristicStatus(), LogType.Warning_Message, null, true));
                    // Reports the failure, reports the Done state if this was the last operation
                    // of its kind, and starts the next one.
                    opFailed(op);
                }
            } else {
                // Receives every message except what value 1, so subclasses must not use 1 for
                // their own messages.
                postHandleMessage(msg);
            }
            // Returning true marks the message handled, so the Handler's own handleMessage is not
            // called.
            return true;
        });
        // Read once from param; connectionMode can change later through updateConnectionMode.
        mDeviceInfo = param.deviceInfo;
        connectionMode = param.mode;
        syncListener = param.syncListener;
        pairListener = param.pairListener;
    }

    public void onConnected(DeviceConnection connection, GattServiceInfo services, int errorCode) {
        this.connection = connection;
        mDeviceGattService = services;
        // Drops work queued or pending from an earlier link so it does not block or reach the new
        // connection.
        resetGattQueue();
    }

    /** The app is ending the link; type is the DisconnectReason ordinal. Queued GATT work is dropped. */
    public void onCancel(int type) { resetGattQueue(); }

    public void onDisconnect(DisconnectReason reason) {
        // Clears first, so no timeout fires for the lost link after Disconnect is reported.
        resetGattQueue();
        callbackConnectState(ConnectStateMapper.Disconnect);
    }

    /** Whether a Sync link lost with this GATT status is to be connected again. */
    public boolean canReconnect(int status) { return connectionMode == ConnectionMode.Sync && getReconnectPermission(status); }
    /**
     * Runs postPushMessage on the caller's thread; the message is not posted to the worker looper.
     */
    public void pushMessage(PushMessage message) { postPushMessage(message); }

    /**
     * Maps the state by constant name, so each ConnectStateMapper name used must exist in
     * LSConnectState, or valueOf throws IllegalArgumentException; mDeviceInfo must already be set
     * by init.
     */
    public void callbackConnectState(ConnectStateMapper state) {
        if (syncListener != null) { syncListener.onStateChanged(mDeviceInfo.getBroadcastID(), LSConnectState.valueOf(state.name())); }
    }

    /**
     * Reports with the data's own type byte, for example 0x52 for an ATStepSummary; nothing
     * happens when there is no sync listener.
     */
    protected void callbackDeviceData(ATDeviceData data) {
        if (syncListener != null) { syncListener.onActivityTrackerDataUpdate(mDeviceInfo.getBroadcastID(), data.getType(), data); }
    }

    /**
     * Does nothing before onConnected has supplied a connection.
     */
    public void cancelDeviceConnected(DisconnectReason reason) {
        if (connection != null) { connection.disconnect(reason); }
    }

    /**
     * Also changes canReconnect, which only allows the Sync mode.
     */
    protected void updateConnectionMode(ConnectionMode mode) { connectionMode = mode; }

    /** A burn-code mode is only allowed with local burn-code data. */
    protected boolean checkDeviceMode(ATWorkingMode mode) { return mode != null && (mode != ATWorkingMode.BurnCode || mDeviceInfo.getBurnCodeData() != null); }

    /** Takes the next workflow step, sets currentWorkingflow to it and returns it (null at the end). */
    public DfuStep getNextWorkingflow() {
        // Returns null both when workflowQueue was never set and when it is empty; the polled task
        // leaves the queue and is kept in currentWorkflowTask.
        currentWorkflowTask = workflowQueue == null ? null : workflowQueue.poll();
        currentWorkingflow = currentWorkflowTask == null ? null : currentWorkflowTask.getStep();
        return currentWorkingflow;
    }

    /** Stores the model number (0x2A24) in mDeviceInfo. */
    protected void parseCharacteristicReadResults(UUID service, UUID characteristic, byte[] value) {
        // Matches only when CharacteristicUtils.shortId gives exactly "2A24", case-sensitive
        // unlike the ignore-case match in queueOps; the bytes are decoded as UTF-8 and trimmed, so
        // "M1 " becomes "M1".
        if ("2A24".equals(CharacteristicUtils.shortId(characteristic))) {
            mDeviceInfo.setModelNumber(new String(value, StandardCharsets.UTF_8).trim());
        }
    }

    // ---- GATT operation queue ----

    /** Reads the used characteristics with these short ids, in list order. */
    protected void readCharacteristic(List<String> shortIds) { queueOps(CharacteristicAction.ReadDone, shortIds, mDeviceGattService.getCharacteristics()); }
    /**
     * Matches within the given characteristics rather than the service table; the Queue is only
     * iterated, not drained.
     */
    protected void enableCharacteristic(List<String> shortIds, Queue<BluetoothGattCharacteristic> characteristics) { queueOps(CharacteristicAction.EnableDone, shortIds, characteristics); }
    /**
     * Same matching as enableCharacteristic; DisableDone is reported once none of these operations
     * remain.
     */
    protected void disableCharacteristic(List<String> shortIds, Queue<BluetoothGattCharacteristic> characteristics) { queueOps(CharacteristicAction.DisableDone, shortIds, characteristics); }

    /** Queues a write; writeType is a BluetoothGattCharacteristic WRITE_TYPE_*, commandType comes back in the result. */
    protected synchronized void addResponsePacket(byte[] data, UUID service, UUID characteristic, int writeType, int commandType, String fileName) { gattQueue.add(new GattOp(CharacteristicAction.WriteDone, service, characteristic, data, writeType, commandType, fileName)); }

    /** Starts the next queued operation unless one is running. */
    protected synchronized void handleNextBluetoothGattEvent() {
        // Loops so that an operation that fails to start is reported and the next one is tried at
        // once; it stops as soon as one starts and leaves the rest for its answer or timeout.
        while (pendingOp == null && connection != null && !gattQueue.isEmpty()) {
            GattOp op = gattQueue.poll();
            // Set before the call so that the answer, whenever it comes, matches it in finish.
            pendingOp = op;
            boolean started;
            // ReadDone reads and WriteDone writes; EnableDone and DisableDone both switch
            // notifications, and the action chooses on or off.
            if (op.action == CharacteristicAction.ReadDone) {
                started = connection.read(op.service, op.characteristic);
            } else if (op.action == CharacteristicAction.WriteDone) {
                if (checkFileDataPrintPermission(op.service, op.commandType, op.data)) {
                    LinkLog.log(this, mDeviceAddress + " write " + BleDataUtils.toHex(op.data, 0, op.data.length), 3);
                }
                started = connection.write(op.service, op.characteristic, op.data, op.writeType);
            } else {
                started = connection.setNotification(op.service, op.characteristic, op.action == CharacteristicAction.EnableDone);
            }
            // The timeout starts only after a successful start; a failed start is reported at once
            // instead of after 10 s.
            if (started) {
                mWorkerHandler.sendEmptyMessageDelayed(MSG_GATT_TIMEOUT, GATT_TIMEOUT_MS);
            } else {
                // Clearing pendingOp first lets the handleNextBluetoothGattEvent call inside
                // opFailed start the next operation; the nested call proceeds because the monitor
                // is reentrant.
                pendingOp = null;
                opFailed(op);
            }
        }
    }

    public void onGattRead(UUID service, UUID characteristic, byte[] value, int status) {
        GattOp op = finish(service, characteristic);
        // An answer that does not match the pending operation, including one arriving after its
        // timeout, is dropped.
        if (op == null) { return; }
        // A failed or empty read is reported through postGattOperationTimeout instead of
        // postCharacteristicRead, and the queue moves on by itself.
        if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
            opFailed(op);
            return;
        }
        // On success the queue is not moved on here: the subclass must call
        // handleNextBluetoothGattEvent, or no further operation starts.
        postCharacteristicRead(service, characteristic, value);
        // Runs after the hook, so if the hook queued more reads, ReadDone waits until they finish.
        checkDone(op.action, service, characteristic);
    }

    public void onGattWrite(UUID service, UUID characteristic, int status) {
        GattOp op = finish(service, characteristic);
        if (op == null) { return; }
        // Every status reaches the hook, with success false when the status is not GATT_SUCCESS.
        // Writes never call checkDone, and the subclass must move the queue on itself.
        postCharacteristicWrite(service, characteristic, op.data, new GattOperationResult(status == BluetoothGatt.GATT_SUCCESS, op.commandType));
        // Runs after the hook, even when the write failed.
        if (op.fileName != null) { syncNextFile(op.fileName); }
    }

    /**
     * A notification switch ends with its descriptor write; a non-success status is treated like
     * success.
     */
    public void onGattDescriptorWrite(UUID service, UUID characteristic, int status) {
        GattOp op = finish(service, characteristic);
        if (op != null) {
            // Runs before the queue moves on: enabling ["A503", "FCC8"] queues two operations;
            // after the first descriptor write the second still waits, so EnableDone is reported
            // only after the second.
            checkDone(op.action, service, characteristic);
            handleNextBluetoothGattEvent();
        }
    }

    /**
     * Notifications bypass the queue and leave pendingOp untouched.
     */
    public void onGattChanged(UUID service, UUID characteristic, byte[] value) { postCharacteristicChange(service, characteristic, value); }
    public void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status) { postMtuChanged(gatt, mtu, status); }

    /**
     * Each characteristic matching each id is queued, in id order, so an id present in two
     * services queues two operations; ids ["2A24", "2A23"] against a table holding both queue two
     * reads, model number first.
     */
    private void queueOps(CharacteristicAction action, List<String> shortIds, Collection<BluetoothGattCharacteristic> characteristics) {
        boolean queued = false;
        // The monitor covers only the additions; handleNextBluetoothGattEvent takes it again
        // itself.
        synchronized (this) {
            for (String id : shortIds) {
                for (BluetoothGattCharacteristic c : characteristics) {
                    if (id.equalsIgnoreCase(CharacteristicUtils.shortId(c.getUuid()))) {
                        // The service UUID comes from the characteristic itself, so matches from a
                        // caller's collection keep their own service.
                        gattQueue.add(new GattOp(action, c.getService().getUuid(), c.getUuid(), null, 0, 0, null));
                        queued = true;
                    }
                }
            }
        }
        // With nothing matched, the Done state is reported at once with null UUIDs, so hooks must
        // accept nulls. It is not reported if operations of the same kind are still queued or
        // pending; their completion reports it.
        if (queued) {
            handleNextBluetoothGattEvent();
        } else {
            checkDone(action, null, null);
        }
    }

    /**
     * Matching is by service and characteristic UUID; the action is not compared.
     */
    private synchronized GattOp finish(UUID service, UUID characteristic) {
        GattOp op = pendingOp;
        if (op == null || !op.service.equals(service) || !op.characteristic.equals(characteristic)) {
            return null;
        }
        pendingOp = null;
        // So the 10 s message does not fire for an operation already answered.
        mWorkerHandler.removeMessages(MSG_GATT_TIMEOUT);
        return op;
    }

    /**
     * Shared by timeouts, failed starts and failed reads; all of them reach subclasses as
     * postGattOperationTimeout with the operation's UUIDs.
     */
    private void opFailed(GattOp op) {
        postGattOperationTimeout(op.action, new GattTimeoutInfo(op.service, op.characteristic));
        // Lets a failing last operation still produce its Done state.
        checkDone(op.action, op.service, op.characteristic);
        handleNextBluetoothGattEvent();
    }

    /**
     * Reports an action's Done state only when neither the pending operation nor any queued one
     * has that action; the check holds the monitor, but the hook call is outside this block.
     */
    private void checkDone(CharacteristicAction action, UUID service, UUID characteristic) {
        synchronized (this) {
            // Reads as WriteDone || (pendingOp set && same action), because && binds tighter than
            // ||; WriteDone is never reported.
            if (action == CharacteristicAction.WriteDone || pendingOp != null && pendingOp.action == action) { return; }
            for (GattOp op : gattQueue) {
                if (op.action == action) { return; }
            }
        }
        postCharacteristicActionStateChange(action, service, characteristic);
    }

    private synchronized void resetGattQueue() {
        gattQueue.clear();
        pendingOp = null;
        // The null check covers a call before init has created the handler.
        if (mWorkerHandler != null) { mWorkerHandler.removeMessages(MSG_GATT_TIMEOUT); }
    }

    // ---- hooks ----

    protected void postGattOperationTimeout(CharacteristicAction action, GattTimeoutInfo timeoutInfo) { }

    protected void postCharacteristicActionStateChange(CharacteristicAction action, UUID service, UUID characteristic) { }

    protected void postMtuChanged(BluetoothGatt gatt, int mtu, int status) { }

    protected void postCharacteristicRead(UUID service, UUID characteristic, byte[] value) { }

    /** value is what was written. */
    protected void postCharacteristicWrite(UUID service, UUID characteristic, byte[] value, GattOperationResult result) { }

    protected void postCharacteristicChange(UUID service, UUID characteristic, byte[] value) { }

    /**
     * Defaults to true, so unless it is overridden every GATT status allows a Sync reconnect.
     */
    protected boolean getReconnectPermission(int status) { return true; }

    protected void postPushMessage(PushMessage message) { }

    /** Whether a queued write is logged in full. */
    protected boolean checkFileDataPrintPermission(UUID service, int commandType, byte[] data) { return true; }

    /** Extra state shown when a GATT operation times out. */
    protected String getWriteCharacteristicStatus() { return null; }

    protected void postHandleMessage(Message msg) { }

    /** A write queued with a file name has finished. */
    protected void syncNextFile(String fileName) { }

    /**
     * One queued GATT operation; data, writeType, commandType and fileName are set only for
     * writes, while queueOps passes null and zeros.
     */
    private static final class GattOp {
        final CharacteristicAction action;
        final UUID service, characteristic;
        final byte[] data;
        final int writeType, commandType;
        final String fileName;

        GattOp(CharacteristicAction action, UUID service, UUID characteristic, byte[] data, int writeType, int commandType, String fileName) {
            this.action = action;
            this.service = service;
            this.characteristic = characteristic;
            this.data = data;
            this.writeType = writeType;
            this.commandType = commandType;
            this.fileName = fileName;
        }
    }
}

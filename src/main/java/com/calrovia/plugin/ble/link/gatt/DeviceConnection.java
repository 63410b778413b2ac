/*
 * Owns one BluetoothGatt at a time. connect opens it over LE with autoConnect off, a CONNECTED
 * state starts service discovery, and the discovered services hand the link to
 * ProtocolHandler.onConnected. The handler then calls read, write and setNotification, and their
 * results come back through its onGatt methods. gatt is replaced on each connect and set to null
 * on disconnect or loss, and post compares against it to drop events from an old handle. state is
 * volatile so getState sees the latest value from any thread.
 */
package com.calrovia.plugin.ble.link.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.device.proto.ProtocolHandler;

import java.util.UUID;

/**
 * The GATT link to one device. Every GATT callback is handed to the protocol handler on the main
 * looper; callbacks of a closed BluetoothGatt are dropped. A lost link is connected again after
 * 3 s when the handler allows it.
 */
@SuppressWarnings("deprecation")
public class DeviceConnection extends BluetoothGattCallback {
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), which switches
     * notifications and indications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final long RECONNECT_DELAY_MS = 3000;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final LSDeviceInfo deviceInfo;
    private final ProtocolHandler protocol;
    /**
     * Every GATT event runs here, one at a time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private volatile LSConnectState state = LSConnectState.Disconnect;

    public DeviceConnection(Context context, BluetoothAdapter adapter, LSDeviceInfo deviceInfo, ProtocolHandler protocol) {
        this.context = context;
        this.adapter = adapter;
        this.deviceInfo = deviceInfo;
        this.protocol = protocol;
    }

    public LSDeviceInfo getDeviceInfo() { return deviceInfo; }
    public ProtocolHandler getProtocol() { return protocol; }
    public LSConnectState getState() { return state; }

    public void connect() {
        // Also the target of the delayed reconnect posted by lost.
        state = LSConnectState.Connecting;
        protocol.callbackConnectState(ConnectStateMapper.Connecting);
        BluetoothDevice device = adapter.getRemoteDevice(deviceInfo.getMacAddress());
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        // connectGatt can return null; that is reported at once as ConnectFailure, and no callback
        // follows.
        if (gatt == null) {
            state = LSConnectState.Disconnect;
            protocol.callbackConnectState(ConnectStateMapper.ConnectFailure);
        }
    }

    /** Ends the link (and any planned reconnect); the handler hears onCancel and onDisconnect once. */
    public void disconnect(DisconnectReason reason) {
        // Clears the pending reconnect and any queued events before the handle is dropped.
        handler.removeCallbacksAndMessages(null);
        BluetoothGatt g = gatt;
        // Set to null before closing, so callbacks of g that are already posted fail the check in
        // post.
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        // After lost, state is already Disconnect, so this call reports nothing but still cancels
        // the reconnect.
        if (state != LSConnectState.Disconnect) {
            state = LSConnectState.Disconnect;
            protocol.onCancel(reason.ordinal());
            protocol.onDisconnect(reason);
        }
    }

    public boolean read(UUID service, UUID characteristic) {
        BluetoothGattCharacteristic c = find(service, characteristic);
        // Returns false when not connected, when the characteristic is absent or when the stack
        // refuses; the value arrives later through onCharacteristicRead.
        return c != null && gatt.readCharacteristic(c);
    }

    public boolean write(UUID service, UUID characteristic, byte[] value, int writeType) {
        BluetoothGattCharacteristic c = find(service, characteristic);
        if (c == null) { return false; }
        c.setWriteType(writeType);
        c.setValue(value);
        return gatt.writeCharacteristic(c);
    }

    /** Switches notifications (or indications, if that is all the characteristic has) through its CCCD. */
    public boolean setNotification(UUID service, UUID characteristic, boolean enable) {
        BluetoothGattCharacteristic c = find(service, characteristic);
        BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CCCD);
        if (d == null) { return false; }
        gatt.setCharacteristicNotification(c, enable);
        // Example: a characteristic with only PROPERTY_INDICATE (0x20) gives 0 when masked with
        // PROPERTY_NOTIFY (0x10), so the indication value is written; a characteristic with both
        // properties gets notifications.
        boolean indicate = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
        d.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The result arrives as onDescriptorWrite.
        return gatt.writeDescriptor(d);
    }

    private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
        BluetoothGattService s = gatt == null ? null : gatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    private void post(BluetoothGatt g, Runnable r) {
        handler.post(() -> {
            // Checked when the runnable runs, not when it is posted, so events of a link closed in
            // the meantime are dropped too.
            if (g == gatt) { r.run(); }
        });
    }

    private void lost(BluetoothGatt g, int status) {
        // Cleared first so later events of g are dropped.
        gatt = null;
        g.close();
        state = LSConnectState.Disconnect;
        // canReconnect decides from the status; connect then makes a new BluetoothGatt, and events
        // of the old one no longer match.
        if (protocol.canReconnect(status)) {
            handler.postDelayed(this::connect, RECONNECT_DELAY_MS);
        }
        protocol.onDisconnect(DisconnectReason.ConnectionLost);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        post(g, () -> {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A refused discovery is handled like a lost link.
                if (!g.discoverServices()) {
                    lost(g, status);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                lost(g, status);
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        post(g, () -> {
            // Marked connected before the handler runs, and the discovery status is passed on
            // unchecked.
            state = LSConnectState.ConnectSuccess;
            protocol.onConnected(this, new GattServiceInfo(g.getServices()), status);
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { onCharacteristicRead(g, c, c.getValue(), status); }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        // Copied before posting, so the runnable sees this event's bytes even if the
        // characteristic's value changes before it runs.
        byte[] v = value == null ? null : value.clone();
        post(g, () -> protocol.onGattRead(c.getService().getUuid(), c.getUuid(), v, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { post(g, () -> protocol.onGattWrite(c.getService().getUuid(), c.getUuid(), status)); }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { onCharacteristicChanged(g, c, c.getValue()); }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        byte[] v = value.clone();
        post(g, () -> protocol.onGattChanged(c.getService().getUuid(), c.getUuid(), v));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        BluetoothGattCharacteristic c = d.getCharacteristic();
        // Descriptor writes are reported by their characteristic, which is how a notification
        // enable is seen to finish.
        post(g, () -> protocol.onGattDescriptorWrite(c.getService().getUuid(), c.getUuid(), status));
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) { post(g, () -> protocol.onGattMtuChanged(g, mtu, status)); }
}

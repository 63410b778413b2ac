// Stands in for a real Bluetooth LE peripheral on the air (the base of the simulated devices): it
// advertises to the phone's scanner and plays the remote side of every GATT connection the phone
// opens to its address, through Robolectric's Bluetooth shadows. Each answer reaches the app on the
// main looper, as a radio's would arrive later than the call that caused it.
package com.calrovia.sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class SimDevice extends BluetoothGattCallback {
    public final String mac;
    public String name;
    /** False: the device ignores connection attempts. */
    public boolean answers = true;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private BluetoothGattCallback app;
    private BluetoothGatt gatt;

    /** Powers the device on: it advertises its name and the given 16-bit service ids. */
    protected SimDevice(String mac, String name, int... services) {
        this.mac = mac;
        this.name = name;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connected);
        // Advertising data: flags, the complete list of 16-bit service ids, the complete local name.
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.writeBytes(new byte[]{2, 1, 6, (byte) (1 + 2 * services.length), 3});
        for (int s : services) {
            adv.writeBytes(new byte[]{(byte) s, (byte) (s >> 8)});
        }
        adv.writeBytes(new byte[]{(byte) (1 + name.length()), 9});
        adv.writeBytes(name.getBytes());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams p : scanner.getActiveScans()) {
            ScanCallback cb = p.scanCallback();
            if (cb != null && (p.scanFilters() == null || p.scanFilters().isEmpty()
                    || p.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                main.post(() -> cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    /** The device's GATT table, built for each new connection. */
    protected abstract List<BluetoothGattService> services();

    /** The current value of a readable characteristic. */
    protected byte[] read(UUID characteristic) {
        return null;
    }

    /** The phone wrote value to the characteristic. */
    protected void written(UUID characteristic, byte[] value) {
    }

    /** The phone enabled notifications or indications on the characteristic. */
    protected void subscribed(UUID characteristic) {
    }

    public static UUID uuid(int shortId) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", shortId));
    }

    /** Adds a characteristic with the given properties (and a CCCD when it can notify or indicate). */
    protected void add(BluetoothGattService service, UUID id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(read(id));
        service.addCharacteristic(c);
    }

    /** Sends value as a notification (or indication) if the phone has enabled it. */
    protected void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = chars.get(characteristic);
        if (gatt != null && subscribed.contains(characteristic)) {
            BluetoothGatt g = gatt;
            main.post(() -> {
                c.setValue(value);
                app.onCharacteristicChanged(g, c, value);
            });
        }
    }

    /** Ends the connection from the device's side. */
    protected void disconnect() {
        if (gatt != null) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            main.post(() -> shadow.notifyDisconnection(mac));
        }
    }

    private void connected(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = Shadow.extract(g);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        chars.clear();
        subscribed.clear();
        for (BluetoothGattService s : services()) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                chars.put(c.getUuid(), c);
                shadow.allowCharacteristicNotification(c);
            }
        }
        if (answers) {
            gatt = g;
            main.post(() -> shadow.notifyConnection(mac));
        }
    }

    // The shadow calls these at once; each is handed on to the app's callback later, on the main looper.

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
        if (state == BluetoothGatt.STATE_DISCONNECTED && g == gatt) {
            gatt = null;
        }
        main.post(() -> app.onConnectionStateChange(g, status, state));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        main.post(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        byte[] now = read(c.getUuid());
        main.post(() -> {
            c.setValue(now);
            app.onCharacteristicRead(g, c, now, status);
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue().clone();
        main.post(() -> {
            c.setValue(value);
            app.onCharacteristicWrite(g, c, status);
            written(c.getUuid(), value);
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        UUID id = d.getCharacteristic().getUuid();
        boolean on = d.getValue() != null && d.getValue()[0] != 0;
        main.post(() -> {
            if (on) {
                subscribed.add(id);
            } else {
                subscribed.remove(id);
            }
            app.onDescriptorWrite(g, d, status);
            if (on) {
                subscribed(id);
            }
        });
    }
}

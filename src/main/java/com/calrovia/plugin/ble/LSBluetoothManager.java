/*
 * A singleton scans for BLE devices, connects the devices added to it and routes settings and
 * reads to connected trackers. searchDevice starts a scan. Its callback, onScanned, maps each
 * advertised set of service UUIDs to a protocol and device type and reports each matching address
 * once per search. pairDevice and startDeviceSync both go through connect, which picks a protocol
 * handler, replaces any old link under the same key and stores the new DeviceConnection. The
 * devices and connections maps use key(), the upper-case MAC without colons. Changes to scanning,
 * links and status run through onMain. Until initManager runs, adapter is null and searchDevice
 * does nothing.
 */
package com.calrovia.plugin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSDeviceSyncSetting;
import com.calrovia.plugin.ble.data.LSDeviceType;
import com.calrovia.plugin.ble.data.LSErrorCode;
import com.calrovia.plugin.ble.data.LSManagerStatus;
import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.data.tracker.ATWorkingMode;
import com.calrovia.plugin.ble.device.logic.push.PushMessage;
import com.calrovia.plugin.ble.device.proto.ProtocolHandler;
import com.calrovia.plugin.ble.device.proto.ProtocolTypeResolver;
import com.calrovia.plugin.ble.device.proto.bpm.BloodPressureProtocol;
import com.calrovia.plugin.ble.device.proto.filesync.A5DeviceProtocol;
import com.calrovia.plugin.ble.device.proto.filesync.A5TrackerProtocol;
import com.calrovia.plugin.ble.link.gatt.ConnectionMode;
import com.calrovia.plugin.ble.link.gatt.DeviceConnection;
import com.calrovia.plugin.ble.link.gatt.DisconnectReason;
import com.calrovia.plugin.ble.link.gatt.GattInitParams;
import com.calrovia.plugin.ble.utils.DataParseUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's entry point: scans, pairs trackers, keeps the added devices connected while syncing and
 * passes settings and reads to them. Devices are keyed by broadcast id (the MAC without colons), so
 * either form may be passed. Calls from other threads run on the main thread, where all listeners
 * are called too. A blood-pressure meter gets BloodPressureProtocol, an A5 device with local
 * burn-code data A5DeviceProtocol, any other tracker A5TrackerProtocol.
 */
public class LSBluetoothManager {
    /**
     * Created lazily in getInstance under the class lock, so concurrent first calls still get one
     * instance.
     */
    private static LSBluetoothManager instance;

    /**
     * onMain posts through this handler, and connect hands it to each protocol handler's init.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds devices given to addDevice, keyed by key(broadcast id). startDeviceSync walks this
     * map.
     */
    private final Map<String, LSDeviceInfo> devices = new ConcurrentHashMap<>();
    /**
     * At most one live link per key. connect replaces an entry, while deleteDevice and
     * stopDeviceSync remove entries.
     */
    private final Map<String, DeviceConnection> connections = new ConcurrentHashMap<>();
    /**
     * Holds the addresses already reported in the current search. searchDevice clears it.
     */
    private final Set<String> found = new HashSet<>();
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BroadcastReceiver receiver;
    /**
     * Volatile, so getManagerStatus sees the latest value even when called off the main thread.
     */
    private volatile LSManagerStatus status = LSManagerStatus.Free;
    private List<LSDeviceType> searchTypes;
    private OnSearchingListener searchListener;
    private OnSyncingListener syncListener;

    /**
     * searchDevice and stopSearch pass this same callback object, which is what lets stopScan end
     * the scan that startScan began.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) { onScanned(result); }
    };

    public static synchronized LSBluetoothManager getInstance() {
        if (instance == null) { instance = new LSBluetoothManager(); }
        return instance;
    }

    public void initManager(Context context) {
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold the caller's context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // adapter stays null when the Bluetooth service is missing. searchDevice checks for that
        // case.
        adapter = manager == null ? null : manager.getAdapter();
    }

    /** Stops scanning and syncing when Bluetooth is switched off. */
    public void registerBluetoothReceiver(Context context) {
        // Only the first call registers a receiver. Later calls are ignored, even with another
        // context.
        if (receiver != null) { return; }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A missing extra reads as -1, so only an explicit STATE_OFF stops scanning and
                // syncing.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    stopSearch();
                    stopDeviceSync();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33 the overload that takes an export flag is used. Older versions only have the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public LSManagerStatus getManagerStatus() { return status; }

    /** A serial number for a hex device id (null when it is not one). */
    public String toDeviceSN(String deviceId) { return DataParseUtils.toDeviceSn(deviceId); }

    /** Reports each advertising device of these types once, until stopSearch. */
    public void searchDevice(List<LSDeviceType> types, OnSearchingListener listener) {
        onMain(() -> {
            // With no adapter, or with Bluetooth off, the request is dropped and the listener gets
            // no call.
            if (adapter == null || !adapter.isEnabled()) {
                return;
            }
            // Runs inline here, since this code is already on the main thread. It stops any
            // earlier scan and resets Scanning to Free before the new scan sets it again.
            stopSearch();
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) { return; }
            searchTypes = types;
            searchListener = listener;
            found.clear();
            status = LSManagerStatus.Scanning;
            scanner.startScan(scanCallback);
        });
    }

    public void stopSearch() {
        onMain(() -> {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
                scanner = null;
            }
            if (status == LSManagerStatus.Scanning) { status = LSManagerStatus.Free; }
        });
    }

    private void onScanned(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // Every advertising device goes to onBluetoothDeviceFound before the type and duplicate
        // filtering below.
        if (searchListener == null || device == null) { return; }
        searchListener.onBluetoothDeviceFound(device);
        ScanRecord record = result.getScanRecord();
        List<UUID> uuids = new ArrayList<>();
        if (record != null && record.getServiceUuids() != null) {
            for (ParcelUuid u : record.getServiceUuids()) {
                uuids.add(u.getUuid());
            }
        }
        LSProtocolType protocol = ProtocolTypeResolver.getInstance().getProtocolType(uuids);
        // A5 maps to ActivityTracker, Standard to BloodPressureMeter, and anything else to
        // Unknown. So passing Unknown in the search types matches devices whose protocol was not
        // resolved.
        LSDeviceType type = protocol == LSProtocolType.A5 ? LSDeviceType.ActivityTracker
                : protocol == LSProtocolType.Standard ? LSDeviceType.BloodPressureMeter : LSDeviceType.Unknown;
        // The type is checked first, so a non-matching device is never recorded. found.add returns
        // false for an address already reported, which skips repeated advertisements.
        if (!searchTypes.contains(type) || !found.add(device.getAddress())) {
            return;
        }
        LSDeviceInfo info = new LSDeviceInfo();
        // Prefers the name in the advertisement over the name the system has cached for the
        // device.
        info.setDeviceName(record != null && record.getDeviceName() != null ? record.getDeviceName() : device.getName());
        info.setMacAddress(device.getAddress());
        // "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". The same value also serves as the device id.
        info.setBroadcastID(key(device.getAddress()));
        info.setDeviceId(info.getBroadcastID());
        info.setProtocolType(protocol.toString());
        info.setDeviceType(type.name());
        searchListener.onSearchResults(info);
    }

    /** Connects a tracker in pairing mode; pairing ends with listener.onStateChanged. */
    public void pairDevice(LSDeviceInfo device, OnPairingListener listener) {
        if (device == null) { return; }
        onMain(() -> {
            // connect replaces any link already open under this device's key, including a sync
            // link.
            status = LSManagerStatus.Pairing;
            connect(device, ConnectionMode.Pairing, listener);
        });
    }

    public void pushPairSetting(String mac, LSDevicePairSetting setting) {
        onMain(() -> {
            // The message is sent in whatever state the link is in. With no link under that key it
            // is dropped without notice.
            DeviceConnection c = connections.get(key(mac));
            if (c != null) { c.getProtocol().pushMessage(new PushMessage(setting)); }
        });
    }

    /** Writes a setting to a connected tracker; an ATFileSetting starts a firmware upgrade. */
    public void pushSyncSetting(String mac, LSDeviceSyncSetting setting, OnSettingListener listener) {
        onMain(() -> {
            // tracker returns null unless the link is ConnectSuccess with an A5TrackerProtocol. In
            // that case, or with a null setting, the listener receives code 3
            // (DeviceNotConnected).
            A5TrackerProtocol tracker = tracker(mac);
            if (tracker != null && setting != null) {
                tracker.pushSetting(setting, listener);
            } else if (listener != null) {
                listener.onFailure(LSErrorCode.DeviceNotConnected.getCode());
            }
        });
    }

    public void cancelFileUpdating(String mac, LSDeviceSyncSetting setting, OnSettingListener listener) {
        onMain(() -> {
            A5TrackerProtocol tracker = tracker(mac);
            // Without a connected tracker, nothing happens.
            if (tracker != null) { tracker.cancelUpgrade(); }
        });
    }

    public void readDeviceBattery(String mac, OnReadingListener listener) {
        onMain(() -> {
            A5TrackerProtocol tracker = tracker(mac);
            // When no tracker is connected the listener is never called.
            if (tracker != null) { tracker.readBattery(listener); }
        });
    }

    public LSConnectState checkConnectState(String broadcastId) {
        // Reads the concurrent map directly instead of going through onMain. A null or unknown id
        // reports Disconnect.
        DeviceConnection c = broadcastId == null ? null : connections.get(key(broadcastId));
        return c == null ? LSConnectState.Disconnect : c.getState();
    }

    public void addDevice(LSDeviceInfo device) {
        if (device == null) { return; }
        // Derives the broadcast id from the MAC when the caller left it unset. Adding the same key
        // again replaces the earlier entry, and nothing connects until startDeviceSync.
        if (device.getBroadcastID() == null) {
            device.setBroadcastID(key(device.getMacAddress()));
        }
        devices.put(key(device.getBroadcastID()), device);
    }

    /** Forgets a device (by MAC or broadcast id) and ends its link. */
    public void deleteDevice(String macOrBroadcastId) {
        onMain(() -> {
            devices.remove(key(macOrBroadcastId));
            // Both maps share the same key, so a MAC or a broadcast id removes the entry from each
            // of them.
            DeviceConnection c = connections.remove(key(macOrBroadcastId));
            if (c != null) { c.disconnect(DisconnectReason.Cancel); }
        });
    }

    /** Connects every added device; lost links are connected again until stopDeviceSync. */
    public void startDeviceSync(OnSyncingListener listener) {
        onMain(() -> {
            syncListener = listener;
            status = LSManagerStatus.Syncing;
            // Only devices with no link, or with a Disconnect link, are connected. Connecting,
            // ConnectSuccess and ConnectFailure links are left as they are. Existing links keep
            // the sync listener they were created with, because connect passes syncListener in
            // when the link is built.
            for (LSDeviceInfo device : devices.values()) {
                DeviceConnection c = connections.get(key(device.getBroadcastID()));
                if (c == null || c.getState() == LSConnectState.Disconnect) {
                    connect(device, ConnectionMode.Sync, null);
                }
            }
        });
    }

    /** Ends every link, pairing included; added devices stay added. */
    public void stopDeviceSync() {
        onMain(() -> {
            // Cancels every link, pairing links included, and then empties the map. The devices
            // map is untouched.
            for (DeviceConnection c : connections.values()) {
                c.disconnect(DisconnectReason.Cancel);
            }
            connections.clear();
            // A scan in progress keeps the Scanning status.
            if (status != LSManagerStatus.Scanning) { status = LSManagerStatus.Free; }
        });
    }

    private void connect(LSDeviceInfo device, ConnectionMode mode, OnPairingListener pairListener) {
        if (device.getBroadcastID() == null) {
            device.setBroadcastID(key(device.getMacAddress()));
        }
        String k = key(device.getBroadcastID());
        // The old link is cancelled before the new one is built, so two connections never share a
        // key.
        DeviceConnection old = connections.remove(k);
        if (old != null) { old.disconnect(DisconnectReason.Cancel); }
        String mac = device.getMacAddress();
        ProtocolHandler handler;
        // A blood-pressure meter is recognised either by its protocol name or by its type name, so
        // a device found by scan or one filled in by the app both qualify.
        if (LSProtocolType.Standard.toString().equals(device.getProtocolType())
                || LSDeviceType.BloodPressureMeter.name().equals(device.getDeviceType())) {
            handler = new BloodPressureProtocol(mac);
        } else if (mode == ConnectionMode.Sync && device.getBurnCodeData() != null) {
            device.setWorkingMode(ATWorkingMode.BurnCode);
            handler = new A5DeviceProtocol(mac);
        } else {
            device.setWorkingMode(mode == ConnectionMode.Pairing ? ATWorkingMode.Pairing : ATWorkingMode.Sync);
            handler = new A5TrackerProtocol(mac);
        }
        // Only Sync links receive the sync listener. pairListener is null for sync links because
        // startDeviceSync passes null.
        handler.init(context, mainHandler, new GattInitParams(mode, device, mode == ConnectionMode.Sync ? syncListener : null, pairListener));
        DeviceConnection c = new DeviceConnection(context, adapter, device, handler);
        connections.put(k, c);
        c.connect();
    }

    private A5TrackerProtocol tracker(String mac) {
        DeviceConnection c = mac == null ? null : connections.get(key(mac));
        // A link that is still Connecting, or one to a blood-pressure meter, gives null, so the
        // callers treat it as not connected.
        return c != null && c.getState() == LSConnectState.ConnectSuccess && c.getProtocol() instanceof A5TrackerProtocol
                ? (A5TrackerProtocol) c.getProtocol() : null;
    }

    private void onMain(Runnable r) {
        // On the main thread the work runs at once, before the caller returns. From any other
        // thread it is posted, so the caller returns first and the work runs later in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Locale.ROOT keeps upper-casing the same in every locale. For example "aa:bb:cc:dd:ee:ff"
     * becomes "AABBCCDDEEFF".
     */
    private static String key(String macOrBroadcastId) { return macOrBroadcastId == null ? "" : macOrBroadcastId.replace(":", "").toUpperCase(Locale.ROOT); }
}

/*
 * Drives the LSBluetoothManager instance end to end under Robolectric against SimTracker and
 * SimBloodPressureMeter devices. It covers search, pairing, sync, file delivery, settings, battery
 * reads, firmware upgrades and burn codes. Every listener appends what it receives to one seen
 * list, and tests assert on the whole list or on the slices that states and data pick out. Tests
 * call idle or idleFor after each step so queued main-looper work runs before the asserts. Because
 * m comes from getInstance, tearDown stops scanning and sync and deletes both test devices so
 * later tests start without them.
 */
package com.calrovia.plugin.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.calrovia.plugin.ble.data.LSConnectState;
import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSDevicePairSetting;
import com.calrovia.plugin.ble.data.LSDeviceType;
import com.calrovia.plugin.ble.data.LSManagerStatus;
import com.calrovia.plugin.ble.data.LSPairCommand;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.tracker.ATBatteryInfo;
import com.calrovia.plugin.ble.data.tracker.ATBurnCodeData;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.ATDeviceInfo;
import com.calrovia.plugin.ble.data.tracker.ATMoodBattery;
import com.calrovia.plugin.ble.data.tracker.ATMoodSummary;
import com.calrovia.plugin.ble.data.tracker.ATStepSummary;
import com.calrovia.plugin.ble.data.tracker.setting.ATControlState;
import com.calrovia.plugin.ble.data.tracker.setting.ATFileSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATMoodNameSetting;
import com.calrovia.plugin.ble.data.tracker.setting.ATStatusControlSetting;
import com.calrovia.sim.SimBloodPressureMeter;
import com.calrovia.sim.SimTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The SDK's jobs, driven through LSBluetoothManager as ProxyEventManager drives it, against simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class LSBluetoothManagerTest {
    /**
     * T and B are the MACs of the two simulated devices; TID and BID are the same addresses
     * without colons, which record uses as broadcast IDs and the manager reports back as IDs.
     */
    static final String T = "C0:11:22:33:44:55", TID = "C01122334455", B = "D0:66:77:88:99:AA", BID = "D066778899AA";
    final LSBluetoothManager m = LSBluetoothManager.getInstance();
    final Context app = RuntimeEnvironment.getApplication();
    final List<Object> seen = new ArrayList<>();
    /**
     * When set, the first progress report cancels the running file update, which lets a test stop
     * an upgrade partway through.
     */
    boolean cancel;
    final OnSyncingListener sync = new OnSyncingListener() {
        @Override
        public void onStateChanged(String id, LSConnectState state) { seen.add(id + " " + state); }
        @Override
        public void onActivityTrackerDataUpdate(String id, int type, ATDeviceData data) { seen.add(data); }
        @Override
        public void onBloodPressureDataUpdate(String id, LSBloodPressure bp) {
            // Blood pressure readings must be delivered on the main looper; this assertion fails
            // the test otherwise.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            seen.add(bp);
        }
    };
    final OnSettingListener setting = new OnSettingListener() {
        @Override
        public void onFailure(int code) { seen.add("failure " + code); }
        @Override
        public void onSuccess(String mac) { seen.add("success " + mac); }
        @Override
        public void onStateChanged(String mac, int state, int error) { seen.add(LSUpgradeState.getUpgradeState(state) + " " + error); }
        @Override
        public void onProgressUpdate(String mac, int value) {
            seen.add(value);
            if (cancel) { m.cancelFileUpdating(mac, null, this); }
        }
    };

    @Before
    public void setUp() {
        // The shadow adapter is enabled before initManager and registerBluetoothReceiver so the
        // manager starts with Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        m.initManager(app);
        m.registerBluetoothReceiver(app);
    }

    @After
    public void tearDown() {
        m.stopSearch();
        m.stopDeviceSync();
        m.deleteDevice(T);
        m.deleteDevice(B);
        // Idling lets the queued stops and deletions run before the next test.
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Builds the record an app would hold: the broadcast ID is the MAC without colons, and the
     * protocol and type strings choose A5 tracker or standard blood-pressure handling.
     */
    static LSDeviceInfo record(String mac, boolean tracker) {
        LSDeviceInfo d = new LSDeviceInfo();
        d.setMacAddress(mac);
        d.setBroadcastID(mac.replace(":", ""));
        d.setProtocolType(tracker ? "A5" : "Standard");
        d.setDeviceType(tracker ? "ActivityTracker" : "BloodPressureMeter");
        return d;
    }

    /** Connects a device for sync, as ProxyEventManager.connect does. */
    void sync(LSDeviceInfo d) {
        // Sync is stopped, then restarted with the device added; idling afterwards lets the
        // connection and any transfers finish before the caller asserts.
        m.stopDeviceSync();
        m.addDevice(d);
        m.startDeviceSync(sync);
        idle();
    }

    /** The link states reported for one device (devices other tests added may still be retried). */
    List<Object> states(String id) { return seen.stream().filter(o -> o instanceof String && ((String) o).startsWith(id)).collect(Collectors.toList()); }

    /**
     * Keeps only the tracker data objects, in delivery order.
     */
    List<Object> data() { return seen.stream().filter(o -> o instanceof ATDeviceData).collect(Collectors.toList()); }

    @Test
    public void searchReportsEachAdvertisingDeviceOnce() {
        // This tracker advertises before the search starts and again during it, yet it must be
        // reported only once.
        new SimTracker(T, "Band", "A5T1", 80);
        List<LSDeviceInfo> found = new ArrayList<>();
        m.searchDevice(List.of(LSDeviceType.ActivityTracker, LSDeviceType.BloodPressureMeter), new OnSearchingListener() {
            @Override
            public void onSearchResults(LSDeviceInfo d) { found.add(d); }
        });
        new SimBloodPressureMeter(B, "Cuff");
        new SimTracker(T, "Band", "A5T1", 80);
        idle();
        assertEquals(LSManagerStatus.Scanning, m.getManagerStatus());
        m.stopSearch();
        // This device advertises only after stopSearch, so it must not reach the listener, and
        // found stays at two.
        new SimBloodPressureMeter("D0:66:77:88:99:AB", "Late");
        idle();
        assertTrue(m.getManagerStatus() != LSManagerStatus.Scanning);
        assertEquals(2, found.size());
        LSDeviceInfo t = found.get(0), b = found.get(1);
        // For the tracker, the device ID equals the broadcast ID, which is the MAC without colons.
        assertEquals(List.of("Band", T, TID, TID, "A5", "ActivityTracker"), List.of(t.getDeviceName(), t.getMacAddress(),
                t.getBroadcastID(), t.getDeviceId(), t.getProtocolType(), t.getDeviceType()));
        assertEquals(List.of("Cuff", B, "Standard", "BloodPressureMeter"),
                List.of(b.getDeviceName(), b.getMacAddress(), b.getProtocolType(), b.getDeviceType()));
        // The serial number is derived from the broadcast ID, and the test pins the exact string.
        assertEquals("211179820762197", m.toDeviceSN(TID));
    }

    @Test
    public void pairingAnswersReachTheTrackerAndItsResultTheListener() {
        SimTracker tracker = new SimTracker(T, "Band", "A5T1", 80);
        m.pairDevice(record(T, true), new OnPairingListener() {
            @Override
            public void onMessageUpdate(String mac, LSDevicePairSetting s) {
                seen.add(s.getPairCmd());
                // DeviceIdRequest is answered with the colon-free MAC and every other command with
                // TRUE; each answer goes back through pushPairSetting.
                s.setObj(s.getPairCmd() == LSPairCommand.DeviceIdRequest ? mac.replace(":", "") : Boolean.TRUE);
                m.pushPairSetting(mac, s);
            }

            @Override
            public void onStateChanged(LSDeviceInfo d, int status) { seen.add(status); }
        });
        idle();
        // Two pairing commands arrive in order, then status 0 from onStateChanged.
        assertEquals(List.of(LSPairCommand.DeviceIdRequest, LSPairCommand.PairRequest, 0), seen);
        assertEquals(TID, tracker.pairedId);
        // Pairing leaves the tracker disconnected rather than syncing.
        assertEquals(LSConnectState.Disconnect, m.checkConnectState(TID));
    }

    @Test
    public void syncConnectsAddedDevicesUntilStoppedOrDeleted() {
        new SimTracker(T, "Band", "A5T1", 80);
        sync(record(T, true));
        assertEquals(LSConnectState.ConnectSuccess, m.checkConnectState(TID));
        m.stopDeviceSync();
        idle();
        assertEquals(LSConnectState.Disconnect, m.checkConnectState(TID));
        m.startDeviceSync(sync);
        idle();
        m.deleteDevice(T);
        m.startDeviceSync(sync);
        idle();
        String c = TID + " Connecting", s = TID + " ConnectSuccess", d = TID + " Disconnect";
        // The expected states show two full connect cycles: restarting after stopDeviceSync
        // reconnects, but restarting after deleteDevice adds nothing.
        assertEquals(List.of(c, s, d, c, s, d), states(TID));
    }

    @Test
    public void trackerFilesArriveParsed() {
        // Two step records an hour (3600 s) apart and one mood record are queued before the sync
        // starts.
        SimTracker tracker = new SimTracker(T, "Band", "A5T1", 15).steps(1700000000L, 4200).steps(1700003600L, 380).mood(1700000100L, 3);
        tracker.firmware = "2.1.0";
        sync(record(T, true));
        List<Object> data = data();
        // Four objects arrive in order: device info, step summary, mood summary, and a mood
        // battery report.
        assertEquals(4, data.size());
        assertEquals("2.1.0", ((ATDeviceInfo) data.get(0)).getFirmwareVersion());
        assertEquals(T, ((ATDeviceInfo) data.get(0)).getDeviceMac());
        ATStepSummary steps = (ATStepSummary) data.get(1);
        assertEquals(TID, steps.getBroadcastId());
        // Times come back as doubles of seconds, so 1700000000 reads as 1.7e9.
        assertEquals(List.of(4200, 380, 1.7e9, 1700003600.0), List.of(steps.getSteps().get(0).getStep(),
                steps.getSteps().get(1).getStep(), steps.getSteps().get(0).getUtc(), steps.getSteps().get(1).getUtc()));
        ATMoodSummary.Item mood = ((ATMoodSummary) data.get(2)).getItems().get(0);
        assertEquals(List.of(3, 1700000100.0), List.of(mood.getValue(), mood.getUtc()));
        assertTrue(data.get(3) instanceof ATMoodBattery);
    }

    @Test
    public void stalledFileSessionTimesOutAndTheSyncGoesOn() {
        SimTracker tracker = new SimTracker(T, "Band", "A5T1", 80).steps(1700000000L, 10);
        // With stalls set, the tracker stalls its file session, so the first idle delivers no
        // data.
        tracker.stalls = true;
        sync(record(T, true));
        assertEquals(List.of(), data());
        // Five seconds of simulated time let the session timeout fire and the sync carry on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The tracker keeps a file the app cancelled and sends it again after the others.
        List<Object> data = data();
        assertEquals(2, data.size());
        assertTrue(data.get(0) instanceof ATStepSummary && data.get(1) instanceof ATDeviceInfo);
    }

    @Test
    public void bloodPressureReadingsReachTheSyncListener() {
        // The second reading has no pulse and no timestamp, so it tests the defaults.
        new SimBloodPressureMeter(B, "Cuff").reading(128.5, 82, 71.0, 1700000000L).reading(117, 76, null, null);
        double start = System.currentTimeMillis() / 1000.0;
        sync(record(B, false));
        List<LSBloodPressure> bp = seen.stream().filter(o -> o instanceof LSBloodPressure).map(o -> (LSBloodPressure) o).collect(Collectors.toList());
        assertEquals(2, bp.size());
        // A systolic of 128.5 is reported as 129, and a pulse of 71.0 as 71.
        assertEquals(List.of(129, 82, 71, 1.7e9), List.of(bp.get(0).getSystolic(), bp.get(0).getDiastolic(), bp.get(0).getPulseRate(), bp.get(0).getUtc()));
        // A missing pulse is reported as 0.
        assertEquals(List.of(117, 76, 0), List.of(bp.get(1).getSystolic(), bp.get(1).getDiastolic(), bp.get(1).getPulseRate()));
        // A missing timestamp is filled with a time no earlier than the test's start, compared in
        // whole seconds.
        assertTrue(bp.get(1).getUtc() >= Math.floor(start));
        // The device is deleted by broadcast ID rather than by MAC, and after ten simulated
        // seconds it must not have reconnected.
        m.deleteDevice(BID);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of(BID + " Connecting", BID + " ConnectSuccess", BID + " Disconnect"), states(BID));
    }

    @Test
    public void settingsAreAcknowledgedOrRefusedByTheTracker() {
        SimTracker tracker = new SimTracker(T, "Band", "A5T1", 80);
        // A stored pair ID lets the reset show its effect, and the eight-character limit makes the
        // 13-character mood name too long.
        tracker.pairedId = "0A0B0C0D0E0F";
        tracker.maxNameLength = 8;
        sync(record(T, true));
        // Clearing drops the connection states so only the two setting results remain.
        seen.clear();
        m.pushSyncSetting(T, new ATStatusControlSetting(ATControlState.Reset.getState()), setting);
        idle();
        m.pushSyncSetting(T, new ATMoodNameSetting("Much too long"), setting);
        idle();
        // The reset succeeds and clears the pairing; the long name is refused with code 2, and the
        // name stays Band.
        assertEquals(List.of("success " + T, "failure 2"), seen);
        assertNull(tracker.pairedId);
        assertEquals("Band", tracker.name);
    }

    @Test
    public void batteryIsReadFromTheTracker() {
        SimTracker tracker = new SimTracker(T, "Band", "A5T1", 80);
        sync(record(T, true));
        // The level is set after the connection, so the 42 can only come from a read made after
        // sync.
        tracker.battery = 42;
        m.readDeviceBattery(T, new OnReadingListener() {
            @Override
            public void onDeviceBatteryInfoUpdate(String mac, ATBatteryInfo info) { seen.add(mac + " " + info.getBattery()); }
        });
        idle();
        // Only the last entry is checked, since the sync has already added its own events.
        assertEquals(T + " 42", seen.get(seen.size() - 1));
    }

    /**
     * Copies a packaged asset into the cache directory, because the file setting takes a File.
     */
    File asset(String name) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (InputStream in = app.getAssets().open(name)) {
            Files.write(f.toPath(), in.readAllBytes());
        }
        return f;
    }

    @Test
    public void firmwareFileIsInstalledOverDfu() throws Exception {
        new SimTracker(T, "Band", "A5T1", 80);
        sync(record(T, true));
        seen.clear();
        ATFileSetting file = new ATFileSetting();
        file.setFile(asset("tracker_fw.lsf"));
        m.pushSyncSetting(T, file, setting);
        // Idling runs the whole upgrade; the seven progress values expected below are k × 100 / 7
        // truncated, for k = 1 to 7.
        idle();
        // After activation the tracker restarts on the new image.
        assertEquals(List.of("Upgrading 0", 14, 28, 42, 57, 71, 85, 100, "UpgradeSuccess 0", TID + " Disconnect"), seen);
    }

    @Test
    public void badFirmwareFileFailsAndCancelStopsAnUpgrade() throws Exception {
        new SimTracker(T, "Band", "A5T1", 80);
        sync(record(T, true));
        seen.clear();
        ATFileSetting bad = new ATFileSetting();
        bad.setFile(new File(app.getCacheDir(), "bad.lsf"));
        // The file starts with LSF1 but holds no valid firmware, so it fails with error 2 without
        // ever reporting Upgrading.
        Files.write(bad.getFile().toPath(), "LSF1 but not firmware".getBytes());
        m.pushSyncSetting(T, bad, setting);
        ATFileSetting good = new ATFileSetting();
        good.setFile(asset("tracker_fw.lsf"));
        // With cancel set, the first progress report, 14, cancels the good upgrade, and nothing
        // follows it.
        cancel = true;
        m.pushSyncSetting(T, good, setting);
        idle();
        assertEquals(List.of("UpgradeFailure 2", "Upgrading 0", 14), seen);
        // A cancel before the download has started holds too.
        cancel = false;
        m.pushSyncSetting(T, good, setting);
        // Cancelling right after the push, before idling, means seen gains nothing from this
        // upgrade.
        m.cancelFileUpdating(T, good, setting);
        idle();
        assertEquals(List.of("UpgradeFailure 2", "Upgrading 0", 14), seen);
    }

    @Test
    public void matchingBurnCodeIsReportedAndTheLinkEnded() {
        new SimTracker(T, "Band", "A5T1", 64).burnCode("04", TID, "0A0B");
        LSDeviceInfo d = record(T, true);
        // The record's values are lower case while the tracker's are upper case, so the match has
        // to ignore case.
        d.setBurnCodeData(new ATBurnCodeData(TID.toLowerCase(), "0a0b", "04"));
        sync(d);
        // Only the burn code data is delivered, equal to the record's own, with its state set true
        // and the tracker's battery of 64.
        assertEquals(List.of(d.getBurnCodeData()), data());
        assertEquals(List.of(true, 64), List.of(d.getBurnCodeData().isState(), d.getBurnCodeData().getBattery()));
        // Once the burn code is reported, the link is ended.
        assertEquals(List.of(TID + " Connecting", TID + " ConnectSuccess", TID + " Disconnect"), states(TID));
    }

    @Test
    public void mismatchedBurnCodeIsWrittenToTheDevice() {
        // The tracker holds a different ID and different data, so the sync must overwrite them
        // with the record's values.
        SimTracker tracker = new SimTracker(T, "Band", "A5T1", 64).burnCode("04", "0A0B0C0D0E0F", "FFFF");
        LSDeviceInfo d = record(T, true);
        d.setBurnCodeData(new ATBurnCodeData(TID, "0A0B", "04"));
        sync(d);
        assertEquals(List.of(TID, "0A0B"), List.of(tracker.burnId, tracker.burnData));
        // The link stays up right after the write and is dropped within two simulated seconds.
        assertEquals(LSConnectState.ConnectSuccess, m.checkConnectState(TID));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LSConnectState.Disconnect, m.checkConnectState(TID));
    }
}

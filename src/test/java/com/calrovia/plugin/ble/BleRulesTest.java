/*
 * Exercises the BLE layer's low-level rules without a real device. A5 frames are built with
 * A5ProtoDecoder.encodePackage and fed back to decodePackage in pieces. Tracker and blood-pressure
 * payloads are parsed from literal byte arrays. A FirmwareUpgrade is stepped by hand: its listener
 * records each DFU write as hex in writes and keeps the latest in last, so ack can echo that write
 * back as a write result and note can play a control-point notification. run captures only the
 * writes that one such event causes, and upgrade() must run before ack or note because it sets
 * dfu.
 */
package com.calrovia.plugin.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrovia.plugin.ble.data.LSDeviceInfo;
import com.calrovia.plugin.ble.data.LSUpgradeState;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.device.proto.DfuCallback;
import com.calrovia.plugin.ble.device.proto.DfuUuids;
import com.calrovia.plugin.ble.device.proto.ProtocolDataListener;
import com.calrovia.plugin.ble.device.proto.ProtocolMessage;
import com.calrovia.plugin.ble.device.proto.A5.parser.A5ProtoDecoder;
import com.calrovia.plugin.ble.device.proto.bpm.BloodPressureProtocol;
import com.calrovia.plugin.ble.device.proto.dfu.FirmwareUpgrade;
import com.calrovia.plugin.ble.device.proto.dfu.UpgradeListener;
import com.calrovia.plugin.ble.link.gatt.GattOperationResult;
import com.calrovia.plugin.ble.utils.BleDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The rules the BLE jobs rest on: framing, payload and value decoding, and the DFU step gating. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    static final String MAC = "C0:11:22:33:44:55";

    /**
     * Narrows each int to a byte so values 0x80 and above need no casts; anything outside 0..255
     * keeps only its low eight bits.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) { b[i] = (byte) v[i]; }
        return b;
    }

    @Test
    public void a5FramesEndInACrc32ThatTheDecoderChecks() {
        // One string per decoded message, in arrival order, so a single assertion checks both what
        // was delivered and that nothing arrived early.
        List<String> got = new ArrayList<>();
        A5ProtoDecoder codec = new A5ProtoDecoder(MAC, new ProtocolDataListener() {
            @Override
            public void onLoginReceived(String mac, ProtocolMessage m) { got.add("login " + m.getMessageId() + " " + m.isSuccess()); }

            @Override
            public void onDataReceived(String mac, ProtocolMessage m) {
                got.add(m.getMessageId() + " " + m.getCmdVersion() + " " + m.getCommandId() + " " + m.isSuccess()
                        + " " + BleDataUtils.toHex(m.getPayload(), 0, m.getPayload().length));
            }
        });
        // The expected frame is message id 8001, version AA01, payload length 2, the two payload
        // bytes, then four trailing check bytes that the decoder verifies, as the damaged login
        // below shows.
        byte[] frame = codec.encodePackage("8001", bytes(0x02, 0x01), "AA01");
        assertArrayEquals(bytes(0x80, 0x01, 0xAA, 0x01, 2, 0x02, 0x01, 0x1A, 0xB8, 0x80, 0x01), frame);
        // A frame split over two notifications, then a login with a damaged check byte.
        codec.decodePackage(DfuUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, Arrays.copyOf(frame, 6), "AA01");
        // Six of the eleven bytes are not a whole frame, so the decoder holds them and reports
        // nothing yet.
        assertEquals(List.of(), got);
        // The remaining five bytes complete the frame, which is then delivered through
        // onDataReceived.
        codec.decodePackage(DfuUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, Arrays.copyOfRange(frame, 6, 11), "AA01");
        byte[] login = codec.encodePackage("0007", bytes(0x01, 1, 2, 3, 4, 5, 6), "AA01");
        // Bumping the last check byte makes the check fail; the login is still reported, but with
        // isSuccess false instead of being dropped.
        login[login.length - 1]++;
        codec.decodePackage(DfuUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, login, "AA01");
        // The data entry shows command id 02, which is the first payload byte, and a payload field
        // holding the six bytes that follow the length byte.
        assertEquals(List.of("8001 AA01 02 true 02011AB88001", "login 0007 false"), got);
    }

    @Test
    public void malformedTrackerPayloadsParseToNull() {
        // Each of these arrays, including the empty one, must come back null rather than as a
        // partly filled object.
        assertNull(ATDataProfile.parseData(bytes(0x52, 0, 0, 0, 1, 0, 0, 0), MAC));
        assertNull(ATDataProfile.parseData(bytes(0x53), MAC));
        assertNull(ATDataProfile.parseData(bytes(0x54, 10, 11), MAC));
        assertNull(ATDataProfile.parseData(bytes(0x62, 4, 50, 1, 2, 3, 4, 5, 6), MAC));
        assertNull(ATDataProfile.parseData(bytes(0x7F, 1), MAC));
        assertNull(ATDataProfile.parseData(new byte[0], MAC));
    }

    @Test
    public void sfloatValuesKeepExponentSignAndSpecialValues() {
        // Values are little-endian 16-bit words: the top four bits are a signed exponent and the
        // low twelve a signed mantissa. B5 F4 reads as F4B5, with exponent -1 and mantissa 0x4B5 =
        // 1205, giving 120.5.
        assertEquals(120.5f, BleDataUtils.toSFloat(bytes(0xB5, 0xF4), 0), 1e-4f);
        // 0FFE has exponent 0 and mantissa 0xFFE, which is -2 as a signed 12-bit value.
        assertEquals(-2f, BleDataUtils.toSFloat(bytes(0xFE, 0x0F), 0), 0f);
        // 2048 has exponent 2 and mantissa 0x048 = 72, so the result is 72 × 100 = 7200.
        assertEquals(7200f, BleDataUtils.toSFloat(bytes(0x48, 0x20), 0), 0f);
        // 07FF and 07FE are reserved codes that must map to NaN and positive infinity instead of
        // ordinary numbers.
        assertTrue(Float.isNaN(BleDataUtils.toSFloat(bytes(0xFF, 0x07), 0)));
        assertEquals(Float.POSITIVE_INFINITY, BleDataUtils.toSFloat(bytes(0xFE, 0x07), 0), 0f);
        // kPa readings (flag bit 0) are converted; an unreadable pressure drops the reading.
        LSBloodPressure kpa = BloodPressureProtocol.parseMeasurement(bytes(1, 0xA0, 0xF0, 0x6B, 0xF0, 0x80, 0xF0));
        assertEquals(List.of(120, 80), List.of(kpa.getSystolic(), kpa.getDiastolic()));
        // With flag 0 the systolic word is the NaN code 07FF, so parseMeasurement returns null
        // instead of a reading.
        assertNull(BloodPressureProtocol.parseMeasurement(bytes(0, 0xFF, 0x07, 80, 0, 90, 0)));
    }

    /**
     * Shared DFU state: writes holds the hex of the writes since the last run, states the reported
     * upgrade states, last the most recent write so ack can echo it, and dfu the upgrade's
     * callback.
     */
    final List<String> writes = new ArrayList<>();
    final List<LSUpgradeState> states = new ArrayList<>();
    byte[] last;
    DfuCallback dfu;

    /** The DFU writes that action makes, as hex. */
    String run(Runnable action) {
        // Clearing first means the returned string covers only what the action itself wrote.
        writes.clear();
        action.run();
        return String.join(" ", writes);
    }

    /**
     * Reports the last write as a successful write to the packet characteristic, which is what
     * lets the upgrade take its next step.
     */
    void ack() { dfu.onCharacteristicWrite(DfuUuids.DEVICE_DFU_SERVICE_UUID, DfuUuids.DEVICE_DFU_PACKET_UUID, last, new GattOperationResult(true, 0)); }

    /**
     * Returns the notification as a Runnable instead of sending it, so it can be handed to run.
     */
    Runnable note(int... v) { return () -> dfu.onCharacteristicChanged(DfuUuids.DEVICE_DFU_SERVICE_UUID, DfuUuids.DEVICE_DFU_CONTROL_POINT_UUID, bytes(v)); }

    /** An upgrade to one 150-byte image, its writes recorded. */
    FirmwareUpgrade upgrade() throws Exception {
        LSDeviceInfo device = new LSDeviceInfo();
        device.setModelNumber("M1");
        // The header holds LSF1, then bytes naming M1 (the model number set above) and APP, then
        // the image length 150 as a little-endian int, followed by 150 zero bytes.
        ByteBuffer lsf = ByteBuffer.allocate(160 + 150).order(ByteOrder.LITTLE_ENDIAN)
                .put("LSF1".getBytes()).put(bytes(2, 'M', '1', 4, 3, 'A', 'P', 'P', 1, 0, 0)).putInt(150).put(new byte[150]);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "m1.lsf");
        // Only the bytes put so far are saved, not the whole 310-byte buffer, so the file ends
        // right after the image.
        Files.write(file.toPath(), Arrays.copyOf(lsf.array(), lsf.position()));
        FirmwareUpgrade upgrade = new FirmwareUpgrade(new UpgradeListener() {
            @Override
            public void onProgress(int progress) { }

            @Override
            public void onUpgradeState(LSUpgradeState state, int errorCode) { states.add(state); }

            @Override
            public void writeData(byte[] data, UUID characteristic, int writeType) {
                last = data;
                writes.add(BleDataUtils.toHex(data, 0, data.length));
            }

            @Override
            public LSDeviceInfo getCurrentDevice() { return device; }
        }, MAC, file);
        // The tests drive the upgrade through this callback, so it is kept for ack and note.
        dfu = upgrade.getCallback();
        return upgrade;
    }

    @Test
    public void dfuStepsWaitForBothSignalsAndPacketsPauseEverySixth() throws Exception {
        FirmwareUpgrade upgrade = upgrade();
        assertEquals("0104", run(upgrade::startDownload));
        // The write result for 0104 sends the image size: 96000000 is 150 as a little-endian int,
        // followed by the APP bytes from the header.
        assertEquals("96000000415050", run(this::ack));
        // Size, data end and validate each need the write result and the device's notification, in either order.
        assertEquals("", run(note(0x10, 0x01, 0x01)));
        // The notification arrived first, so this write result completes the size step and sends
        // the next command.
        assertEquals("080600", run(this::ack));
        // The write result for 080600 needs no notification and sends 03 straight away.
        assertEquals("03", run(this::ack));
        // Each write result sends the next 20-byte packet (40 hex characters); six packets cover
        // 120 of the 150 bytes.
        for (int packet = 1; packet <= 6; packet++) {
            assertEquals(40, run(this::ack).length());
        }
        // The sixth packet's write result waits for the device's receipt notification (0x11).
        assertEquals("", run(this::ack));
        // The receipt's 120 matches the six 20-byte packets sent so far, and it releases packet
        // seven, bytes 120 to 139.
        assertEquals(40, run(note(0x11, 120, 0, 0, 0)).length());
        // The last packet carries only the remaining 10 bytes, which is 20 hex characters.
        assertEquals(20, run(this::ack).length());
        assertEquals("", run(this::ack));
        assertEquals("04", run(note(0x10, 0x03, 0x01)));
        // This notification comes before the write result for 04, so the step waits for the ack
        // below.
        assertEquals("", run(note(0x10, 0x04, 0x01)));
        assertEquals("05", run(this::ack));
        // The write result for 05 finishes the upgrade and reports UpgradeSuccess.
        run(this::ack);
        assertEquals(List.of(LSUpgradeState.Upgrading, LSUpgradeState.UpgradeSuccess), states);
    }

    @Test
    public void dfuReceiptBeforeAWriteResultSendsNothingAndAFailedWriteEndsTheUpgrade() throws Exception {
        FirmwareUpgrade upgrade = upgrade();
        // These steps bring the upgrade to the same point as the first test: six packets sent,
        // with the sixth packet's write result still pending.
        run(upgrade::startDownload);
        run(this::ack);
        run(note(0x10, 0x01, 0x01));
        run(this::ack);
        run(this::ack);
        for (int packet = 1; packet <= 6; packet++) {
            run(this::ack);
        }
        // The receipt comes before the sixth packet's write result, so only that result sends the next packet.
        assertEquals("", run(note(0x11, 120, 0, 0, 0)));
        // The receipt has already arrived, so the pending write result now sends packet seven.
        assertEquals(40, run(this::ack).length());
        // A failed write result ends the upgrade with UpgradeFailure and sends nothing.
        assertEquals("", run(() -> dfu.onCharacteristicWrite(DfuUuids.DEVICE_DFU_SERVICE_UUID, DfuUuids.DEVICE_DFU_PACKET_UUID, last, new GattOperationResult(false, 0))));
        // Once the upgrade has failed, later write results send nothing.
        assertEquals("", run(this::ack));
        assertEquals(List.of(LSUpgradeState.Upgrading, LSUpgradeState.UpgradeFailure), states);
    }
}

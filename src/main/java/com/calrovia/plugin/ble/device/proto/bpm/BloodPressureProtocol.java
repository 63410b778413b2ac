package com.calrovia.plugin.ble.device.proto.bpm;

import com.calrovia.plugin.ble.data.LSProtocolType;
import com.calrovia.plugin.ble.data.bpm.LSBloodPressure;
import com.calrovia.plugin.ble.device.proto.DfuUuids;
import com.calrovia.plugin.ble.device.proto.ProtocolHandler;
import com.calrovia.plugin.ble.link.gatt.ConnectStateMapper;
import com.calrovia.plugin.ble.link.gatt.DeviceConnection;
import com.calrovia.plugin.ble.link.gatt.GattServiceInfo;
import com.calrovia.plugin.ble.utils.BleDataUtils;
import com.calrovia.plugin.ble.utils.CharacteristicUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

/** Handler for meters with the standard Blood Pressure service: enables 0x2A35 indications and reports each measurement. */
public class BloodPressureProtocol extends ProtocolHandler {
    private static final double KPA_TO_MMHG = 7.50062;

    public BloodPressureProtocol(String mac) { super(mac); }

    @Override
    public void onConnected(DeviceConnection connection, GattServiceInfo services, int errorCode) {
        super.onConnected(connection, services, errorCode);
        callbackConnectState(ConnectStateMapper.ConnectSuccess);
        services.setCharacteristics(CharacteristicUtils.buildCharacteristicQueue(services.getGattServices(), LSProtocolType.Standard));
        enableCharacteristic(Collections.singletonList("2A35"), services.getCharacteristics());
    }

    @Override
    protected void postCharacteristicChange(UUID service, UUID characteristic, byte[] value) {
        LSBloodPressure reading = DfuUuids.BLOOD_PRESSURE_MEASUREMENT_UUID.equals(characteristic) ? parseMeasurement(value) : null;
        if (reading != null && syncListener != null) { syncListener.onBloodPressureDataUpdate(mDeviceInfo.getBroadcastID(), reading); }
    }

    /**
     * A Blood Pressure Measurement value: flags (bit 0 kPa, bit 1 time stamp, bit 2 pulse rate),
     * systolic, diastolic and mean arterial pressure as SFLOAT, then the optional time stamp (year u16
     * LE, month, day, hours, minutes, seconds; local time) and pulse rate (SFLOAT). Without a time
     * stamp the reading is dated now. Null when too short or a pressure is not a number.
     */
    public static LSBloodPressure parseMeasurement(byte[] v) {
        if (v == null || v.length < 7) { return null; }
        int flags = v[0];
        double unit = (flags & 1) != 0 ? KPA_TO_MMHG : 1;
        float systolic = BleDataUtils.toSFloat(v, 1);
        float diastolic = BleDataUtils.toSFloat(v, 3);
        double utc = System.currentTimeMillis() / 1000.0;
        int i = 7;
        if ((flags & 2) != 0) {
            if (v.length < i + 7) { return null; }
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set((v[i] & 0xFF) | (v[i + 1] & 0xFF) << 8, v[i + 2] - 1, v[i + 3], v[i + 4], v[i + 5], v[i + 6]);
            utc = c.getTimeInMillis() / 1000.0;
            i += 7;
        }
        int pulse = 0;
        if ((flags & 4) != 0 && v.length >= i + 2 && !Float.isNaN(BleDataUtils.toSFloat(v, i))) {
            pulse = Math.round(BleDataUtils.toSFloat(v, i));
        }
        if (Float.isNaN(systolic) || Float.isNaN(diastolic)) {
            return null;
        }
        return new LSBloodPressure((int) Math.round(systolic * unit), (int) Math.round(diastolic * unit), pulse, utc);
    }
}

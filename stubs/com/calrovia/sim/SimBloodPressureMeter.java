// Stands in for a real blood-pressure meter: the standard Blood Pressure service (0x1810). Once the
// phone enables indications on the measurement characteristic (0x2A35) the meter sends each reading
// it holds (IEEE-11073 SFLOAT values, with time stamp and pulse rate when the reading has them) once,
// then ends the connection, as meters do after an upload.
package com.calrovia.sim;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class SimBloodPressureMeter extends SimDevice {
    private final List<double[]> readings = new ArrayList<>();

    public SimBloodPressureMeter(String mac, String name) {
        super(mac, name, 0x1810);
    }

    /** Stores a reading in mmHg; pulse (beats per minute) and utc (seconds, local clock) may be null. */
    public SimBloodPressureMeter reading(double systolic, double diastolic, Double pulse, Long utc) {
        readings.add(new double[]{systolic, diastolic, pulse == null ? Double.NaN : pulse, utc == null ? Double.NaN : utc});
        return this;
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService s = new BluetoothGattService(uuid(0x1810), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(s, uuid(0x2A35), BluetoothGattCharacteristic.PROPERTY_INDICATE);
        return List.of(s);
    }

    @Override
    protected void subscribed(UUID characteristic) {
        for (double[] r : readings) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write((Double.isNaN(r[3]) ? 0 : 2) | (Double.isNaN(r[2]) ? 0 : 4));
            sfloat(b, r[0]);
            sfloat(b, r[1]);
            sfloat(b, r[1] + (r[0] - r[1]) / 3);
            if (!Double.isNaN(r[3])) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis((long) r[3] * 1000);
                int year = c.get(Calendar.YEAR);
                b.writeBytes(new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                        (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                        (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)});
            }
            if (!Double.isNaN(r[2])) {
                sfloat(b, r[2]);
            }
            notify(characteristic, b.toByteArray());
        }
        readings.clear();
        disconnect();
    }

    /** IEEE-11073 16-bit SFLOAT, little-endian: 4-bit exponent, 12-bit mantissa (one decimal kept). */
    private static void sfloat(ByteArrayOutputStream b, double v) {
        int exp = v == Math.rint(v) ? 0 : -1;
        int raw = (exp & 0xF) << 12 | (int) Math.round(exp == 0 ? v : v * 10) & 0xFFF;
        b.write(raw);
        b.write(raw >> 8);
    }
}

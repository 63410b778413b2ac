// Stands in for a real blood-pressure meter: the standard Blood Pressure service (0x1810). Once the
// phone enables indications on the measurement characteristic (0x2A35) the meter sends each reading
// it holds (IEEE-11073 SFLOAT values, with time stamp and pulse rate when the reading has them) and
// then ends the connection, as meters do after uploading.
package com.calrovia.sim;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class SimBloodPressureMeter extends SimDevice {
    static final UUID MEASUREMENT = uuid(0x2A35);
    private final List<double[]> readings = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();

    public SimBloodPressureMeter(String mac, String name) {
        super(mac, name, 0x1810);
    }

    /** Stores a reading in mmHg; pulse (beats per minute) and utc (seconds) may be null. */
    public SimBloodPressureMeter reading(double systolic, double diastolic, Double pulse, Long utc) {
        readings.add(pulse == null ? new double[]{systolic, diastolic} : new double[]{systolic, diastolic, pulse});
        times.add(utc);
        return this;
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService s = new BluetoothGattService(uuid(0x1810), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(s, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        return List.of(s);
    }

    @Override
    protected void subscribed(UUID characteristic) {
        for (int i = 0; i < readings.size(); i++) {
            double[] r = readings.get(i);
            Long utc = times.get(i);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write((utc != null ? 2 : 0) | (r.length > 2 ? 4 : 0));
            sfloat(b, r[0]);
            sfloat(b, r[1]);
            sfloat(b, r[1] + (r[0] - r[1]) / 3);
            if (utc != null) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(utc * 1000);
                int year = c.get(Calendar.YEAR);
                b.writeBytes(new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1),
                        (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                        (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)});
            }
            if (r.length > 2) {
                sfloat(b, r[2]);
            }
            notify(MEASUREMENT, b.toByteArray());
        }
        disconnect();
    }

    /** IEEE-11073 16-bit SFLOAT, little-endian: 4-bit exponent, 12-bit mantissa (one decimal kept). */
    private static void sfloat(ByteArrayOutputStream b, double v) {
        int exp = v == Math.rint(v) ? 0 : -1;
        int mantissa = (int) Math.round(exp == 0 ? v : v * 10);
        int raw = ((exp & 0xF) << 12) | (mantissa & 0xFFF);
        b.write(raw);
        b.write(raw >> 8);
    }
}

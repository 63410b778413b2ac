package com.calrovia.plugin.ble.data.bpm;

/** One blood-pressure reading in mmHg, pulse in beats per minute, utc in seconds. */
public class LSBloodPressure {
    private final int systolic, diastolic, pulseRate;
    private final double utc;

    public LSBloodPressure(int systolic, int diastolic, int pulseRate, double utc) {
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulseRate = pulseRate;
        this.utc = utc;
    }

    public int getSystolic() { return systolic; }
    public int getDiastolic() { return diastolic; }
    public int getPulseRate() { return pulseRate; }
    public double getUtc() { return utc; }
}

/*
 * Holds the step counts that ATDataProfile decodes from a 0x52 payload, one Item per 8-byte
 * record, in payload order; the list is kept as passed.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.util.List;

/** Step counts, each with the utc (seconds) it was taken. */
public class ATStepSummary extends ATDeviceData {
    public static final int TYPE = 0x52;
    private final List<Item> steps;

    public ATStepSummary(List<Item> steps) {
        super(TYPE);
        this.steps = steps;
    }

    public List<Item> getSteps() { return steps; }

    public static class Item {
        /**
         * Signed, because it is read with ByteBuffer.getInt, unlike utc, which is masked to
         * unsigned first.
         */
        private final int step;
        private final double utc;

        public Item(int step, double utc) {
            this.step = step;
            this.utc = utc;
        }

        public int getStep() { return step; }
        public double getUtc() { return utc; }
    }
}

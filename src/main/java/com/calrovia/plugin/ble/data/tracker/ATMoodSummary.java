/*
 * Holds the mood readings that ATDataProfile decodes from a 0x53 payload, one Item per 5-byte
 * record, in payload order; the list is kept as passed.
 */
package com.calrovia.plugin.ble.data.tracker;

import java.util.List;

/** Mood values, each with the utc (seconds) it was recorded. */
public class ATMoodSummary extends ATDeviceData {
    public static final int TYPE = 0x53;
    private final List<Item> items;

    public ATMoodSummary(List<Item> items) {
        super(TYPE);
        this.items = items;
    }

    public List<Item> getItems() { return items; }

    public static class Item {
        private final int value;
        /**
         * Unsigned 32-bit seconds widened to double, so 0xFFFFFFFF stays 4294967295 rather than
         * -1.
         */
        private final double utc;

        public Item(int value, double utc) {
            this.value = value;
            this.utc = utc;
        }

        public int getValue() { return value; }
        public double getUtc() { return utc; }
    }
}

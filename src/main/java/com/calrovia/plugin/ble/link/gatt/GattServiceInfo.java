package com.calrovia.plugin.ble.link.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/** The services a connected device offers and the characteristics its handler uses. */
public class GattServiceInfo {
    private final List<BluetoothGattService> services;
    private Queue<BluetoothGattCharacteristic> characteristics = new LinkedList<>();

    public GattServiceInfo(List<BluetoothGattService> services) { this.services = services; }
    public List<BluetoothGattService> getGattServices() { return services; }

    public List<UUID> getServiceUuids() {
        List<UUID> uuids = new ArrayList<>();
        for (BluetoothGattService s : services) { uuids.add(s.getUuid()); }
        return uuids;
    }

    public Queue<BluetoothGattCharacteristic> getCharacteristics() { return characteristics; }
    public void setCharacteristics(Queue<BluetoothGattCharacteristic> characteristics) { this.characteristics = characteristics; }
}

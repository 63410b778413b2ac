/*
 * Maps the service UUIDs a device offers to an LSProtocolType through one shared, stateless
 * instance.
 */
package com.calrovia.plugin.ble.device.proto;

import com.calrovia.plugin.ble.data.LSProtocolType;

import java.util.Collection;
import java.util.UUID;

/** Tells the protocol from the services a device advertises or offers. */
public final class ProtocolTypeResolver {
    private static final ProtocolTypeResolver INSTANCE = new ProtocolTypeResolver();

    private ProtocolTypeResolver() { }

    public static ProtocolTypeResolver getInstance() { return INSTANCE; }

    public LSProtocolType getProtocolType(Collection<UUID> serviceUuids) {
        // The A5 check comes first, so a device offering both services counts as A5; null or
        // neither service gives Unknown.
        if (serviceUuids != null && serviceUuids.contains(DfuUuids.PEDOMETER_SERVICE_UUID_A5)) {
            return LSProtocolType.A5;
        }
        if (serviceUuids != null && serviceUuids.contains(DfuUuids.BLOOD_PRESSURE_SERVICE_UUID)) {
            return LSProtocolType.Standard;
        }
        return LSProtocolType.Unknown;
    }
}

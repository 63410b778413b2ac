package com.calrovia.plugin.ble.device.proto;

import java.util.UUID;

/** Frames outgoing payloads and decodes incoming notifications of one device. */
public interface ProtocolEncoder {
    /** messageId and cmdVersion are 4-digit hex; a null payload frames an empty body. */
    byte[] encodePackage(String messageId, byte[] payload, String cmdVersion);

    void decodePackage(UUID characteristic, byte[] data, String cmdVersion);
}

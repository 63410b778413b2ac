package com.calrovia.plugin.ble.device.proto.A5.parser;

import com.calrovia.plugin.ble.utils.BleDataUtils;

/** Reply payloads of the A5 protocol (see A5ProtoDecoder). */
public final class A5PayloadEncoder {
    private A5PayloadEncoder() { }

    /** An acknowledgement: the command id answered, then the result byte ("01" accepted). */
    public static byte[] encodeResponse(String result, String cmdId) {
        return new byte[]{(byte) Integer.parseInt(cmdId, 16), BleDataUtils.hexToBytes(result)[0]};
    }

    /** Login answer 0x01 with its result ("01" accepted, "00" refused); the version travels in the frame. */
    public static byte[] encodeLoginResponse(String result, String cmdVersion) { return encodeResponse(result, "01"); }
}

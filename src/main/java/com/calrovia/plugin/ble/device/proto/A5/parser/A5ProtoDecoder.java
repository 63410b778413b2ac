package com.calrovia.plugin.ble.device.proto.A5.parser;

import com.calrovia.plugin.ble.device.proto.ProtocolDataListener;
import com.calrovia.plugin.ble.device.proto.ProtocolEncoder;
import com.calrovia.plugin.ble.device.proto.ProtocolMessage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * The A5 framing, the same both ways (app writes 0xA501, device notifies 0xA503):
 * <pre>
 * offset 0      message id   2 bytes big-endian ("8001" = 0x80 0x01)
 * offset 2      cmd version  2 bytes big-endian ("AA01")
 * offset 4      length n     1 byte, the body length
 * offset 5      body         n bytes: command id (1 byte), then the command's data
 * offset 5+n    check        4 bytes big-endian, CRC-32 (java.util.zip.CRC32) of bytes 0..4+n
 * </pre>
 * Message ids with bit 15 set are the app's; the device answers a message with its id, and the app
 * answers the device's messages with theirs. A frame may span several notifications. The decoded
 * payload is the body plus the check bytes; command 0x01 is a login, everything else data.
 */
public class A5ProtoDecoder implements ProtocolEncoder {
    private final String mac;
    private final ProtocolDataListener listener;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public A5ProtoDecoder(String mac, ProtocolDataListener listener) {
        this.mac = mac;
        this.listener = listener;
    }

    @Override
    public byte[] encodePackage(String messageId, byte[] payload, String cmdVersion) {
        byte[] body = payload == null ? new byte[0] : payload;
        ByteBuffer b = ByteBuffer.allocate(9 + body.length);
        b.putShort((short) Integer.parseInt(messageId, 16));
        b.putShort((short) Integer.parseInt(cmdVersion == null ? "0000" : cmdVersion, 16));
        b.put((byte) body.length).put(body);
        b.putInt((int) crc(b.array(), 0, 5 + body.length));
        return b.array();
    }

    @Override
    public void decodePackage(UUID characteristic, byte[] data, String cmdVersion) {
        buffer.write(data, 0, data.length);
        byte[] all = buffer.toByteArray();
        List<ProtocolMessage> messages = new ArrayList<>();
        int off = 0;
        while (all.length - off >= 9 && all.length - off >= 9 + (all[off + 4] & 0xFF)) {
            int n = all[off + 4] & 0xFF;
            long expected = crc(all, off, 5 + n);
            long actual = ByteBuffer.wrap(all, off + 5 + n, 4).getInt() & 0xFFFFFFFFL;
            messages.add(new ProtocolMessage(String.format("%02X%02X", all[off], all[off + 1]),
                    n == 0 ? "" : String.format("%02X", all[off + 5]), String.format("%02X%02X", all[off + 2], all[off + 3]),
                    Arrays.copyOfRange(all, off + 5, off + 9 + n), expected == actual,
                    String.format("%08X", expected), String.format("%08X", actual)));
            off += 9 + n;
        }
        buffer.reset();
        buffer.write(all, off, all.length - off);
        for (ProtocolMessage m : messages) {
            if ("01".equals(m.getCommandId())) {
                listener.onLoginReceived(mac, m);
            } else {
                listener.onDataReceived(mac, m);
            }
        }
    }

    private static long crc(byte[] b, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(b, off, len);
        return crc.getValue();
    }
}

package com.calrovia.plugin.ble.device.proto.dfu;

import com.calrovia.plugin.ble.device.proto.A5.parser.FirmwareImage;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads .lsf firmware files. Layout, numbers little-endian:
 * <pre>
 * "LSF1"     4 ASCII bytes
 * then entries up to the end of the file, each:
 *   model    1-byte length + ASCII   the model number (0x2A24) the image is for, matched ignoring case
 *   type     1 byte                  FirmwareImage.ImageType value (1 soft device, 2 bootloader, 4 application)
 *   name     1-byte length + ASCII
 *   version  2 bytes
 *   checksum 1-byte length + bytes   length 0: no checksum
 *   data     4-byte length + bytes
 * </pre>
 */
public final class FirmwareParser {
    private static final byte[] MAGIC = "LSF1".getBytes(StandardCharsets.US_ASCII);

    private FirmwareParser() { }

    /** The images for model, in file order; null for a missing, unreadable or malformed file. */
    public static List<FirmwareImage> parse(File file, String model) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            for (byte m : MAGIC) {
                if (b.get() != m) {
                    return null;
                }
            }
            List<FirmwareImage> images = new ArrayList<>();
            while (b.hasRemaining()) {
                String imageModel = new String(bytes(b, b.get() & 0xFF), StandardCharsets.US_ASCII);
                FirmwareImage.ImageType type = FirmwareImage.ImageType.fromValue(b.get() & 0xFF);
                String name = new String(bytes(b, b.get() & 0xFF), StandardCharsets.US_ASCII);
                int version = b.getShort() & 0xFFFF;
                byte[] checksum = bytes(b, b.get() & 0xFF);
                byte[] data = bytes(b, b.getInt());
                if (type == null) { return null; }
                if (imageModel.equalsIgnoreCase(model)) {
                    images.add(new FirmwareImage(type, name, version, checksum.length == 0 ? null : checksum, data));
                }
            }
            return images;
        } catch (Exception e) {
            return null;
        }
    }

    public static int calculateProgress(int total, int current) { return total <= 0 ? 0 : Math.min(100, current * 100 / total); }

    private static byte[] bytes(ByteBuffer b, int length) {
        byte[] out = new byte[length];
        b.get(out);
        return out;
    }
}

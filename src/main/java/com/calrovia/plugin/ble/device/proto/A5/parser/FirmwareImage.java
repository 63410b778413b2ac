/*
 * Holds one decoded firmware image: its DFU type, name, version, optional checksum and raw bytes.
 * The arrays are stored as passed, and the size is the data length.
 */
package com.calrovia.plugin.ble.device.proto.A5.parser;

/** One image of a firmware file. */
public class FirmwareImage {
    /** The DFU image type byte. */
    public enum ImageType {
        SoftDevice(1), Bootloader(2), Application(4);

        private final int value;

        ImageType(int value) { this.value = value; }
        public int getValue() { return value; }

        /** Null for an unknown value. */
        public static ImageType fromValue(int value) {
            // A linear scan of the three constants; a value such as 0 or 3 matches none and yields
            // null, which callers must handle.
            for (ImageType t : values()) {
                if (t.value == value) { return t; }
            }
            return null;
        }
    }

    private final ImageType type;
    private final String name;
    private final int version;
    private final byte[] checksum, data;

    public FirmwareImage(ImageType type, String name, int version, byte[] checksum, byte[] data) {
        this.type = type;
        this.name = name;
        this.version = version;
        this.checksum = checksum;
        this.data = data;
    }

    public ImageType getType() { return type; }
    public String getName() { return name; }
    public int getVersion() { return version; }

    /** Null when the file gives none. */
    public byte[] getChecksum() { return checksum; }
    public byte[] getData() { return data; }
    /**
     * Throws NullPointerException when the image was built with null data.
     */
    public int getSize() { return data.length; }
}

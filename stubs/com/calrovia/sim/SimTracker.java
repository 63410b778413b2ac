// Stands in for a real activity tracker speaking the A5 protocol: device information (0x180A), the
// A5 service (0xA500; the phone writes 0xA501, the tracker notifies 0xA503, battery level 0xFCC8) and
// a legacy DFU service. It logs in once the phone listens, then does what the working mode written
// to it asks: pairing (asks for a device id and a pair answer, reports the result), sync (sends its
// data files one session at a time) or burn-code check (sends its burn code, stores one written to
// it). It accepts or refuses settings and takes firmware images over DFU.
package com.calrovia.sim;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

public class SimTracker extends SimDevice {
    static final UUID WRITE = uuid(0xA501), NOTIFY = uuid(0xA503), BATTERY = uuid(0xFCC8),
            CONTROL = dfu(0x1531), PACKET = dfu(0x1532);
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    public String model, firmware = "1.0.0";
    public int battery;
    /** Step and mood records, {utc seconds, value}, sent as files in sync mode. */
    public final List<long[]> steps = new ArrayList<>(), moods = new ArrayList<>();
    /** Burn code as hex: device type (1 byte), device id (6 bytes), manufacture data; null: none. */
    public String burnType, burnId, burnData;
    /** True: the next file session sends its start and then nothing. */
    public boolean stalls;
    public int maxNameLength = 16;
    /** The device id it was paired with; null: not paired. */
    public String pairedId;
    private String offeredId;
    private final LinkedList<byte[]> files = new LinkedList<>();
    private byte[] file;
    private int messageId, session, fileMessage, prn, size, received, packets;
    private boolean sizing;

    public SimTracker(String mac, String name, String model, int battery) {
        super(mac, name, 0xA500);
        this.model = model;
        this.battery = battery;
    }

    public SimTracker steps(long utc, int count) {
        steps.add(new long[]{utc, count});
        return this;
    }

    public SimTracker mood(long utc, int value) {
        moods.add(new long[]{utc, value});
        return this;
    }

    public SimTracker burnCode(String type, String id, String data) {
        burnType = type;
        burnId = id;
        burnData = data;
        return this;
    }

    private static UUID dfu(int id) {
        return UUID.fromString(String.format("0000%04X-1212-EFDE-1523-785FEABCD123", id));
    }

    @Override
    protected List<BluetoothGattService> services() {
        int read = BluetoothGattCharacteristic.PROPERTY_READ, write = BluetoothGattCharacteristic.PROPERTY_WRITE,
                notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService info = new BluetoothGattService(uuid(0x180A), 0);
        add(info, uuid(0x2A23), read);
        add(info, uuid(0x2A24), read);
        add(info, uuid(0x2A26), read);
        BluetoothGattService a5 = new BluetoothGattService(uuid(0xA500), 0);
        add(a5, WRITE, write);
        add(a5, NOTIFY, notify);
        add(a5, BATTERY, read);
        BluetoothGattService dfu = new BluetoothGattService(dfu(0x1530), 0);
        add(dfu, CONTROL, write | notify);
        add(dfu, PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        return List.of(info, a5, dfu);
    }

    @Override
    protected byte[] read(UUID c) {
        byte[] m = HEX.parseHex(mac.replace(":", ""));
        return c.equals(uuid(0x2A23)) ? new byte[]{m[5], m[4], m[3], (byte) 0xFE, (byte) 0xFF, m[2], m[1], m[0]}
                : c.equals(uuid(0x2A24)) ? model.getBytes(StandardCharsets.US_ASCII)
                : c.equals(uuid(0x2A26)) ? firmware.getBytes(StandardCharsets.US_ASCII)
                : c.equals(BATTERY) ? new byte[]{(byte) battery} : null;
    }

    @Override
    protected void subscribed(UUID c) {
        if (c.equals(NOTIFY)) {
            send(++messageId, cat(new byte[]{0x01}, HEX.parseHex(mac.replace(":", ""))));
        }
    }

    @Override
    protected void written(UUID c, byte[] v) {
        if (c.equals(WRITE)) {
            frame(v);
        } else if (c.equals(PACKET) && sizing) {
            sizing = false;
            size = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt();
            received = packets = 0;
            notify(CONTROL, new byte[]{0x10, 0x01, 0x01});
        } else if (c.equals(PACKET)) {
            received += v.length;
            if (prn > 0 && ++packets % prn == 0) {
                notify(CONTROL, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x11).putInt(received).array());
            }
            if (received == size) {
                notify(CONTROL, new byte[]{0x10, 0x03, 0x01});
            }
        } else if (c.equals(CONTROL)) {
            if (v[0] == 0x01) {
                sizing = true;
            } else if (v[0] == 0x08) {
                prn = v[1] & 0xFF | (v[2] & 0xFF) << 8;
            } else if (v[0] == 0x04) {
                notify(CONTROL, new byte[]{0x10, 0x04, (byte) (received == size ? 0x01 : 0x05)});
            } else if (v[0] == 0x05) {
                disconnect();
            }
        }
    }

    /** One A5 frame from the phone (layout as it sends them: id, version, length, body, CRC-32). */
    private void frame(byte[] f) {
        int n = f.length > 4 ? f[4] & 0xFF : -1;
        if (n < 1 || f.length != 9 + n || crc(f, 5 + n) != ByteBuffer.wrap(f, 5 + n, 4).getInt()) {
            return;
        }
        int id = (f[0] & 0xFF) << 8 | f[1] & 0xFF;
        byte[] body = Arrays.copyOfRange(f, 5, 5 + n);
        switch (body[0]) {
            case 0x02:
                if (body[1] == 1) {
                    send(++messageId, 0x20);
                } else if (body[1] == 2) {
                    queueFiles();
                } else if (body[1] == 3 && burnId != null) {
                    send(++messageId, cat(new byte[]{0x62}, HEX.parseHex(burnType), new byte[]{(byte) battery}, HEX.parseHex(burnId), HEX.parseHex(burnData)));
                }
                break;
            case 0x20:
                offeredId = HEX.formatHex(body, 1, n);
                send(++messageId, 0x21);
                break;
            case 0x21:
                boolean free = pairedId == null || pairedId.equals(offeredId); // paired with another id: refuses
                if (free) {
                    pairedId = body[1] == 1 && offeredId != null && offeredId.length() == 12 ? offeredId : null;
                }
                send(++messageId, 0x22, free && pairedId != null ? 0 : 1);
                break;
            case 0x32:
                if ((body[1] & 0xFF) == session && id == fileMessage) {
                    if (body[2] == 1) {
                        files.add(file); // cancelled by the app: kept to send again after the others
                    }
                    nextFile();
                }
                break;
            case 0x62:
                burnId = HEX.formatHex(body, 1, 7);
                burnData = HEX.formatHex(body, 7, n);
                send(id, 0x63);
                break;
            case 0x70:
                if (body[1] == 1) {
                    pairedId = null;
                    steps.clear();
                    moods.clear();
                }
                send(id, 0x70, body[1] == 1 ? 1 : 2);
                break;
            case 0x71:
                boolean ok = n > 1 && n - 1 <= maxNameLength;
                if (ok) {
                    name = new String(body, 1, n - 1, StandardCharsets.UTF_8);
                }
                send(id, 0x71, ok ? 1 : 2);
                break;
            default:
        }
    }

    /** Files: device info, steps, moods, and the battery level when it is low (20 % or less). */
    private void queueFiles() {
        files.clear();
        files.add(cat(new byte[]{0x51}, firmware.getBytes(StandardCharsets.US_ASCII)));
        ByteBuffer s = ByteBuffer.allocate(1 + 8 * steps.size()).put((byte) 0x52);
        steps.forEach(r -> s.putInt((int) r[0]).putInt((int) r[1]));
        ByteBuffer m = ByteBuffer.allocate(1 + 5 * moods.size()).put((byte) 0x53);
        moods.forEach(r -> m.putInt((int) r[0]).put((byte) r[1]));
        for (ByteBuffer b : new ByteBuffer[]{s, m}) {
            if (b.capacity() > 1) {
                files.add(b.array());
            }
        }
        if (battery <= 20) {
            files.add(new byte[]{0x54, (byte) battery});
        }
        steps.clear(); // each record is sent once
        moods.clear();
        nextFile();
    }

    private void nextFile() {
        file = files.poll();
        if (file == null) {
            return;
        }
        session = session % 255 + 1;
        fileMessage = ++messageId;
        send(fileMessage, 0x30, session, file.length >> 8, file.length);
        for (int i = 0; i < file.length && !stalls; i += 16) {
            send(fileMessage, cat(new byte[]{0x31, (byte) session}, Arrays.copyOfRange(file, i, Math.min(file.length, i + 16))));
        }
        stalls = false;
    }

    private void send(int id, int... body) {
        byte[] b = new byte[body.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) body[i];
        }
        send(id, b);
    }

    /** Frames body like the phone does and notifies it in 20-byte pieces. */
    private void send(int id, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(9 + body.length).putShort((short) id).putShort((short) 0xAA01).put((byte) body.length).put(body);
        byte[] f = b.putInt(crc(b.array(), 5 + body.length)).array();
        for (int i = 0; i < f.length; i += 20) {
            notify(NOTIFY, Arrays.copyOfRange(f, i, Math.min(f.length, i + 20)));
        }
    }

    private static int crc(byte[] b, int length) {
        CRC32 c = new CRC32();
        c.update(b, 0, length);
        return (int) c.getValue();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}

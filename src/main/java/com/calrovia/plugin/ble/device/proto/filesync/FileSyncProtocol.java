package com.calrovia.plugin.ble.device.proto.filesync;

import android.os.Handler;

import com.calrovia.plugin.ble.data.tracker.ATDataProfile;
import com.calrovia.plugin.ble.data.tracker.ATDeviceData;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCmd;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCompleted;
import com.calrovia.plugin.ble.data.tracker.file.ATFileRespState;
import com.calrovia.plugin.ble.link.log.BaseLogger;
import com.calrovia.plugin.ble.link.log.LogType;

import java.io.ByteArrayOutputStream;

/**
 * Receives a tracker's data files, one session at a time. Each message is one A5 frame (see
 * A5ProtoDecoder); bodies:
 * <pre>
 * device 0x30 file start      session id (1 byte), file length (2 bytes big-endian)
 * device 0x31 file data       session id (1 byte), the next file bytes
 * app    0x32 file completed  session id, ATFileCmd ordinal, ATFileRespState ordinal (1 byte each),
 *                             framed with the file start's message id
 * </pre>
 * When the file length is reached the app sends Received/Success and hands the file to
 * ATDataProfile.parseData. A file start while a session is Syncing is ignored. A session with no
 * message for 5 s is ended by FileSyncTimeoutTask with AppCancel/Timeout; the device then goes on
 * with its next file.
 */
public class FileSyncProtocol extends BaseLogger {
    static final long TIMEOUT_MS = 5000;

    final A5TrackerProtocol owner;
    final String device;
    private final Handler handler;
    private final FileSyncTimeoutTask timeoutTask = new FileSyncTimeoutTask(this);
    Session session;
    ATFileRespState state;

    FileSyncProtocol(A5TrackerProtocol owner, Handler handler) {
        this.owner = owner;
        this.device = owner.mDeviceAddress;
        this.handler = handler;
    }

    /** body is the frame body without its command id. */
    void onFileMessage(int cmd, String messageId, byte[] body) {
        if (cmd == 0x30 && body.length >= 3) {
            if (state == ATFileRespState.Syncing) {
                printLogMessage(getGeneralLogInfo(device, "file start ignored, session busy", LogType.File_Message, null, true));
                return;
            }
            session = new Session(body[0] & 0xFF, messageId, (body[1] & 0xFF) << 8 | body[2] & 0xFF);
            state = ATFileRespState.Syncing;
        } else if (cmd == 0x31 && session != null && body.length >= 1 && (body[0] & 0xFF) == session.sessionId) {
            session.data.write(body, 1, body.length - 1);
        } else {
            return;
        }
        handler.removeCallbacks(timeoutTask);
        if (session.data.size() < session.length) {
            handler.postDelayed(timeoutTask, TIMEOUT_MS);
            return;
        }
        byte[] file = session.data.toByteArray();
        ATFileCompleted completed = new ATFileCompleted(ATFileCmd.Received);
        completed.setState(ATFileRespState.Success);
        sendFileCompleted(this, completed);
        ATDeviceData data = ATDataProfile.parseData(file, device);
        if (data != null) {
            owner.onFileData(data);
        } else {
            printLogMessage(getGeneralLogInfo(device, "failed to parse file, length=" + file.length, LogType.File_Message, null, true));
        }
    }

    /** Ends the open session with completed and sends it to the device. */
    static void sendFileCompleted(FileSyncProtocol protocol, ATFileCompleted completed) {
        protocol.handler.removeCallbacks(protocol.timeoutTask);
        protocol.state = completed.getState();
        if (protocol.session != null) { protocol.owner.send(protocol.session.messageId, completed.toBytes(protocol.session.sessionId), 0x32); }
        protocol.session = null;
    }

    void stop() {
        handler.removeCallbacks(timeoutTask);
        session = null;
        state = null;
    }

    static final class Session {
        final int sessionId, length;
        final String messageId;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Session(int sessionId, String messageId, int length) {
            this.sessionId = sessionId;
            this.messageId = messageId;
            this.length = length;
        }

        int getSessionId() { return sessionId; }
    }
}

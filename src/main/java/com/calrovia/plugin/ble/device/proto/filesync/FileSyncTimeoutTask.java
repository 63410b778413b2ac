/*
 * Runs as a timeout callback over a FileSyncProtocol: it logs the owner's current state and
 * session id, and sends an AppCancel completion marked Timeout through the protocol's static
 * sendFileCompleted only when the state is still Syncing.
 */
package com.calrovia.plugin.ble.device.proto.filesync;

import com.calrovia.plugin.ble.data.tracker.file.ATFileCmd;
import com.calrovia.plugin.ble.data.tracker.file.ATFileCompleted;
import com.calrovia.plugin.ble.data.tracker.file.ATFileRespState;
import com.calrovia.plugin.ble.link.log.LogType;

/**
 * Logs a file sync timeout and cancels the sync if it is still running.
 */
class FileSyncTimeoutTask implements Runnable {

    final FileSyncProtocol owner;

    FileSyncTimeoutTask(FileSyncProtocol syncTool) {
        this.owner = syncTool;
    }

    @Override
    public void run() {
        // Falls back to "#" when there is no session; otherwise the id is formatted as two
        // uppercase hex digits, so 10 becomes "0A".
        String sessionId = "#";
        if (owner.session != null) {
            sessionId = String.format("%02X", owner.session.getSessionId());
        }
        String message = String.format("#onFileSyncTimeout.State=%s; sessionId=%s",
                String.valueOf(owner.state), sessionId);
        this.owner.printLogMessage(
                owner.getGeneralLogInfo(owner.device, message, LogType.File_Message, null, true));
        // In any other state, only the log entry is written and no cancel is sent.
        if (owner.state == ATFileRespState.Syncing) {
            ATFileCompleted completed = new ATFileCompleted(ATFileCmd.AppCancel);
            completed.setState(ATFileRespState.Timeout);
            completed.setFileCmd(ATFileCmd.AppCancel);
            FileSyncProtocol.sendFileCompleted(owner, completed);
        }
    }
}

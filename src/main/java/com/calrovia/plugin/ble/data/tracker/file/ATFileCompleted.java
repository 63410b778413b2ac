/*
 * Builds the app's 4-byte reply that ends a file session; the command and state go out as enum
 * ordinals, so reordering either enum changes the bytes.
 */
package com.calrovia.plugin.ble.data.tracker.file;

/** The app's end of a file session, command 0x32 (see FileSyncProtocol). */
public class ATFileCompleted {
    private ATFileCmd fileCmd;
    private ATFileRespState state;

    public ATFileCompleted(ATFileCmd fileCmd) { this.fileCmd = fileCmd; }
    public void setFileCmd(ATFileCmd fileCmd) { this.fileCmd = fileCmd; }
    public ATFileRespState getState() { return state; }
    public void setState(ATFileRespState state) { this.state = state; }

    public byte[] toBytes(int sessionId) {
        // For example, session 5 with Received and Success gives 32 05 00 01, and an unset state
        // sends 0.
        return new byte[]{0x32, (byte) sessionId, (byte) fileCmd.ordinal(), (byte) (state == null ? 0 : state.ordinal())};
    }
}

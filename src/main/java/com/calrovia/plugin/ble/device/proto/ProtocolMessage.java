package com.calrovia.plugin.ble.device.proto;

/**
 * One decoded frame. Ids and version are upper-case hex; the payload is the body (command id first)
 * followed by the 4 check bytes; success says whether the check bytes matched.
 */
public class ProtocolMessage {
    private final String messageId, commandId, cmdVersion, expected, actual;
    private final byte[] payload;
    private final boolean success;

    public ProtocolMessage(String messageId, String commandId, String cmdVersion, byte[] payload,
                           boolean success, String expected, String actual) {
        this.messageId = messageId;
        this.commandId = commandId;
        this.cmdVersion = cmdVersion;
        this.payload = payload;
        this.success = success;
        this.expected = expected;
        this.actual = actual;
    }

    public String getMessageId() { return messageId; }

    /** Empty for an empty body. */
    public String getCommandId() { return commandId; }
    public String getCmdVersion() { return cmdVersion; }
    public byte[] getPayload() { return payload; }
    public boolean isSuccess() { return success; }
    public String getExpected() { return expected; }
    public String getActual() { return actual; }
}

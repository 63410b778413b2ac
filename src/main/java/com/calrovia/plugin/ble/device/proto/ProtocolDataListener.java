/*
 * Callbacks with empty defaults, so subclasses override only what they need. A5ProtoDecoder routes
 * command 01 to onLoginReceived and all other commands to onDataReceived.
 */
package com.calrovia.plugin.ble.device.proto;

import java.util.Collection;

/** Receives the messages a ProtocolEncoder decodes. */
public abstract class ProtocolDataListener {
    public void onLoginReceived(String mac, ProtocolMessage message) { }

    public void onDataReceived(String mac, ProtocolMessage message) { }

    public void onDataListReceived(String mac, Collection<ProtocolMessage> messages) { }
}

/*
 * Stand-in for the Wireless Messaging API (JSR-120), which is not served for MicroEmulator.
 * Only the member that unnamed.SmsGate uses.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    void send(Message msg) throws IOException;
}

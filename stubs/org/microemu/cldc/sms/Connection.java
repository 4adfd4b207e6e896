/*
 * Stand-in for the phone's SMS service (the "sms" scheme of the Wireless Messaging API), which is
 * not served for MicroEmulator. MicroEmulator's Connector opens "sms://..." through the class
 * org.microemu.cldc.<scheme>.Connection, an org.microemu.cldc.ClosedConnection.
 *
 * It is a billing stand-in and answers unpaid: send() throws an IOException, so no payment
 * succeeds. Only test code may set it to paid: the switch is package-private, so it is reached
 * only from a test class in this package (under src/test/java).
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    // false: every send fails as unpaid. Set to true by test code only.
    static boolean paid = false;

    public Connection() {
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        return this;
    }

    public void send(Message msg) throws IOException {
        if (!paid) {
            throw new IOException("not paid");
        }
    }

    public void close() throws IOException {
    }
}

/*
 * Stand-in for the Wireless Messaging API (JSR-120), which is not served for MicroEmulator.
 * Only the members that unnamed.SmsMessage implements.
 */
package javax.wireless.messaging;

import java.util.Date;

public interface Message {
    String getAddress();

    void setAddress(String address);

    Date getTimestamp();
}

/*
 * Stand-in for the Wireless Messaging API (JSR-120), which is not served for MicroEmulator.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}

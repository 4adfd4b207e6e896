/*
 * Holds a short message as one object usable as either a text or a binary javax.wireless.messaging
 * message. payloadText, address and payloadData are returned exactly as set, and getTimestamp
 * returns a new Date of the current time on every call.
 */
package unnamed;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.TextMessage;

public final class SmsMessage implements BinaryMessage, TextMessage
{
    private String payloadText;
    private String address;
    private byte[] payloadData;
    
    public SmsMessage() {
    }
    
    public final String getPayloadText() {
        return this.payloadText;
    }
    
    public final void setPayloadText(final String payloadText) {
        this.payloadText = payloadText;
    }
    
    public final String getAddress() {
        return this.address;
    }
    
    public final void setAddress(final String address) {
        this.address = address;
    }
    
    public final Date getTimestamp() {
        return new Date();
    }
    
    public final byte[] getPayloadData() {
        return this.payloadData;
    }
    
    public final void setPayloadData(final byte[] payloadData) {
        this.payloadData = payloadData;
    }
    
    /**
     * Returns a fixed name rather than any field, so neither payload nor address appears in its
     * string form.
     */
    public final String toString() {
        return "javax.wireless.messaging.TextMessage";
    }
}

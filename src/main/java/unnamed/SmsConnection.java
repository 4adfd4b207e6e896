/*
 * Implements every HttpConnection method with fixed answers and no I/O. Header and URL queries
 * give null, zero, an empty value or the caller's default, streams are fresh in-memory buffers,
 * and close does nothing. The request method is the only state it keeps.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * The connection HttpCommunicator keeps for "sms" URLs. It sends nothing: what is written to it
 * goes nowhere, it reads as empty and it always answers HTTP_NOT_IMPLEMENTED, so a request that
 * ends here fails and grants nothing.
 */
public final class SmsConnection implements HttpConnection {
    /**
     * Only remembered for getRequestMethod; it changes nothing else.
     */
    private String method = HttpConnection.GET;

    public SmsConnection() {
    }

    public String getURL() {
        return "sms:";
    }

    public String getProtocol() {
        return "sms";
    }

    public String getHost() {
        return "";
    }

    /**
     * There are no URL parts: file, ref and query are null, and getPort gives 0.
     */
    public String getFile() {
        return null;
    }

    public String getRef() {
        return null;
    }

    public String getQuery() {
        return null;
    }

    public int getPort() {
        return 0;
    }

    public String getRequestMethod() {
        return method;
    }

    public void setRequestMethod(final String method) {
        this.method = method;
    }

    public String getRequestProperty(final String key) {
        return null;
    }

    /**
     * Request headers are dropped, and getRequestProperty always returns null.
     */
    public void setRequestProperty(final String key, final String value) {
    }

    /**
     * A fixed status of 501 is returned whatever was written, so the caller sees a failure.
     */
    public int getResponseCode() {
        return HttpConnection.HTTP_NOT_IMPLEMENTED;
    }

    public String getResponseMessage() {
        return "sms not sent";
    }

    public long getExpiration() {
        return 0L;
    }

    public long getDate() {
        return 0L;
    }

    public long getLastModified() {
        return 0L;
    }

    public String getHeaderField(final String name) {
        return null;
    }

    /**
     * Header lookups find nothing, so the int and date forms hand back the caller's default.
     */
    public int getHeaderFieldInt(final String name, final int def) {
        return def;
    }

    public long getHeaderFieldDate(final String name, final long def) {
        return def;
    }

    public String getHeaderField(final int n) {
        return null;
    }

    public String getHeaderFieldKey(final int n) {
        return null;
    }

    public String getType() {
        return null;
    }

    public String getEncoding() {
        return null;
    }

    public long getLength() {
        return 0L;
    }

    /**
     * Each call returns a new empty stream, so every read ends at once with end of stream.
     */
    public InputStream openInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    /**
     * Writes go into a new buffer that nothing keeps.
     */
    public OutputStream openOutputStream() {
        return new ByteArrayOutputStream();
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
    }
}

/*
 * Carries one HTTP request: the method, URL, optional body and the GameScreen to call back, plus
 * result fields for status, error text, display message and data used. getBody returns a fresh
 * copy of the body, or null when there is none, so changing the returned array leaves the stored
 * bytes as they were.
 */
package app.core;

public final class HttpRequest
{
    int priority;
    String method;
    String url;
    byte[] body;
    GameScreen callback;
    String errorText;
    String displayMessage;
    public long dataUsed;
    public int statusCode;
    
    /**
     * statusCode -1 means no response yet. priority starts at 5, the value the queue puts first.
     */
    public HttpRequest(final String url, final byte[] body, final GameScreen callback) {
        priority = 5;
        errorText = null;
        displayMessage = "";
        dataUsed = 0L;
        statusCode = -1;
        this.url = url;
        this.body = body;
        this.callback = callback;
        method = "GET";
    }
    
    public final byte[] getBody() {
        byte[] copy = null;
        if (body != null) {
            copy = new byte[body.length];
            System.arraycopy(body, 0, copy, 0, copy.length);
        }
        return copy;
    }
}

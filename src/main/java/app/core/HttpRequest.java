package app.core;

public final class HttpRequest
{
    int retries;
    String method;
    String url;
    byte[] body;
    GameScreen callback;
    String errorText;
    String displayMessage;
    public long dataUsed;
    public int statusCode;
    
    /**
     * statusCode -1 means no response yet. retries starts at 5, the value SenderThread treats as a
     * fresh request.
     */
    public HttpRequest(final String url, final byte[] body, final GameScreen callback) {
        retries = 5;
        errorText = null;
        displayMessage = "";
        dataUsed = 0L;
        statusCode = -1;
        this.url = url;
        this.body = body;
        this.callback = callback;
        method = "GET";
    }
    
    /**
     * Returns a copy, so callers cannot alter the stored body; a null body stays null.
     */
    public final byte[] getBody() {
        byte[] array = null;
        if (body != null) {
            array = new byte[body.length];
            System.arraycopy(body, 0, array, 0, array.length);
        }
        return array;
    }
}

package app.net;

import org.apache.http.HttpResponse;

/**
 * What a send gave: 0 or an error code, the body, the response and the times in milliseconds.
 */
public final class SendResult {
    /**
     * 0 on success, the HTTP status of a failed answer, or -1, -2 or -4.
     */
    public int code;
    public byte[] body;
    public HttpResponse response;
    public int executeTime;
    public int readTime;
    public int totalTime;
}

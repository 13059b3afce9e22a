/*
 * A mutable set of settings that a caller fills after construction and passes to HttpSender.send.
 * host, domain and ports are fixed by the constructor, and every other field has a default the
 * caller may change before sending.
 */
package app.net;

import java.util.HashMap;
import java.util.Map;

/**
 * One request for HttpSender: where it goes, what it carries, and how it is retried and reported.
 */
public final class RequestParams {
    public final String host;
    public final String domain;
    public final int[] ports;
    public String url;
    public String path;
    public byte[] body;
    public String key = "";
    public final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Counts retries after the first try, so the default 2 gives three attempts per send, as the
     * sender test counts.
     */
    public int maxRetries = 2;
    public int totalTimeout = 30000;
    public int connectTimeout = 10000;
    public int socketTimeout = 10000;
    /**
     * The body read is bounded by this size: in the test, a body exactly as long as the buffer
     * makes the send give -1.
     */
    public int bufferSize = 64 * 1024;
    public boolean readResponse = true;
    public boolean followRedirects = true;
    public boolean reportEnabled = true;
    // the last attempt's event
    public ReportEvent reportEvent;

    public RequestParams(String host, int[] ports) {
        this.host = host;
        // domain starts out equal to host.
        this.domain = host;
        this.ports = ports;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setReportEvent(ReportEvent reportEvent) {
        this.reportEvent = reportEvent;
    }
}

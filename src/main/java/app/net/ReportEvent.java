/*
 * A plain holder for one attempt's outcome, which ReportTask copies field by field into its log
 * line.
 */
package app.net;

/**
 * One attempt of a send, as it is reported.
 */
public final class ReportEvent {
    public String url;
    public String key;
    public String host;
    public HostPort hostPort;
    /**
     * Counts from 0: the first report in the tests reads attempt=0.
     */
    public int attempt;
    public int code;
    public String message;
    public String exceptionName;
    public boolean redirected;
    public String location;
    public int executeTime;
    public int readTime;
    public int totalTime;
    public int attemptTime;
    public int responseSize;
    public long requestSize;
    public byte sampleRate = 100;
}

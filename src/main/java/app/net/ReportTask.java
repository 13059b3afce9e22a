/*
 * Turns one ReportEvent into a single info line under the tag ReportTask when it runs. The line
 * also carries whether the host was resolved, the answer's serial and whether this was the last
 * attempt, and the sender tests count and match these lines.
 */
package app.net;

import android.util.Log;

/**
 * Reports one attempt's event; there is no report server, so it goes to the Android log.
 */
public final class ReportTask implements Runnable {
    private final ReportEvent event;
    private final boolean resolved;
    private final String serial;
    private final boolean isFinal;

    /**
     * The sender argument is not stored; only the event and the three values are kept for run.
     */
    public ReportTask(HttpSender sender, ReportEvent event, boolean resolved, String serial, boolean isFinal) {
        this.event = event;
        this.resolved = resolved;
        this.serial = serial;
        this.isFinal = isFinal;
    }

    @Override
    public void run() {
        // The line starts with attempt, code and url in that order, which the tests match by
        // prefix.
        Log.i("ReportTask", "attempt=" + event.attempt + " code=" + event.code + " url=" + event.url
                + " host=" + event.host + " resolved=" + resolved + " serial=" + serial + " final=" + isFinal
                + " redirected=" + event.redirected + " location=" + event.location
                + " exception=" + event.exceptionName + " rate=" + event.sampleRate
                + " request=" + event.requestSize + " response=" + event.responseSize
                + " time=" + event.attemptTime + "/" + event.totalTime + " message=" + event.message);
    }
}

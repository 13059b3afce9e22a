package app.net;

/**
 * Stands in for the host-resolution service, which can't be had: a lookup gives no addresses, so
 * every attempt goes to the request's own host and ports. There is no sampling rule either, so
 * every event is reported.
 */
public class SamplingSource {
    public DnsRecord.DnsAnswer lookup(String host) {
        // A new empty answer on each call, whatever the host.
        return new DnsRecord.DnsAnswer();
    }

    /**
     * Always null, so callers have to cope with no rule.
     */
    public SamplingRule getSamplingRule() {
        return null;
    }
}

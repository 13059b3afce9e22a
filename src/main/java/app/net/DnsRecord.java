package app.net;

import java.util.ArrayList;
import java.util.List;

public final class DnsRecord {
    /**
     * The addresses a host resolved to, and the serial of the answer.
     */
    public static final class DnsAnswer {
        /**
         * Starts empty, as SamplingSource.lookup returns it, and is only ever added to.
         */
        public final List<HostPort> addresses = new ArrayList<HostPort>();
        public String serial = "";
    }
}

package app.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves hosts with the system resolver and gives the sampling rule; there is none, so every
 * event is reported.
 */
public class SamplingSource {
    public DnsRecord.DnsAnswer lookup(String host) {
        DnsRecord.DnsAnswer answer = new DnsRecord.DnsAnswer();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                String bare = address.getHostAddress();
                answer.addresses.add(new HostPort(address instanceof Inet6Address ? "[" + bare + "]" : bare, -1));
            }
        } catch (UnknownHostException e) {
            return null;
        }
        return answer;
    }

    public SamplingRule getSamplingRule() {
        return null;
    }
}

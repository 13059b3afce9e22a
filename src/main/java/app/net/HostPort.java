package app.net;

/**
 * Immutable: both fields are final and set only by the constructor.
 */
public final class HostPort {
    public final String host;
    // -1: no port in the URL
    public final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }
}

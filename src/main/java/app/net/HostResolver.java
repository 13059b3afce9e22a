package app.net;

import android.content.Context;

/**
 * There is no remote host-resolution server: the source it gives resolves nothing, and HttpClient
 * resolves the request's own host with the system resolver.
 */
public final class HostResolver {
    /**
     * No argument is read; each call gives a new source and never throws.
     */
    public static SamplingSource obtain(Context context, String appId, String deviceId, String channel) throws ResolveException {
        return new SamplingSource();
    }
}

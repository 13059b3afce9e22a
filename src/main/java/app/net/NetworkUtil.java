package app.net;

import android.net.NetworkInfo;

public final class NetworkUtil {
    // the active network can carry traffic
    public static boolean isReachable() {
        NetworkInfo info = NetStatus.activeNetwork();
        // No active network counts as unreachable rather than throwing.
        return info != null && info.isAvailable();
    }
}

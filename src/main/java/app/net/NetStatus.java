/*
 * Keeps the system http proxy in static state and reports whether a network is up. refresh reads
 * the proxy system properties into useProxy and proxy, and applyProxy then sets that proxy on an
 * Apache client, so refresh must run first or the client goes without a proxy.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.dalberia.MainActivity;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The active network and the system's http proxy.
 */
public final class NetStatus {
    public static boolean useProxy;
    private static HttpHost proxy;

    public static void refresh() {
        String proxyHost = System.getProperty("http.proxyHost");
        useProxy = !TextUtils.isEmpty(proxyHost);
        // With a host but no port property the port is 80; a port that isn't a number makes
        // parseInt throw NumberFormatException.
        proxy = useProxy ? new HttpHost(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80"))) : null;
    }

    /**
     * Asks the application object whether a network is connected, which is stricter than the
     * availability test that NetworkUtil makes on activeNetwork.
     */
    public static boolean isNetworkAvailable() {
        return MainActivity.myApp.GetNetWorkInfo(SdkConfig.getContext());
    }

    public static void applyProxy(DefaultHttpClient client) {
        if (useProxy) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
    }

    /**
     * Null when the system reports no active network, as the test's offline case sets up.
     */
    static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) SdkConfig.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}

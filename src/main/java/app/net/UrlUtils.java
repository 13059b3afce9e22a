/*
 * Static helpers for the sender: giving a bare address a scheme, taking the host out of a URL, and
 * turning a stack trace into text.
 */
package app.net;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

public final class UrlUtils {
    // an address without a scheme gets http://
    public static String normalize(String url) {
        return url.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*") ? url : "http://" + url;
    }

    public static String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            // Returns null instead of throwing when java.net.URL can't parse the address, for
            // example because it has an unknown scheme such as foo.
            return null;
        }
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

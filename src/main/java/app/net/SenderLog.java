package app.net;

import android.util.Log;

/**
 * The sender's log: each call logs the place in the sender it was made from.
 */
public final class SenderLog {
    private static final String TAG = "HttpSender";

    public static void debug() {
        Log.d(TAG, caller());
    }

    public static void info() {
        Log.i(TAG, caller());
    }

    public static void warn() {
        Log.w(TAG, caller());
    }

    public static void error() {
        Log.e(TAG, caller());
    }

    private static String caller() {
        // Index 2 skips caller() and the log method, giving the sender's own frame; calling
        // caller() from any other depth shifts it.
        StackTraceElement element = new Throwable().getStackTrace()[2];
        return element.getMethodName() + ":" + element.getLineNumber();
    }
}

package app.net;

import android.content.Context;

import com.dalberia.MainActivity;

/**
 * The app's own identity, as the sender reports it.
 */
public final class SdkConfig {
    /**
     * Null until MyApplication.onCreate sets myApp; the other getters throw NullPointerException
     * before then.
     */
    public static Context getContext() {
        return MainActivity.myApp;
    }

    public static String getAppId() {
        return MainActivity.myApp.getPackageName();
    }

    public static String getDeviceId() {
        // Falls back to ANDROID_ID when the device id is refused.
        return MainActivity.myApp.getIMEINumber();
    }

    // the store the app was installed from, null when installed by hand
    public static String getChannel() {
        return MainActivity.myApp.getPackageManager().getInstallerPackageName(getAppId());
    }

    public static String getSdkVersion() {
        return MainActivity.myApp.GetAppVersionName();
    }
}

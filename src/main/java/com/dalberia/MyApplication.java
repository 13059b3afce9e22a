/*
 * On start, the Application subclass publishes itself through MainActivity.myApp. Through that
 * field it then serves the server address, connectivity, version name and device id that the rest
 * of the app asks for.
 */
package com.dalberia;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate and before any activity is created, so MainActivity and
        // SdkConfig find it filled in.
        MainActivity.myApp = this;
    }

    //服务器地址，以/结尾
    public String GetGlobalURL() {
        return getString(R.string.GlobalURL);
    }

    //网络是否已连接
    public boolean GetNetWorkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Requires connected, not merely available, so a network that is still connecting counts
        // as off.
        return info != null && info.isConnected();
    }

    public String GetAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives "0" when the package manager can't find the app's own package.
            return "0";
        }
    }

    //设备号，系统不允许读取时使用ANDROID_ID
    public String getIMEINumber() {
        try {
            // getDeviceId can throw SecurityException without the phone-state permission, or it
            // can return null; both cases fall through to ANDROID_ID.
            String imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
            if (imei != null)
                return imei;
        } catch (SecurityException e) {
        }
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

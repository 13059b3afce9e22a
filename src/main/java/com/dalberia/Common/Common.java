/*
 * Opens the system page for allowing installs from this app, but only on Android 8 or later and
 * only while the package manager says the app may not install packages yet; otherwise it does
 * nothing.
 */
package com.dalberia.Common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class Common {
    //未允许安装未知来源应用时，打开本应用的设置页面
    public static void RequestInstallPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets this start the page from any Context, including the application, not
            // only from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}

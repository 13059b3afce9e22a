/*
 * Checks a version file on the server and, when it names a newer version, downloads the APK into
 * app-private storage with a progress dialog and then launches the installer. CheckUpdate starts
 * myThread, which reads the text as "name;code;url;notice" and posts it to HandlerUpdate. The
 * handler shows a notice dialog whose DOWNLOAD button opens the progress dialog and starts
 * downApkRunnable on a new thread; that thread reports progress and completion back through the
 * same handler. progress, DownloadAddress and interceptFlag are shared between these worker
 * threads and the handler.
 */
package com.dalberia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalberia.Common.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateSoftware {
    Context context;
    private String DownloadAddress;
    private String VersionFile;
    private final String savePath = MainActivity.myApp.getFilesDir() + "/DISPEXAM/update/";  // 应用私有目录，其他应用不能替换安装包
    private final String saveFileName = savePath + "update.apk";
    /**
     * Message codes for HandlerUpdate: a progress tick, the end of the download, and a newer
     * version found.
     */
    private final static int DOWN_UPDATE = 5;
    private final static int DOWN_OVER = 10;
    /**
     * Percentage from 0 to 100, written by the download thread and read by the handler.
     */
    private int progress;
    private boolean interceptFlag;         // 是否取消下载
    private final static int MSG_SUCCESS = 1;
    TextView UpdateText;
    ProgressDialog pBar;
    ProgressBar mProgress;  //进度条
    private AlertDialog myDialog;
    private AlertDialog downloadDialog;    //下载进度对话框

    public UpdateSoftware(Context c) {
        context = c;
        // Default download address; replaced by the third field of the version file when an update
        // is found.
        DownloadAddress = MainActivity.myApp.GetGlobalURL() + "exam.apk";
        VersionFile = MainActivity.myApp.GetGlobalURL() + "examupdate.txt";
    }
    /**
     * Static, so the latest version name and code are shared by every instance.
     */
    static String newVerName = "";
    static int newVerCode;

    public void CheckUpdate() {
        if (!MainActivity.myApp.GetNetWorkInfo(context)) {
            //弹出提示给用户
            Toast.makeText(context, R.string.NetworkNotWork, Toast.LENGTH_LONG).show();
            return;
        }
        // myThread is a single field Thread, so it can be started only once per instance; a second
        // start throws IllegalThreadStateException.
        myThread.start();
    }

    Thread myThread = new Thread(new Runnable() {
        @Override
        public void run() {
            URL url;
            try {
                url = new URL(VersionFile);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                InputStreamReader instreamReader = new InputStreamReader(connection.getInputStream());
                BufferedReader b = new BufferedReader(instreamReader);
                String line;
                StringBuffer UpdateMessage = new StringBuffer();
                // Lines are joined with no separator, so the fields are split by ";" and never by
                // line.
                while ((line = b.readLine()) != null)
                    UpdateMessage.append(line);
                b.close();
                connection.disconnect();
                String msg = UpdateMessage.toString();
                String[] message = msg.split(";");
                // Versions are compared as floats, e.g. server "1.5" against app "1.4" starts the
                // update; both names must parse as numbers.
                if (Float.parseFloat(message[0]) > Float.parseFloat(MainActivity.myApp.GetAppVersionName())) {
                    Common.RequestInstallPermission(context);
                    newVerName = message[0];
                    newVerCode = Integer.parseInt(message[1]);
                    DownloadAddress = message[2].trim();
                    // The raw text is posted whole, and the handler parses it again, this time
                    // also reading a fourth notice field.
                    HandlerUpdate.obtainMessage(MSG_SUCCESS, msg)
                            .sendToTarget();

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    });

    /**
     * A Handler built without a Looper binds to the thread that constructs this object, so
     * UpdateSoftware must be created on the UI thread for its dialogs to work.
     */
    private Handler HandlerUpdate = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    // UpdateText and mProgress exist only after showDownloadDialog inflates them,
                    // and only the download that dialog starts sends this message.
                    UpdateText.setText(String.valueOf(progress));
                    mProgress.setProgress(progress);
                    break;
                case DOWN_OVER:
                    // Closes the progress dialog before handing the saved file to the installer.
                    downloadDialog.dismiss();
                    installApk();
                    break;
                case MSG_SUCCESS:
                    String msgback = msg.obj.toString();
                    String[] msgE = msgback.split(";");
                    newVerName = msgE[0]; //最新版本名称
                    newVerCode = Integer.parseInt(msgE[1]);  //版本编号
                    DownloadAddress = msgE[2].trim();  //下载地址
                    String notice = msgE[3].trim();  //说明
                    //显示更新提示
                    showNoticeDialog(notice);
                    break;

            }
        }

    };

    //下载对话框
    private void showNoticeDialog(String notice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("UPDATE");
        builder.setMessage("Software Has A New Version\n" + notice);
        // Not cancelable and with only a DOWNLOAD button, so the user cannot close it without
        // starting the download.
        builder.setCancelable(false);

        builder.setPositiveButton("DOWNLOAD", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 显示下载对话框
                showDownloadDialog();
            }

        });
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }
    private void ShowDownloadWebsite()
    {
        // Opens the server's appdis.html page in whatever app handles a VIEW of that URL.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(MainActivity.myApp.GetGlobalURL() + "appdis.html");
        intent.setData(content_url);
        context.startActivity(intent);
    }
    //下载进度对话框
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Downloading , hold on...");
        final LayoutInflater inflater = LayoutInflater
                .from(context);
        View v = inflater.inflate(R.layout.downloadprogress, null, false);

        mProgress = v.findViewById(R.id.myProgress);
        UpdateText = v.findViewById(R.id.tvUpdateNote);
        v.setBackgroundColor(Color.WHITE);
        builder.setView(v);
        builder.setCancelable(false);
        builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel sets interceptFlag to stop the download loop and then ends the whole
                // process with System.exit(0).
                dialog.dismiss();
                interceptFlag = true;
                System.exit(0);
            }

        });
        downloadDialog = builder.create();
        downloadDialog.show();
        downloadDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
        // 开始下载APK
        downloadApk();
    }

    //从线程下载APK
    private void downloadApk() {
        Thread downLoadThread = new Thread(downApkRunnable);
        downLoadThread.start();
    }

    //下载APK
    private Runnable downApkRunnable = new Runnable() {
        @Override
        public void run() {
            URL url;
            try {
                url = new URL(DownloadAddress);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // getContentLength is -1 when the server sends no length, which makes the computed
                // percentage negative.
                int length = conn.getContentLength();
                InputStream isStream = conn.getInputStream();
                File ApkFilePath = new File(savePath);
                if(!ApkFilePath.exists())
                {
                    ApkFilePath.mkdirs();
                }
                File apkFile = new File(saveFileName);
                FileOutputStream fileStream = new FileOutputStream(apkFile);
                int count = 0;
                byte buf[] = new byte[1024];
                // Reads up to 1 KB per pass; a 2500-byte file reads 1024, 1024, 452 and then -1,
                // giving progress 40, 81, 100 and 100, and the final -1 sends DOWN_OVER before
                // anything else is written.
                do {
                    int bytes = isStream.read(buf);
                    count += Math.max(bytes, 0);  // 读完时bytes为-1，不计入
                    progress = (int) (((float) count / length) * 100);
                    // 更新进度
                    HandlerUpdate.sendEmptyMessage(DOWN_UPDATE);
                    if (bytes <= 0) {
                        // 下载完成
                        System.out.println("OVER");
                        HandlerUpdate.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fileStream.write(buf, 0, bytes);  // 写入到文件中

                } while (!interceptFlag);   // 点击取消就停止下载
                fileStream.close();
                isStream.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    //安装APK
    private void installApk() {
        File apkFile = new File(saveFileName);
        // Returns silently when no APK was saved.
        if (!apkFile.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean isInstallPermission = context.getPackageManager().canRequestPackageInstalls();
                // Without the install-unknown-apps permission, the user is sent to that settings
                // screen and the install is not retried automatically afterwards.
                if (!isInstallPermission) {
                    //请求安装未知应用来源的权限
                    startInstallPermissionSettingActivity();
                    return;
                }
            }
            // setFlags replaces the NEW_TASK flag set above, so on N and later only the read-URI
            // grant is set.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Uri uri = FileProvider.getUriForFile(context,
                    "com.dalberia.fileprovider", apkFile); //在AndroidManifest中的android:authorities值
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        //执行安装包
        else
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);

    }
    //申请安装未知应用来源的权限
    private void startInstallPermissionSettingActivity() {
        // Opens the system screen where the user lets this app install packages; NEW_TASK is
        // needed because context may not be an Activity.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}

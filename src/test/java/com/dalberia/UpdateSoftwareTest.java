/*
 * Runs UpdateSoftware against a local SQLService whose web folder is a temporary directory holding
 * examupdate.txt and a 5000-byte apk. Each test writes a version line through check, which runs
 * CheckUpdate, waits for its worker thread and drains the main looper. It then reads the dialogs,
 * toasts and started intents through Robolectric's shadows. The server starts in setUp and stops
 * in tearDown, so the fixed port is free again for the next test.
 */
package com.dalberia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import sqlservice.SQLService;

// The software update, against the replacement server's web folder.
@RunWith(RobolectricTestRunner.class)
public class UpdateSoftwareTest {
    @Rule
    public TemporaryFolder web = new TemporaryFolder();
    private final byte[] apk = new byte[5000];
    private SQLService server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Seed 7 gives the same bytes on every run, so the saved update.apk can be compared with
        // them byte for byte.
        new Random(7).nextBytes(apk);
        Files.write(web.newFile("exam.apk").toPath(), apk);
        // The port has to match localhost:18080 in the apk URL that check writes into
        // examupdate.txt.
        server = SQLService.start(18080, web.getRoot());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Writes examupdate.txt as version;25;URL;notes with only the version varying. The join is
     * skipped when the thread was never started, as in the offline case, where its state stays
     * NEW.
     */
    private UpdateSoftware check(String version) throws Exception {
        Files.writeString(new File(web.getRoot(), "examupdate.txt").toPath(), version + ";25;http://localhost:18080/exam.apk;notes");
        UpdateSoftware update = new UpdateSoftware(activity);
        update.CheckUpdate();
        if (update.myThread.isAlive())
            update.myThread.join();
        // Idling after the join runs what the worker posted to the main thread, so its dialogs are
        // showing before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return update;
    }

    // DOWNLOAD on the notice, then the progress dialog until the apk is saved
    private AlertDialog download() {
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("UPDATE", shadowOf(notice).getTitle());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The progress dialog replaces the notice as the latest dialog. The wait ends once that
        // dialog is no longer showing, which is taken as the end of the download.
        TestSupport.until(() -> ShadowAlertDialog.getLatestAlertDialog() != notice && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledThroughTheFileProvider() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        check("1.5");
        AlertDialog progress = download();

        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.myProgress)).getProgress());
        assertEquals("100", ((TextView) progress.findViewById(R.id.tvUpdateNote)).getText().toString());
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getFilesDir(), "DISPEXAM/update/update.apk").toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The update/update.apk path of the content URI matches the file saved under
        // DISPEXAM/update in the app's files folder.
        assertEquals("content://com.dalberia.fileprovider/update/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void oldVersionOfflineAndInstallNotAllowed() throws Exception {
        check("1.0");
        // Version 1.0 must open no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The active network is kept so it can be restored after the offline check; setting it to
        // null makes the device look offline.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        UpdateSoftware offline = check("1.5");
        assertEquals(activity.getString(R.string.NetworkNotWork), ShadowToast.getTextOfLatestToast());
        assertEquals(Thread.State.NEW, offline.myThread.getState());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Without install permission, the check first opens the unknown-sources settings for this
        // package. The download still runs, and afterwards the same settings screen opens again
        // instead of an install intent.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        check("1.5");
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        assertEquals("package:com.dalberia", permission.getDataString());
        download();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

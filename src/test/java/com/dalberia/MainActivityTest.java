/*
 * Starts MainActivity under Robolectric while a local SQL service on port 18080 serves a version
 * file and seed data. It checks that the application object is published and reports its settings.
 * It also checks that both update checks show their dialogs and that the local database ends at
 * version 13 with seven tables.
 */
package com.dalberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;

import com.dalberia.Common.DatabaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import sqlservice.SQLService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder web = new TemporaryFolder();

    /**
     * True when any dialog shown so far has exactly this title; this is how the two update dialogs
     * are found.
     */
    private static boolean shown(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (title.equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getTitle())))
                return true;
        return false;
    }

    @Test
    public void startSetsUpTheAppAndStartsBothUpdateChecks() throws Exception {
        // The software check fetches this semicolon-separated line, whose version 2.0 is above the
        // app's 1.0.
        Files.writeString(web.newFile("examupdate.txt").toPath(), "2.0;20;http://localhost:18080/exam.apk;notes");
        SQLService server = SQLService.start(18080, web.getRoot(), "src/test/resources/server-data.sql");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(activity.getApplication(), MainActivity.myApp);
            assertEquals("http://localhost:18080/", MainActivity.myApp.GetGlobalURL());
            assertEquals("1.0", MainActivity.myApp.GetAppVersionName());
            assertTrue(MainActivity.myApp.GetNetWorkInfo(activity));
            // Polled rather than checked once, because the dialogs may appear after setup returns.
            TestSupport.until(() -> shown("UPDATE") && shown("更新题库"));

            SQLiteDatabase db = new DatabaseHelper(activity, "dispatchexam.db").getReadableDatabase();
            assertEquals(13, db.getVersion());
            assertEquals("DISPATCH;ERRORSTATICS;EXAMPAPER;FAVORATE;PRACTICE;SIMULOG;SOFTWAREINFO;", TestSupport.rows(db,
                    "SELECT name FROM sqlite_master WHERE type = 'table' AND name <> 'android_metadata' ORDER BY name"));
        } finally {
            // Stopped in finally so that port 18080 is free for the other tests.
            server.stop();
        }
    }
}

package com.dalberia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

public final class TestSupport {
    // runs the main looper while the app's worker threads go on, until the condition holds
    public static void until(BooleanSupplier condition) {
        // Thirty seconds in all; past that the test fails instead of hanging.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs what worker threads posted to the main thread, so the condition sees their
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // the next dialog that asks something; a progress dialog shown meanwhile is passed over
    public static AlertDialog nextDialog(AlertDialog previous) {
        until(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog too, so it is passed over by type.
            return latest != previous && latest.isShowing() && !(latest instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // the rows of a local query, columns joined by | and rows ended by ;
    public static String rows(SQLiteDatabase db, String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext())
            for (int i = 0; i < cursor.getColumnCount(); i++)
                rows.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "|" : ";");
        cursor.close();
        return rows.toString();
    }
}

package com.dalberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalberia.Common.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startSetsUpTheAppAndANewDatabase() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getApplication(), MainActivity.myApp);
        assertEquals("http://localhost:18080/", MainActivity.myApp.GetGlobalURL());
        assertEquals(1.0f, Float.parseFloat(MainActivity.myApp.GetAppVersionName()), 0f);
        assertTrue(MainActivity.myApp.GetNetWorkInfo(activity));

        SQLiteDatabase db = new DatabaseHelper(activity, "dispatchexam.db").getReadableDatabase();
        assertEquals(13, db.getVersion());
        for (String table : new String[]{"DISPATCH", "EXAMPAPER", "SIMULOG", "FAVORATE", "ERRORSTATICS", "PRACTICE", "SOFTWAREINFO"}) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
            cursor.moveToFirst();
            assertEquals(table, 1, cursor.getInt(0));
            cursor.close();
        }
    }
}

/*
 * Runs the database and utility code of com.dalberia.Common under Robolectric against real SQLite
 * files. The paper test fills DISPATCH step by step, draws papers with Exam and checks them
 * through a join. The upgrade test builds an older schema by hand and reopens it through
 * DatabaseHelper. The emulator test changes battery, sensor and phone-state shadows between calls,
 * and the last test round-trips text through MD5Key.
 */
package com.dalberia.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.dalberia.TestSupport.rows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.Date;

// The exam paper, the database upgrade, the emulator check and the DES and hex helpers.
@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void examPaperHoldsHundredDistinctQuestionsOfTheExamBank() throws Exception {
        SQLiteDatabase db = new DatabaseHelper(app, "dispatchexam.db").getWritableDatabase();
        // Gives one row per paper: question count, distinct questions, lowest version and highest
        // version. So "100|100|5|5;" means 100 different questions, all of version 5.
        String paper = "SELECT COUNT(*), COUNT(DISTINCT e.QUESTIONID), MIN(d.VERSIONCODE), MAX(d.VERSIONCODE) "
                + "FROM EXAMPAPER e JOIN DISPATCH d ON e.QUESTIONID = d.QUESTIONID WHERE e.PAPERID = ?";
        for (int i = 1; i <= 130; i++) {
            // Questions 1 to 110 get version 5 and 111 to 130 get version 3, so the papers drawn
            // at the end must leave out the 20 version-3 questions.
            db.execSQL("INSERT INTO DISPATCH(QUESTIONID,VERSIONCODE) VALUES (?,?)", new Object[]{"Q" + i, i <= 110 ? 5 : 3});
            if (i == 30) { // a bank smaller than a paper gives all its questions, and the draw ends
                Exam small = new Exam(app, db);
                // The draw runs on a daemon thread with a 20-second join, so a draw that never
                // ends fails the test instead of hanging it.
                Thread draw = new Thread(small::CreateExamPaper);
                draw.setDaemon(true);
                draw.start();
                draw.join(20000);
                assertFalse(draw.isAlive());
                // At this point the bank holds 30 questions, all of version 5, and the paper takes
                // all 30 of them.
                assertEquals("30|30|5|5;", rows(db, paper, small.GetPaperID()));
            }
        }

        Exam first = new Exam(app, db);
        first.CreateExamPaper();
        assertEquals("100|100|5|5;", rows(db, paper, first.GetPaperID()));

        // The paper id is the time to the second in MMddHHmmss, so the test waits for the second
        // to change; without the wait the two papers would share an id.
        while (new SimpleDateFormat("MMddHHmmss").format(new Date()).equals(first.GetPaperID()))
            Thread.sleep(50);
        Exam second = new Exam(app, db);
        second.CreateExamPaper();
        assertNotEquals(first.GetPaperID(), second.GetPaperID());
        assertEquals("100|100|5|5;", rows(db, paper, second.GetPaperID()));
        // The second draw leaves the first paper's 100 rows untouched.
        assertEquals("100|100|5|5;", rows(db, paper, first.GetPaperID()));
    }

    @Test
    public void olderDatabaseIsUpgradedToVersion13() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("old.db"), null);
        old.execSQL("CREATE TABLE DISPATCH (QUESTIONID VARCHAR(10) PRIMARY KEY, VERSIONCODE INT)");
        old.execSQL("CREATE TABLE EXAMPAPER (PAPERID VARCHAR(20), QUESTIONID VARCHAR(10), SCORE INT)");
        old.execSQL("CREATE TABLE SIMULOG (VERSIONCODE INT, QUESTIONTYPE INT, QUESTIONID VARCHAR(10), UNIQUE (VERSIONCODE, QUESTIONTYPE))");
        old.execSQL("CREATE TABLE ERRORQUESTION (QUESTIONID VARCHAR(10))");
        // Q1 appears twice and Q2 once, which the upgrade turns into the ERRORSTATICS rows Q1|2|0
        // and Q2|1|0.
        old.execSQL("INSERT INTO ERRORQUESTION VALUES ('Q1'), ('Q2'), ('Q1')");
        // Version 12 makes DatabaseHelper run its upgrade to 13 on the next open.
        old.setVersion(12);
        old.close();

        SQLiteDatabase db = new DatabaseHelper(app, "old.db").getWritableDatabase();
        assertEquals(13, db.getVersion());
        assertEquals("Q1|2|0;Q2|1|0;", rows(db, "SELECT * FROM ERRORSTATICS ORDER BY QUESTIONID"));
        // After the upgrade ERRORQUESTION is gone and ERRORSTATICS, PRACTICE and SOFTWAREINFO
        // exist; DISPATCH is excluded from this list.
        assertEquals("ERRORSTATICS;EXAMPAPER;PRACTICE;SIMULOG;SOFTWAREINFO;", rows(db,
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'DISPATCH') ORDER BY name"));
        assertEquals("FALSE;", rows(db, "SELECT KEYCONTENT FROM SOFTWAREINFO WHERE KEYFIELD = 'AGREEPRIVATE'"));
        assertEquals("84;", rows(db, "SELECT COUNT(*) FROM SIMULOG"));

        // an agreement given before the next upgrade is asked for again
        db.execSQL("UPDATE SOFTWAREINFO SET KEYCONTENT = 'TRUE'");
        // Setting the version back to 12 and reopening runs the upgrade again, which sets
        // AGREEPRIVATE back to FALSE.
        db.setVersion(12);
        db.close();
        db = new DatabaseHelper(app, "old.db").getWritableDatabase();
        assertEquals("FALSE;", rows(db, "SELECT KEYCONTENT FROM SOFTWAREINFO WHERE KEYFIELD = 'AGREEPRIVATE'"));
    }

    private void battery(int voltage, int temperature) {
        // A sticky broadcast stays in place after it is sent, so the next IsSimulator call sees
        // these battery values until the next call to battery replaces them.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature));
    }

    @Test
    public void emulatorCheckReadsTheDeviceState() {
        // With a normal battery but no light sensor, the device counts as an emulator.
        battery(4100, 250);
        assertTrue(Simulator.IsSimulator(app));

        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // Adding a light sensor is enough to make it count as a real device.
        assertFalse(Simulator.IsSimulator(app));
        // the phone state refused, as the device id is to every app since Android 10
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertFalse(Simulator.IsSimulator(app));
        // Zero voltage and zero temperature make it an emulator again, even with the sensor
        // present.
        battery(0, 0);
        assertTrue(Simulator.IsSimulator(app));
    }

    @Test
    public void desAndHexRoundTrips() throws Exception {
        String sql = "SELECT * FROM DISPATCH WHERE QUESTION = '调度 + 1'";
        String secret = MD5Key.encryptDES(sql);
        // The encrypted text contains no '+', even though the input does.
        assertFalse(secret.contains("+"));
        assertEquals(sql, MD5Key.decryptDES(secret));
        assertEquals(sql, MD5Key.decryptDES(MD5Key.encryptDES(sql, "abcdefgh"), "abcdefgh"));
        assertNotEquals(secret, MD5Key.encryptDES(sql, "abcdefgh"));
        // A five-character key gives an empty string rather than an exception, while the
        // eight-character key above works.
        assertEquals("", MD5Key.encryptDES(sql, "short"));

        // The hex pair round-trips the Chinese text and punctuation, and both helpers turn an
        // empty string into an empty string.
        assertEquals(sql, MD5Key.hexStr2Str(MD5Key.str2HexStr(sql)));
        assertEquals("", MD5Key.str2HexStr(""));
        assertEquals("", MD5Key.hexStr2Str(""));
    }
}

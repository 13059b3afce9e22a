/*
 * Runs UpdateSubject and MD5Key against an SQL service on port 18080 seeded from server-data.sql,
 * with a local dispatchexam.db opened through DatabaseHelper on a bare activity. local reads the
 * device's rows and query reads the server's rows, both as "a|b;" text. confirm presses OK on each
 * next dialog so a test can step through the prompts. Results that arrive later are awaited with
 * TestSupport.until, and the last test replaces the service to check the error toasts.
 */
package com.dalberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalberia.Common.DatabaseHelper;
import com.dalberia.Common.MD5Key;
import com.sun.net.httpserver.HttpServer;
import com.tencent.map.geolocation.TencentLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.sql.ResultSet;
import java.util.Map;

import sqlservice.SQLService;

// The question-bank and practice updates and the server log, against the replacement SQL service in stubs/server.
@RunWith(RobolectricTestRunner.class)
public class SqlServiceTest {
    private SQLService server;
    private Activity activity;
    private SQLiteDatabase local;

    @Before
    public void setUp() throws Exception {
        server = SQLService.start(18080, new File("target"), "src/test/resources/server-data.sql");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        local = new DatabaseHelper(activity, "dispatchexam.db").getWritableDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // server is null when the last test has already stopped it and bound the port itself.
        if (server != null)
            server.stop();
    }

    private String local(String sql) {
        return TestSupport.rows(local, sql);
    }

    /**
     * Joins a row's columns with '|' and ends each row with ';', the same text form that the local
     * rows take, so expected values look alike.
     */
    private String query(String sql) {
        try (ResultSet rows = server.connection().createStatement().executeQuery(sql)) {
            StringBuilder text = new StringBuilder();
            while (rows.next())
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++)
                    text.append(rows.getString(i)).append(i < rows.getMetaData().getColumnCount() ? "|" : ";");
            return text.toString();
        } catch (Exception e) {
            // Any SQL error becomes an AssertionError, so the lambdas passed to until need no
            // throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * Takes the dialog shown after previous (null for the first one), presses its positive button
     * and returns it so that the next call can wait past it.
     */
    private static AlertDialog confirm(AlertDialog previous) {
        AlertDialog dialog = TestSupport.nextDialog(previous);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void questionBankUpdateFetchesNewerQuestionsAndDropsRemovedOnes() {
        // Q9 exists only locally, with an error count and a favorite, so the update must drop it
        // along with its rows in ERRORSTATICS and FAVORATE.
        local.execSQL("INSERT INTO DISPATCH(QUESTIONID,UPDATEDATE,VERSIONCODE) VALUES ('Q9','2020-01-01 00:00:00',5)");
        local.execSQL("INSERT INTO ERRORSTATICS VALUES ('Q9',2,0)");
        local.execSQL("INSERT INTO FAVORATE VALUES ('Q9')");
        new UpdateSubject(activity).CheckSubjectUpdate();

        AlertDialog count = confirm(null);
        // The count dialog starts with the total number of questions fetched, 2.
        assertTrue(shadowOf(count).getMessage().toString().startsWith("总共获取更新题目2,"));
        AlertDialog update = confirm(count);
        // After the second OK, the update dialog reports 2 questions.
        assertTrue(shadowOf(update).getMessage().toString().startsWith(activity.getString(R.string.UpdateSubjectCount) + "2"));
        // Polled until Q9 is gone, because the update writes to the database off the test thread.
        TestSupport.until(() -> local("SELECT QUESTIONID FROM DISPATCH WHERE QUESTIONID = 'Q9'").isEmpty());

        assertEquals(activity.getString(R.string.UpdateComplete), ShadowToast.getTextOfLatestToast());
        // Both server rows arrive with every column; null columns read "null", and Q2 keeps its
        // version 3.
        assertEquals("Q1|Why & how?|a1|b1|c1|d1|A|null|1|2024-01-01 08:00:00|null|5|addr1|null;"
                        + "Q2|Second|a2|b2|null|null|B|null|2|2024-01-02 08:00:00|null|3|null|null;",
                local("SELECT * FROM DISPATCH ORDER BY QUESTIONID"));
        assertEquals("", local("SELECT * FROM ERRORSTATICS") + local("SELECT * FROM FAVORATE"));
    }

    @Test
    public void questionBankUpdateFetchesMoreThanOneBatch() throws Exception {
        // groups of 100 rows share an update date, so the first batch ends inside a group
        server.connection().createStatement().execute("INSERT INTO DISPATCH (QUESTIONID, UPDATEDATE, VERSIONCODE) "
                + "SELECT 'N' || X, DATEADD(SECOND, X / 100, TIMESTAMP '2025-01-01 00:00:00'), 5 FROM UNNEST(SEQUENCE_ARRAY(1, 500, 1)) AS T(X)");
        // A start date before the seed questions makes all 502 server questions new: the two
        // seeded ones plus these 500.
        new UpdateSubject(activity).CheckSubjectUpdate("2023-12-31 00:00:00");

        AlertDialog count = confirm(null);
        // The count dialog announces two batches.
        assertTrue(shadowOf(count).getMessage().toString().contains("分2次"));
        AlertDialog first = confirm(count);
        // The first batch's message ends with 500 and "1/2", and the second's with 2 and "2/2",
        // which adds up to 502.
        assertTrue(shadowOf(first).getMessage().toString().endsWith("500\r\n1/2"));
        AlertDialog second = confirm(first);
        assertTrue(shadowOf(second).getMessage().toString().endsWith("2\r\n2/2"));
        TestSupport.until(() -> activity.getString(R.string.UpdateComplete).equals(ShadowToast.getTextOfLatestToast()));
        // All 502 questions arrive locally, so none is lost at the batch boundary.
        assertEquals("502;", local("SELECT COUNT(*) FROM DISPATCH"));
    }

    @Test
    public void questionBankAlreadyLatestStillDropsRemovedQuestions() {
        local.execSQL("INSERT INTO DISPATCH(QUESTIONID,UPDATEDATE) VALUES ('Q8','2024-06-01 00:00:00')");
        // Q8 exists only locally and carries the date passed in, so nothing is new. The check
        // still removes Q8 and shows the toast saying the bank is already up to date.
        new UpdateSubject(activity).CheckSubjectUpdate("2024-06-01 00:00:00", true);
        TestSupport.until(() -> local("SELECT * FROM DISPATCH").isEmpty());
        assertEquals("你的题库已经是最新版本，无需更新！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void practiceUpdateWritesNewerPracticeRows() {
        new UpdateSubject(activity).CheckPracticeUpdate();
        AlertDialog count = confirm(null);
        // The practice prompt is the string resource followed directly by the count, 2.
        assertEquals(activity.getString(R.string.UpdatePracticeCount) + "2", shadowOf(count).getMessage().toString());
        TestSupport.until(() -> activity.getString(R.string.UpdateComplete).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("P1|Practice one|Answer one|null|note|kp|ch1|sup|2024-03-01 10:00:00|imei|TRUE|null;"
                        + "P2|Practice two|Answer two|null|null|null|ch2|sup|2024-03-02 10:00:00|null|FALSE|null;",
                local("SELECT * FROM PRACTICE ORDER BY PRACTICEID"));
    }

    @Test
    public void serverLogAndPositionReachTheServer() throws Exception {
        // the method of the app's last call, as the start's question-bank check leaves it
        MD5Key.SetParam(null, "GetData", null, null, null, null);
        // The apostrophe in the text must arrive unchanged in CONTENT.
        MD5Key.WriteNote("it's done", "INFO", "tester", "IMEI-1");
        MD5Key.WriteNote("next", "INFO", "tester", "IMEI-1");
        // The notes arrive after WriteNote returns, so the test polls until there are two rows.
        TestSupport.until(() -> query("SELECT * FROM MSGLOG").split(";").length == 2);
        assertEquals("INFO|tester|IMEI-1|it's done;INFO|tester|IMEI-1|next;",
                query("SELECT MSGTYPE, USERNAME, IMEI, CONTENT FROM MSGLOG ORDER BY CONTENT"));

        // A dynamic proxy answers each getter of the location interface from this map, so no real
        // location fix is needed.
        Map<String, Object> fix = Map.of("getProvince", "Guangdong", "getCity", "Shenzhen", "getDistrict", "Nanshan",
                "getLatitude", 22.5, "getLongitude", 113.9);
        TencentLocation location = (TencentLocation) Proxy.newProxyInstance(TencentLocation.class.getClassLoader(),
                new Class<?>[]{TencentLocation.class}, (proxy, method, args) -> fix.get(method.getName()));
        // Only the user row with IMEI-1 gets the position; the row "other" keeps its nulls.
        new MD5Key().UpdatePosition(location, "IMEI-1", "nobody");
        TestSupport.until(() -> !query("SELECT CITY FROM LOGINUSER WHERE CITY IS NOT NULL").isEmpty());
        // CITY joins province, city and district with nothing between them.
        assertEquals("tester|GuangdongShenzhenNanshan|22.5|113.9;other|null|null|null;",
                query("SELECT LOGINNAME, CITY, LATITUDE, LONGITUDE FROM LOGINUSER ORDER BY IMEINUMBER"));
    }

    @Test
    public void updateChecksToastWhenOfflineOrWhenTheCallFails() throws Exception {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, both checks show the NetWorkOff toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new UpdateSubject(activity).CheckSubjectUpdate();
        assertEquals(activity.getString(R.string.NetWorkOff), ShadowToast.getTextOfLatestToast());
        // Reset so that the second toast can't be mistaken for the first one.
        ShadowToast.reset();
        new UpdateSubject(activity).CheckPracticeUpdate();
        assertEquals(activity.getString(R.string.NetWorkOff), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Stops the service and nulls the field so tearDown doesn't stop it twice, which frees
        // port 18080 for the server below.
        server.stop();
        server = null;
        // a service that answers without a result
        HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        empty.createContext("/", exchange -> {
            byte[] body = ("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                    + "<GetDataResponse xmlns=\"http://soap.example/\"/></soap:Body></soap:Envelope>").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        empty.start();
        try {
            new UpdateSubject(activity).CheckSubjectUpdate();
            // An answer without a result leads to this error toast.
            TestSupport.until(() -> "Get subject update Info ERROR!!!".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Stopped in finally, because tearDown no longer has a server to stop.
            empty.stop(0);
        }
    }
}

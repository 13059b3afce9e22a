/*
 * Exercises HttpSender end to end against a JDK HttpServer that records each request and answers
 * by path: /missing with 404, /moved with 302, /empty with no body, and anything else with
 * "answer". Each test builds its request through prepareRequest with a fixed body and key, then
 * sends it. It then checks the result code, the requests the server saw and the report lines that
 * ReportTask logs from another thread.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

// HttpSender against a local server on a free port; every attempt goes to the request's own host and port.
@RunWith(RobolectricTestRunner.class)
public class HttpSenderTest {
    private HttpServer server;
    private String base;
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; after start the port is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Each recorded entry is path, body and the Halley-sdk header, so the assertions also
            // check that the key set in request reaches the server inside that header.
            received.add(path + " " + new String(exchange.getRequestBody().readAllBytes()) + " " + exchange.getRequestHeaders().getFirst("Halley-sdk"));
            byte[] body = path.equals("/empty") ? new byte[0] : "answer".getBytes();
            int status = path.equals("/missing") ? 404 : path.equals("/moved") ? 302 : 200;
            exchange.getResponseHeaders().set("Location", base + "/ok");
            // A length of -1 makes HttpServer send no body, which is how /empty answers without
            // content; every answer also carries a Location pointing at /ok.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Clears the log so each test counts only its own report lines.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static RequestParams request(String url) throws RequestException {
        // prepareRequest takes only the address and the body; the key is set afterwards on the
        // returned params.
        RequestParams params = HttpSender.prepareRequest(url, "payload".getBytes());
        params.key = "k1";
        return params;
    }

    // each attempt's report, once its thread has logged it
    private static List<ShadowLog.LogItem> reports(int count) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, because reports are logged on other
        // threads. It returns whatever is there at the end, so a count that is never reached still
        // fails the assertion.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("ReportTask").size() < count; i++)
            Thread.sleep(10);
        return ShadowLog.getLogsForTag("ReportTask");
    }

    @Test
    public void postsToTheOwnHostAndPort() throws Exception {
        SendResult result = new HttpSender().send(request(base + "/ok?x=1"));

        assertEquals(0, result.code);
        assertArrayEquals("answer".getBytes(), result.body);
        // The query string is not in the recorded entry, because the handler logs only getPath.
        assertEquals(List.of("/ok payload sdk:1.0key:k1"), received);
        List<ShadowLog.LogItem> reports = reports(1);
        assertEquals(1, reports.size());
        // The first report is numbered 0, has code 0 for success and carries the full URL
        // including ?x=1.
        assertTrue(reports.toString(), reports.get(0).msg.startsWith("attempt=0 code=0 url=" + base + "/ok?x=1"));
        // resolved=false here, since the host lookup gives no addresses.
        assertTrue(reports.get(0).msg.contains("resolved=false"));
    }

    @Test
    public void redirectsFollowedOrReturned() throws Exception {
        SendResult followed = new HttpSender().send(request(base + "/moved"));
        assertEquals(0, followed.code);
        assertArrayEquals("answer".getBytes(), followed.body);
        // Following the redirect makes a second request, to /ok, with the same body and header.
        assertEquals(List.of("/moved payload sdk:1.0key:k1", "/ok payload sdk:1.0key:k1"), received);

        RequestParams params = request(base + "/moved");
        params.followRedirects = false;
        SendResult returned = new HttpSender().send(params);
        assertEquals(0, returned.code);
        // When redirects aren't followed, the send still gives code 0 and leaves the 302 response
        // to the caller; only one request is made, so received grows to 3.
        assertEquals(302, returned.response.getStatusLine().getStatusCode());
        assertEquals(3, received.size());
    }

    @Test
    public void failedAnswersGiveTheirCodesAfterTheRetries() throws Exception {
        // the default two retries: three attempts each, all reaching the server
        assertEquals(404, new HttpSender().send(request(base + "/missing")).code);
        assertEquals(3, received.size());
        // An answer with an empty body gives -2, again after three attempts.
        assertEquals(-2, new HttpSender().send(request(base + "/empty")).code);
        RequestParams full = request(base + "/ok");
        // Here the buffer is exactly as long as "answer" (6 bytes), which makes the send give -1.
        full.bufferSize = "answer".length();
        assertEquals(-1, new HttpSender().send(full).code);
        // Three sends of three attempts each: 3 × 3 = 9 requests, and one report for each.
        assertEquals(9, received.size());
        assertEquals(9, reports(9).size());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the send gives -4 and a null body without reaching the server, so
        // received stays at 9.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RequestParams offline = request(base + "/ok");
        // With reporting off, reports(10) waits its full time and still finds only 9 lines, which
        // shows nothing was logged for this send.
        offline.reportEnabled = false;
        SendResult result = new HttpSender().send(offline);
        assertEquals(-4, result.code);
        assertNull(result.body);
        assertEquals(9, received.size());
        assertEquals(9, reports(10).size());
    }

    @Test
    public void malformedAddressIsRefused() {
        try {
            HttpSender.prepareRequest("foo://bar/", null);
            fail();
        } catch (RequestException expected) {
            // The message is a fixed prefix followed by the address exactly as it was given.
            assertEquals("url format error:foo://bar/", expected.getMessage());
        }
    }
}

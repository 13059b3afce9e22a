// Replacement for the exam server, which cannot be had: its SQL service (POST /SQLService.asmx, SOAP 1.2,
// methods GetData and GetData_) on an in-memory HSQLDB in SQL Server syntax, and its web folder (GET of any
// other path). Start: SQLService <port> <web folder> [data.sql ...]; schema.sql beside it runs first.
package sqlservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.hsqldb.jdbc.JDBCDriver;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public final class SQLService {
    private static final String KEY = "20160901";  // the DES key of the app's MD5Key
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private final HttpServer server;
    private final Connection db;
    private final File webFolder;

    public static void main(String[] args) throws Exception {
        String[] scripts = new String[args.length - 2];
        System.arraycopy(args, 2, scripts, 0, scripts.length);
        start(Integer.parseInt(args[0]), new File(args[1]), scripts);
        System.out.println("SQL service on port " + args[0] + ", serving " + args[1]);
    }

    public static SQLService start(int port, File webFolder, String... dataScripts) throws Exception {
        return new SQLService(port, webFolder, dataScripts);
    }

    private SQLService(int port, File webFolder, String[] dataScripts) throws Exception {
        this.webFolder = webFolder.getCanonicalFile();
        db = new JDBCDriver().connect("jdbc:hsqldb:mem:sqlservice;sql.syntax_mss=true", new Properties());
        try (InputStream schema = SQLService.class.getResourceAsStream("schema.sql")) {
            runScript(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (String script : dataScripts)
            runScript(Files.readString(new File(script).toPath()));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public Connection connection() {
        return db;
    }

    public void stop() throws SQLException {
        server.stop(0);
        try (Statement statement = db.createStatement()) {
            statement.execute("SHUTDOWN");
        }
    }

    private void runScript(String script) throws SQLException {
        try (Statement statement = db.createStatement()) {
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)"))
                if (!sql.isBlank())
                    statement.execute(sql);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST") && path.equals("/SQLService.asmx"))
                soap(exchange);
            else if (exchange.getRequestMethod().equals("GET"))
                file(exchange, new File(webFolder, path).getCanonicalFile());
            else
                send(exchange, 405, "text/plain", new byte[0]);
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.toPath().startsWith(webFolder.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    // the body's first element is the method, its children the parameters
    private void soap(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                .getElementsByTagNameNS(SOAP12, "Body").item(0);
        Element method = nextElement(body.getFirstChild());
        Map<String, String> params = new HashMap<>();
        for (Element child = nextElement(method.getFirstChild()); child != null; child = nextElement(child.getNextSibling()))
            params.put(child.getLocalName(), child.getTextContent());
        String name = method.getLocalName();
        String result;
        try {
            if (!name.equals("GetData") && !name.equals("GetData_"))
                throw new SQLException("Unknown method " + name);
            result = query(decrypt(params.get("strSQL")));
        } catch (SQLException e) {
            envelope(exchange, 500, "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason>"
                    + "<soap:Text xml:lang=\"en\">" + escape(e.getMessage()) + "</soap:Text></soap:Reason></soap:Fault>");
            return;
        }
        if (name.equals("GetData_"))
            result = encrypt(result);
        envelope(exchange, 200, "<" + name + "Response xmlns=\"" + escape(method.getNamespaceURI()) + "\"><"
                + name + "Result>" + escape(result) + "</" + name + "Result></" + name + "Response>");
    }

    // rows as <DATASET><AAAA><COLUMN>value</COLUMN>...</AAAA>...</DATASET>, null columns left out
    private synchronized String query(String sql) throws SQLException {
        StringBuilder xml = new StringBuilder("<DATASET>");
        try (Statement statement = db.createStatement()) {
            if (statement.execute(sql)) {
                ResultSet rows = statement.getResultSet();
                ResultSetMetaData columns = rows.getMetaData();
                while (rows.next()) {
                    xml.append("<AAAA>");
                    for (int i = 1; i <= columns.getColumnCount(); i++) {
                        String value = rows.getString(i);
                        String label = columns.getColumnLabel(i);
                        if (value != null)
                            xml.append('<').append(label).append('>').append(escape(value)).append("</").append(label).append('>');
                    }
                    xml.append("</AAAA>");
                }
            }
        }
        return xml.append("</DATASET>").toString();
    }

    private void envelope(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/soap+xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + SOAP12 + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Element nextElement(Node node) {
        while (node != null && !(node instanceof Element))
            node = node.getNextSibling();
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // DES/CBC/PKCS5Padding with a zero IV, base64 with + written as %2B, as the app's MD5Key does
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "DES"), new IvParameterSpec(new byte[8]));
        return cipher;
    }

    private static String encrypt(String text) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(data).replace("+", "%2B");
    }

    // SQL that is not encrypted (WriteNote and UpdatePosition send it plain) runs as it stands
    private static String decrypt(String text) {
        try {
            byte[] data = Base64.getDecoder().decode(text.replace("%2B", "+"));
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception notEncrypted) {
            return text;
        }
    }
}

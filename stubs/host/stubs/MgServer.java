/*
 * Stand-in for the MG server: HTTPS on 127.0.0.1:443 (the MG host names reach it through the
 * hosts file given to the JVM). It answers from the body it gets: a RegisterVO registers the
 * device (BIZ-0010), an UnregisterVO removes it (BIZ-0020), a DeliveryReportVO is kept
 * (BIZ-0030); a body that lacks one of its fields gets 400 with code SVC-1000, and a body that
 * is not XML gets 400 with a plain text error page.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class MgServer {

    /** Registered devices: device id to registration id. */
    public static final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Delivery reports taken, each as its field names and values. */
    public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    /** Requests taken, each as its host, path and the code answered ("Bad Request" if not XML). */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("mg.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/smg/messaging/push/", MgServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void clear() {
        devices.clear();
        reports.clear();
        requests.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = fields(exchange.getRequestBody());
        String root = fields.get("");
        String code = null;
        if ("RegisterVO".equals(root) && has(fields, "registrationId", "deviceId", "pushType")) {
            devices.put(fields.get("deviceId"), fields.get("registrationId"));
            code = "BIZ-0010";
        } else if ("UnregisterVO".equals(root) && has(fields, "deviceId", "pushType")) {
            devices.remove(fields.get("deviceId"));
            code = "BIZ-0020";
        } else if ("DeliveryReportVO".equals(root)
                && has(fields, "messageId", "deviceId", "pushType", "errorCode")) {
            reports.add(fields);
            code = "BIZ-0030";
        }
        String failure = "unreadable".equals(root) ? "Bad Request" : "SVC-1000";
        String answer = code != null
                ? "<result><errorCode>" + code + "</errorCode></result>"
                : "SVC-1000".equals(failure) ? "<error><code>SVC-1000</code></error>" : failure;
        requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath()
                + " " + (code != null ? code : failure));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(code != null ? 200 : 400, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean has(Map<String, String> fields, String... names) {
        for (String name : names) {
            String value = fields.get(name);
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The root element's name under "", and the text of each child element. */
    private static Map<String, String> fields(InputStream body) {
        Map<String, String> fields = new HashMap<>();
        try {
            String xml = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            fields.put("", root.getTagName());
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    fields.put(n.getNodeName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            fields.put("", "unreadable");
        }
        return fields;
    }
}

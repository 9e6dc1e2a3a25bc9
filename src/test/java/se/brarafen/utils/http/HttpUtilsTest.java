/*
 * Runs the HTTP helpers against a local server whose one handler echoes each request back, and
 * against an HTTPS server with a freshly generated self-signed key. The plain server is started
 * once for the class and shared by every test; the tests check bodies, headers, status handling,
 * form and stream posts, Base64 helpers and URL checks.
 */
package se.brarafen.utils.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpUtilsTest {

    /**
     * Set in start and read by every test, so the tests depend on the class-level setup having
     * run.
     */
    private static HttpServer server;
    private static String base;

    /** Answers 200 with the request's method, content type and body, or 404 for /missing. */
    private static final HttpHandler ECHO = new HttpHandler() {
        public void handle(HttpExchange exchange) throws java.io.IOException {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
            // Status choice: /missing gives 404, /auth without the expected Basic header gives
            // 401, anything else 200.
            int status = path.equals("/missing") ? 404 : path.equals("/auth") && !expected.equals(auth) ? 401 : 200;
            // The echoed body is method, request content type and request body joined by bars, so
            // a GET without content gives "GET|null|".
            byte[] body = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                + new String(se.brarafen.utils.Utils.getBytesFromInputStream(exchange.getRequestBody()), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.getResponseHeaders().add("X-Answer", "42");
            if (status == 401) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
            }
            // A length of -1 tells HttpServer no body follows, used for errors and HEAD requests.
            exchange.sendResponseHeaders(status, status == 200 && !"HEAD".equals(exchange.getRequestMethod()) ? body.length : -1);
            if (status == 200 && !"HEAD".equals(exchange.getRequestMethod())) {
                OutputStream os = exchange.getResponseBody();
                os.write(body);
            }
            exchange.close();
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ECHO);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void getUrlContentGivesBodyAndHeadersOrNull() {
        HttpResponseData data = HttpUtils.getUrlContent(base + "/text", 2000, false);
        assertEquals("GET|null|", new String(data.getResponseBody(), StandardCharsets.UTF_8));
        // Header lookup is expected to ignore case, since the server sent X-Answer.
        assertEquals("42", data.getResponseHeaderValue("x-answer"));
        assertNull(HttpUtils.getUrlContent(base + "/missing", 2000, false));
        // A URL without a scheme gives null, as do error statuses.
        assertNull(HttpUtils.getUrlContent("127.0.0.1/text", 2000, false));

        assertNull(HttpUtils.getUrlContent(base + "/auth", 2000, false));
        // Without credentials or with a wrong password the 401 comes back and the result is null.
        assertNull(HttpUtils.getUrlContent(base + "/auth", 2000, false, "user", "wrong"));
        assertNotNull(HttpUtils.getUrlContent(base + "/auth", 2000, false, "user", "secret"));
    }

    @Test
    public void postUrlContentSendsFormOrStream() {
        NameAndValue[] form = { new NameAndValue("a", "1"), new NameAndValue("b", "x y") };
        String answer = new String(HttpUtils.postUrlContent(base + "/form", 2000, false, form, null).getResponseBody(),
            StandardCharsets.UTF_8);
        assertTrue(answer, answer.startsWith("POST|application/x-www-form-urlencoded"));
        // Form values are URL encoded, so the space in "x y" arrives as a plus.
        assertTrue(answer, answer.endsWith("|a=1&b=x+y"));

        byte[] body = "raw body".getBytes(StandardCharsets.UTF_8);
        answer = new String(HttpUtils.postUrlContent(base + "/stream", 2000, false, null, new ByteArrayInputStream(body))
            .getResponseBody(), StandardCharsets.UTF_8);
        assertTrue(answer, answer.startsWith("POST|") && answer.endsWith("|raw body"));
    }

    @Test
    public void checkUrlExistsTellsFoundMissingAndUnreachable() throws Exception {
        assertEquals(Boolean.TRUE, HttpUtils.checkUrlExists(base + "/text", 2000, false));
        // The result has three states: TRUE for a found page, FALSE for 404, and null when nothing
        // answers.
        assertEquals(Boolean.FALSE, HttpUtils.checkUrlExists(base + "/missing", 2000, false));
        ServerSocket socket = new ServerSocket(0);
        int unusedPort = socket.getLocalPort();
        // Closing the socket frees a port just known to be free, so a connection there is expected
        // to fail.
        socket.close();
        assertNull(HttpUtils.checkUrlExists("http://127.0.0.1:" + unusedPort + "/", 2000, false));
    }

    @Test
    public void encodedContentAndBase64Helpers() {
        StringBuffer contentType = new StringBuffer();
        // The body comes back Base64 encoded and the response content type is appended to the
        // passed buffer.
        String encoded = HttpUtils.getEncodedUrlContent(base + "/text", 2000, false, contentType);
        assertEquals("GET|null|", HttpUtils.base64Decode(encoded));
        assertEquals("text/plain", contentType.toString());

        // Zero, negative and high bytes check that the round trip keeps raw bytes, not only text.
        byte[] bytes = { 0, -1, 65, 66, 127 };
        assertArrayEquals(bytes, HttpUtils.base64DecodeToArray(HttpUtils.base64Encode(bytes)));
    }

    @Test
    public void validHttpUrls() {
        assertTrue(HttpUtils.isValidHTTPUrl("http://example.com/a"));
        // The scheme check ignores case, and a null URL is simply not valid.
        assertTrue(HttpUtils.isValidHTTPUrl("HTTPS://Example.com/a"));
        assertFalse(HttpUtils.isValidHTTPUrl("ftp://example.com/a"));
        assertFalse(HttpUtils.isValidHTTPUrl(null));
    }

    @Test
    public void easySslFactoryReachesASelfSignedServer() throws Exception {
        File keyStoreFile = File.createTempFile("selfsigned", ".p12");
        // The empty temp file is removed so keytool creates a new keystore at that path rather
        // than reading an empty one.
        keyStoreFile.delete();
        keyStoreFile.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keyStoreFile.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keyStoreFile), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers suffice because the server only presents its own key and checks no
        // client certificate.
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", ECHO);
        httpsServer.start();
        try {
            // The same instance comes back on each call.
            assertSame(HttpUtils.getEasySSLProtocolSocketFactory(), HttpUtils.getEasySSLProtocolSocketFactory());
            int port = httpsServer.getAddress().getPort();
            HttpClient client = new HttpClient();
            // The easy factory is expected to accept the self-signed certificate that the strict
            // path in getUrlContent refuses; 443 is only the protocol's default port, as the host
            // setting gives the real one.
            client.getHostConfiguration().setHost("127.0.0.1", port,
                new Protocol("https", HttpUtils.getEasySSLProtocolSocketFactory(), 443));
            GetMethod get = new GetMethod("/secure");
            assertEquals(200, client.executeMethod(get));
            assertEquals("GET|null|", get.getResponseBodyAsString());
            assertNull("the strict factory refuses the certificate", HttpUtils.getUrlContent("https://127.0.0.1:" + port + "/", 2000, false));
        } finally {
            httpsServer.stop(0);
        }
    }
}

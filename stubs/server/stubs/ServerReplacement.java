package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the maker's servers: patch server (files.patcher.example, stage.patcher.example,
 * https), log server (collector.example, weblog.example, http), push server (api.example, https).
 * It serves the files of a data folder by request path (404 when missing) and takes the posts:
 * POST /q.php to the log server answers 200 when its form's "data" holds a JSON object, POST
 * /{appid}/subscribe/ to the push server 200 when the form has a "devicetoken"; else 400. The
 * posts it took stay in {@link #posts}. The app reaches it unchanged: the JVM's proxy settings
 * send plain requests to one server and https ones, as CONNECT tunnels, to a second that speaks
 * TLS with a certificate for the hosts. The build makes that certificate, and the trust store
 * that holds it, under target/; the test JVM's javax.net.ssl settings name that store from the
 * start (pom.xml), so every OkHttpClient, whenever built, trusts the replacement.
 */
public class ServerReplacement {
    private static final File KEY_STORE = new File("target/server-replacement-key.p12");
    private static final String PASSWORD = "stand-in";
    private static final Logger MOCK_WEB_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    /** The posts taken, in arrival order. */
    public final BlockingQueue<RecordedRequest> posts = new LinkedBlockingQueue<>();

    private final File dataDir;
    private final MockWebServer plain = new MockWebServer();
    private final MockWebServer tunnel = new MockWebServer();

    private ServerReplacement(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Starts the replacement on the data folder and points the JVM's proxy settings at it.
     */
    public static ServerReplacement start(File dataDir) throws Exception {
        ServerReplacement server = new ServerReplacement(dataDir);
        MOCK_WEB_SERVER_LOG.setLevel(Level.WARNING);

        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate()).build();

        server.plain.setDispatcher(server.dispatcher(false));
        server.plain.start();

        // HTTP/1.1 only, so the requests carry a Host header; no ALPN is needed for it either.
        server.tunnel.setProtocolNegotiationEnabled(false);
        server.tunnel.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.tunnel.useHttps(serverCertificates.sslSocketFactory(), true);
        server.tunnel.setDispatcher(server.dispatcher(true));
        server.tunnel.start();

        System.setProperty("http.proxyHost", server.plain.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.plain.getPort()));
        System.setProperty("https.proxyHost", server.tunnel.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.tunnel.getPort()));
        return server;
    }

    /**
     * The certificate the build made (pom.xml), with its key.
     */
    private static HeldCertificate certificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("server-replacement");
        PrivateKey key = (PrivateKey) keyStore.getKey("server-replacement", PASSWORD.toCharArray());
        return new HeldCertificate(new KeyPair(certificate.getPublicKey(), key), certificate);
    }

    public void shutdown() throws IOException {
        plain.shutdown();
        tunnel.shutdown();
    }

    private Dispatcher dispatcher(final boolean tls) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request, tls);
            }

            // MockWebServer's createTunnel reads the socket policy of peek(), not of the answer,
            // to know when the CONNECT is done and TLS starts.
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(tls ? SocketPolicy.UPGRADE_TO_SSL_AT_END : SocketPolicy.KEEP_OPEN);
            }
        };
    }

    private MockResponse answer(RecordedRequest request, boolean tls) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }

        // Through a proxy a plain request names the whole URL, in a tunnel only the path; read it
        // from the request line, as getPath() turns a whole URL into "/".
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = target.startsWith("/")
                ? HttpUrl.get((tls ? "https://" : "http://") + request.getHeader("Host") + target)
                : HttpUrl.get(target);
        String host = url.host();
        String path = url.encodedPath();

        if ("POST".equals(request.getMethod())) {
            Map<String, String> form = formOf(request);
            posts.add(request);
            boolean complete;
            if (path.equals("/q.php") && (host.equals("collector.example") || host.equals("weblog.example"))) {
                complete = isJsonObject(form.get("data"));
            } else if (host.equals("api.example") && path.matches("/[^/]+/subscribe/")) {
                complete = !form.getOrDefault("devicetoken", "").isEmpty();
            } else {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setResponseCode(complete ? 200 : 400);
        }

        File file = new File(dataDir, String.join(File.separator, url.pathSegments()));
        if (!"GET".equals(request.getMethod()) || !file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static Map<String, String> formOf(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        // Read from a clone, so the body stays readable for the tests.
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static boolean isJsonObject(String text) {
        try {
            new JSONObject(text == null ? "" : text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}

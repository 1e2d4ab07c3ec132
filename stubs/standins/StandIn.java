// Stand-in support: the small HTTP(S) server every outside-service stand-in in stubs/ runs on. It is not the
// outside service; each stand-in keeps its own data and answers from what it stores and is sent.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Hashtable;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class StandIn {
    protected HttpServer server;

    /** Answers one request: the method, the path (query string left out), the query string and the body. */
    protected abstract Response handle(String method, String path, Hashtable<String, String> query, String body,
            HttpExchange exchange) throws Exception;

    public static class Response {
        final int status;
        final String contentType;
        final String body;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** Starts on 127.0.0.1:port; secure uses server.jks of the given folder (made by make-keystores.sh). */
    public StandIn start(int port, boolean secure, String keystoreFolder) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (secure) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystoreFolder)));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> {
            Response response;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                response = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        parseQuery(exchange.getRequestURI().getRawQuery()), body, exchange);
            } catch (Exception e) {
                response = new Response(500, "text/plain", e.toString());
            }
            byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", response.contentType + "; charset=utf-8");
            exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static Hashtable<String, String> parseQuery(String query) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    static SSLContext sslContext(String keystoreFolder) throws Exception {
        makeKeystores(keystoreFolder);
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(keystoreFolder, "server.jks"))) {
            keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** Runs stubs/make-keystores.sh for the folder when its keystores are missing. */
    public static void makeKeystores(String folder) throws IOException, InterruptedException {
        if (new File(folder, "server.jks").exists()) {
            return;
        }
        String script = new File(System.getProperty("stubs.dir", "stubs"), "make-keystores.sh").getAbsolutePath();
        Process process = new ProcessBuilder("bash", script, new File(folder).getAbsolutePath()).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("make-keystores.sh failed");
        }
    }
}

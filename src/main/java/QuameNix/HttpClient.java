/*
 * Sends GET and POST requests and returns the response body as text. A caller sets up the request
 * with withParameters or withCustomBody and then calls get or post. Both go through send, which
 * writes any body, reads and logs the status, and picks the normal or error stream. The client
 * keeps its parameters and custom body between calls, so one instance repeats them on each post.
 */
package QuameNix;

import AccuServerBase.ServerCore;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The HTTP client the proxy relay calls the local web server with. An answer of any status comes back as its body (the
 * relay looks for the not-found page in it). A secure call trusts the server's own certificate (serverTrustStore.jks
 * of the server home), whatever the JVM's default socket factory is.
 */
public class HttpClient {
    private final ServerCore core;
    private HashMap<String, String> parameters = new HashMap<String, String>();
    /**
     * When set, post sends this text as the body and ignores the parameters.
     */
    private String customBody = null;

    public HttpClient(ServerCore core) {
        this.core = core;
    }

    /** Form parameters of a POST, sent URL-encoded when no custom body is set. */
    public HttpClient withParameters(HashMap<String, String> parameters) {
        // The map is kept by reference, so later changes to it are sent by the next post.
        this.parameters = parameters;
        return this;
    }

    public HttpClient withCustomBody(String body) {
        customBody = body;
        return this;
    }

    public String get(String url, boolean secure) throws Exception {
        return send("GET", url, secure, null);
    }

    public String post(String url, boolean secure) throws Exception {
        if (customBody != null) {
            return send("POST", url, secure, customBody);
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // Pairs are joined with & in the map's iteration order, each key and value
            // URL-encoded; for example, key "a b" with value "x&y" becomes a+b=x%26y.
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
        }
        return send("POST", url, secure, form.toString());
    }

    private String send(String method, String url, boolean secure, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A secure call needs an https URL, since the connection is cast to HttpsURLConnection.
        if (secure) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(serverTrust().getSocketFactory());
        }
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            // The form content type is set for any body, including a custom one.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        core.debugLog("HttpClient " + method + " " + url + ": " + status);
        // Statuses of 400 and up are read from the error stream, which can be null and then gives
        // an empty string.
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static SSLContext serverTrust() throws Exception {
        KeyStore trustStore = KeyStore.getInstance("JKS");
        // The trust store is loaded from the working directory on every secure call and is not
        // cached.
        try (InputStream in = new FileInputStream(System.getProperty("user.dir") + "/serverTrustStore.jks")) {
            trustStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context;
    }
}

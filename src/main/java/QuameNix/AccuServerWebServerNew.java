package QuameNix;

import AccuServerBase.CustomerReportObject;
import AccuServerBase.ItemReportObject;
import AccuServerBase.ReportObject;
import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;
import AccuServerBase.UserReportObject;
import AccuServerBase.WebServerBase;
import POSDataObjects.Reset;
import POSDataObjects.TransactionReportOptions;
import POSDataObjects.User;
import QuameNix.Controllers.POSStationsController;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

/**
 * The web server of the reports and controllers, started for the QuameNix.AccuServerWebServer module line.
 * One thread a connection; every handler answers on the socket and closes it.
 */
public class AccuServerWebServerNew implements ServerObject, WebServerBase, AutoCloseable {
    static final String NOT_FOUND_PAGE = "<html><body><h1>Page Not Found</h1></body></html>";

    ServerCore core;
    int port = 2147;
    boolean secure = false;
    String dateFormat = "MMM dd, yyyy";
    String dateTimeFormat = "MMM dd, yyyy HH:mm";
    /**
     * Minutes.
     */
    int sessionTimeout = 15;
    boolean showGraphs = true;
    ServerSocket serverSocket;
    /**
     * Maps each token to its last use in millis. Handler threads share it, and entries go only
     * when a stale or unknown token is presented.
     */
    Hashtable<String, Long> sessions = new Hashtable<String, Long>();
    /**
     * Sockets whose status line and headers are already out. send writes headers only on the first
     * call, so later chunks add body only.
     */
    Set<Socket> headersSent = Collections.synchronizedSet(new HashSet<Socket>());

    public void initialize(ServerCore core, Hashtable parameters) {
        this.core = core;
        // A non-numeric Port throws out of initialize.
        port = Integer.parseInt(parameter(parameters, "Port", "2147"));
        // Any value but "true" (in any case) means plain HTTP.
        secure = parameter(parameters, "Secure", "false").equalsIgnoreCase("true");
        dateFormat = parameter(parameters, "DateFormat", dateFormat);
        dateTimeFormat = parameter(parameters, "DateTimeFormat", dateTimeFormat);
        sessionTimeout = Integer.parseInt(parameter(parameters, "SessionTimeout", "15"));
        showGraphs = parameter(parameters, "ShowGraphs", "true").equalsIgnoreCase("true");
        try {
            // Bound before the accept thread starts, so a busy port or missing keystore fails
            // initialize itself.
            serverSocket = secure ? secureServerSocket() : new ServerSocket(port);
        } catch (Exception e) {
            throw new IllegalStateException("Web server can't listen on port " + port, e);
        }
        // Accepting runs on its own thread so initialize returns to the core.
        new Thread(this::acceptConnections, "AccuServerWebServer").start();
        output("Web server listening on " + (secure ? "https" : "http") + " port " + port);
    }

    private static String parameter(Hashtable parameters, String name, String defaultValue) {
        Object value = parameters.get(name);
        // A blank value falls back to the default like a missing one, and kept values are trimmed.
        return value == null || value.toString().trim().isEmpty() ? defaultValue : value.toString().trim();
    }

    private ServerSocket secureServerSocket() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Keystore file server.jks in the working directory.
        try (InputStream in = new FileInputStream(System.getProperty("user.dir") + File.separator + "server.jks")) {
            keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and null random select the JSSE defaults.
        context.init(keyManagers.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(port);
    }

    /** Stops listening; the core calls it before a restart. */
    public void close() {
        try {
            // Needs initialize first, since serverSocket is null before it. Closing makes accept
            // throw, and the loop then ends.
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    public void output(String output) {
        core.input(output);
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // One thread per connection, with no pool or cap.
                new Thread(() -> handleRequest(socket)).start();
            } catch (IOException e) {
                // A failure after close is the expected way out of the loop and is not reported.
                if (!serverSocket.isClosed()) {
                    core.raiseException(e);
                }
            }
        }
    }

    void handleRequest(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            // "GET /path?x=1 HTTP/1.1" splits into method, target and version. Fewer than two
            // parts, including the empty line of a closed stream, closes the socket without an
            // answer.
            String requestLine = readLine(in);
            String[] request = requestLine.split(" ");
            if (request.length < 2) {
                socket.close();
                return;
            }
            int contentLength = 0;
            // Headers end at the first empty line; the end of the stream also reads as "" and ends
            // the loop.
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    // substring(15) skips the 15 characters of "content-length:". A non-numeric
                    // value throws and is answered with 500.
                    contentLength = Integer.parseInt(header.substring(15).trim());
                }
            }
            // Blocks until that many bytes arrive or the stream ends; with no Content-Length the
            // body is empty.
            String body = new String(in.readNBytes(contentLength), StandardCharsets.UTF_8);
            String target = request[1];
            int query = target.indexOf('?');
            String path = query < 0 ? target : target.substring(0, query);
            Hashtable<String, String> parameters = new Hashtable<String, String>();
            addParameters(parameters, query < 0 ? "" : target.substring(query + 1));
            // Body pairs are added after query pairs, so a name in both keeps the body's value.
            addParameters(parameters, body);
            route(socket, path, parameters);
        } catch (Exception e) {
            core.raiseException(e);
            // If a handler already closed the socket, this write fails and is dropped.
            sendPage(socket, 500, "<html><body><h1>Error</h1>" + e + "</body></html>");
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads byte by byte so nothing past the line is consumed from the stream the body is read
        // from. LF ends a line and CR is dropped, so CRLF and bare LF both work.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Adds name=value pairs of a query string or form body; values stay URL-encoded. */
    private static void addParameters(Hashtable<String, String> parameters, String encoded) {
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            // Pairs with no '=' or an empty name are dropped; "a=" is kept with the value "".
            if (equals > 0) {
                parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
    }

    static String decoded(Hashtable parameters, String name) {
        Object value = parameters.get(name);
        // "+" becomes a space and %XX is decoded. A malformed escape throws and is answered with
        // 500. A missing name gives "", never null.
        return value == null ? "" : URLDecoder.decode(value.toString(), StandardCharsets.UTF_8);
    }

    void route(Socket socket, String path, Hashtable<String, String> parameters) {
        if (path.equals("/login")) {
            login(socket, parameters);
        } else if (path.equals("/getPOSStations")) {
            new POSStationsController(this, core, socket, path, parameters).getPOSStations();
        } else if (path.equals("/updatePosStation")) {
            new POSStationsController(this, core, socket, path, parameters).updatePosStation();
        } else if (path.equals("/report")) {
            // On failure sessionTokenValid has already answered 401.
            if (sessionTokenValid(socket, parameters)) {
                runReport(socket, parameters);
            }
        } else {
            sendPage(socket, 404, NOT_FOUND_PAGE);
        }
    }

    // Sessions

    void login(Socket socket, Hashtable parameters) {
        // Only the password is used; the other arguments are blank.
        User user = core.login(decoded(parameters, "password"), "", "", "");
        JSONObject response = new JSONObject();
        if (user.access > 0) {
            String token = UUID.randomUUID().toString();
            // Login counts as the session's first use.
            sessions.put(token, System.currentTimeMillis());
            response.put("success", true);
            response.put("token", token);
            sendJsonResponse(socket, response.toString());
        } else {
            response.put("success", false);
            sendJsonResponse(socket, response.toString(), 401);
        }
    }

    /** True when the "token" parameter names a session used within the session timeout; else answers 401. */
    public boolean sessionTokenValid(Socket socket, Hashtable parameters) {
        String token = decoded(parameters, "token");
        Long lastUse = sessions.get(token);
        long now = System.currentTimeMillis();
        // The timeout is in minutes, and the long literal keeps the product in long: 15 gives
        // 900000 ms.
        if (lastUse != null && now - lastUse <= sessionTimeout * 60000L) {
            // Each valid use restarts the timeout.
            sessions.put(token, now);
            return true;
        }
        // An unknown or missing token reaches here as a string, since decoded never returns null,
        // which Hashtable would reject.
        sessions.remove(token);
        sendJsonResponse(socket, "{\"success\":false,\"error\":\"Invalid session\"}", 401);
        return false;
    }

    // Reports

    /**
     * Runs a report class of this package by name: by till reset (till, sequence) or by dates (from, thru as
     * yyyy-MM-dd or yyyy-MM-dd HH:mm:ss), as a page or, with export=true, as a download.
     */
    void runReport(Socket socket, Hashtable<String, String> parameters) {
        ReportObject report;
        try {
            // Names resolve only inside QuameNix. A class that is not a ReportObject, or lacks an
            // accessible no-argument constructor, gets the same 404 as an unknown name.
            Class<?> reportClass = Class.forName("QuameNix." + decoded(parameters, "name"));
            if (!ReportObject.class.isAssignableFrom(reportClass)) {
                throw new ClassNotFoundException(reportClass.getName());
            }
            report = (ReportObject) reportClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            sendPage(socket, 404, NOT_FOUND_PAGE);
            return;
        }
        boolean export = decoded(parameters, "export").equalsIgnoreCase("true");
        String user = decoded(parameters, "user");
        String till = decoded(parameters, "till");
        report.initialize(core, socket, export);
        // A reset is used only when both till and sequence are given; otherwise dates are used,
        // even if just one of the two was sent.
        if (!till.isEmpty() && !decoded(parameters, "sequence").isEmpty()) {
            // A non-numeric sequence throws and is answered with 500.
            Reset reset = core.getReset(till, Integer.parseInt(decoded(parameters, "sequence")));
            if (reset.sequence == 0) {
                sendPage(socket, 404, "<html><body><h1>Report Error</h1>Till " + till + " has no such reset.</body></html>");
                return;
            }
            report.setByReset(reset);
        } else {
            // A yyyy-MM-dd value gets 00:00:00 for from and 23:59:59 for thru, so thru covers its
            // whole day. An empty value passes null.
            report.setByDates(timestamp(decoded(parameters, "from"), " 00:00:00"),
                    timestamp(decoded(parameters, "thru"), " 23:59:59"));
        }
        // Set even when user is empty.
        if (report instanceof UserReportObject) {
            ((UserReportObject) report).setUserName(user);
        }
        if (report instanceof DriverSummary) {
            ((DriverSummary) report).setShowGraphs(showGraphs);
        }
        if (report instanceof ItemReportObject) {
            ((ItemReportObject) report).setItemList(decoded(parameters, "items"));
            ((ItemReportObject) report).setUserName(user);
        }
        if (report instanceof CustomerReportObject) {
            ((CustomerReportObject) report).setCustomerCode(decoded(parameters, "customer"));
        }
        if (report instanceof TransactionsLogReport) {
            TransactionsLogReport log = (TransactionsLogReport) report;
            if (!decoded(parameters, "template").isEmpty()) {
                log.setTemplate(decoded(parameters, "template"));
            }
            log.setTill(till);
            log.setCustomer(decoded(parameters, "customer"));
            log.setTender(decoded(parameters, "tender"));
            boolean filterByAmount = decoded(parameters, "filterByAmount").equalsIgnoreCase("true");
            log.setFilterByAmount(filterByAmount);
            // Options are built only for an amount filter or a user. Missing amounts stay 0.
            if (filterByAmount || !user.isEmpty()) {
                TransactionReportOptions options = new TransactionReportOptions();
                if (!user.isEmpty()) {
                    options.employees.add(user);
                }
                options.transactionFromAmount = amount(decoded(parameters, "fromAmount"));
                options.transactionToAmount = amount(decoded(parameters, "toAmount"));
                log.loadDataWithFilters(options);
            } else {
                log.loadData();
            }
        } else {
            report.loadData();
        }
        // A report may answer on the socket and close it itself; nothing more is sent then.
        boolean produced = report.getReportHtml();
        if (socket.isClosed()) {
            return;
        }
        String fileName = report.getReportFileName();
        // No output, or a named file that does not exist, is answered with 500.
        if (!produced || fileName.isEmpty() || !new File(fileName).exists()) {
            sendPage(socket, 500, "<html><body><h1>Report Error</h1>The report produced nothing.</body></html>");
        } else if (fileName.endsWith(".html")) {
            sendHtmlResponse(socket, readFile(fileName), true, true);
        } else {
            sendHtmlExportFile(socket, fileName, "");
        }
    }

    private static Timestamp timestamp(String text, String defaultTime) {
        // Any text that is neither 10 characters nor in Timestamp's format throws, and the request
        // gets 500.
        return text.isEmpty() ? null : Timestamp.valueOf(text.length() == 10 ? text + defaultTime : text);
    }

    private static double amount(String text) {
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    private static String readFile(String fileName) {
        try {
            return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public String getTemplateHtml(String name) {
        // Templates come from the classpath under /templates; null when absent or unreadable.
        try (InputStream in = AccuServerWebServerNew.class.getResourceAsStream("/templates/" + name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public String getReportStylesXml() {
        return getTemplateHtml("report_styles.xml");
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    /** The Reports folder of the server home, ending in a separator. */
    public String getReportPath() {
        File reports = new File(System.getProperty("user.dir"), "Reports");
        // Created on every call if missing; an existing folder is left as it is.
        reports.mkdirs();
        return reports.getPath() + File.separator;
    }

    public String getPathSeparator() {
        return File.separator;
    }

    // Responses

    private void send(Socket socket, int status, String contentType, byte[] body, String extraHeaders,
            boolean close) {
        try {
            OutputStream out = socket.getOutputStream();
            if (headersSent.add(socket)) {
                // Any status other than 200 gets the reason "Error". Content-Length is sent only
                // when this call closes, since an open stream's length is unknown. Connection:
                // close is always sent, so clients read to the end.
                String headers = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                        + "Content-Type: " + contentType + "\r\n" + extraHeaders
                        + (close ? "Content-Length: " + body.length + "\r\n" : "") + "Connection: close\r\n\r\n";
                out.write(headers.getBytes(StandardCharsets.UTF_8));
            }
            out.write(body);
            out.flush();
            if (close) {
                // Removed before closing so the set does not keep finished sockets.
                headersSent.remove(socket);
                socket.close();
            }
        } catch (IOException e) {
            // A failed write is dropped here without closing the socket.
            headersSent.remove(socket);
        }
    }

    private void sendPage(Socket socket, int status, String html) {
        send(socket, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), "", true);
    }

    public void sendHtmlResponse(Socket socket, String html, boolean sendHeaders, boolean close) {
        sendHtmlResponse(socket, html, sendHeaders, close, false);
    }

    /**
     * A page. The chunks of a streamed page are not sent: the report's file holds the whole page, with the rows
     * it writes only there, and runReport sends that file once the report is done.
     */
    public void sendHtmlResponse(Socket socket, String html, boolean sendHeaders, boolean close, boolean streamed) {
        if (!streamed) {
            send(socket, 200, "text/html; charset=UTF-8", (html == null ? "" : html).getBytes(StandardCharsets.UTF_8), "", close);
        }
    }

    public void sendResponse(Socket socket, String text) {
        sendPage(socket, 200, text);
    }

    /** Sends a file as a download, named downloadName or else by the file's own name. */
    public void sendHtmlExportFile(Socket socket, String fileName, String downloadName) {
        File file = new File(fileName);
        String name = downloadName == null || downloadName.isEmpty() ? file.getName() : downloadName;
        // Anything not ending in .zip is sent as an Excel file.
        String type = name.endsWith(".zip") ? "application/zip" : "application/vnd.ms-excel";
        try {
            send(socket, 200, type, Files.readAllBytes(file.toPath()),
                    "Content-Disposition: attachment; filename=\"" + name + "\"\r\n", true);
        } catch (IOException e) {
            // readAllBytes failed before send was called, so no headers are out yet.
            sendPage(socket, 500, "<html><body><h1>Report Error</h1>" + name + " can't be read.</body></html>");
        }
    }

    public void sendJsonResponse(Socket socket, String json) {
        sendJsonResponse(socket, json, 200);
    }

    public void sendJsonResponse(Socket socket, String json, int status) {
        send(socket, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8), "", true);
    }

    public void writeFileAppend(String fileName, String text) {
        writeFile(fileName, text, true);
    }

    public void writeFileNoAppend(String fileName, String text) {
        writeFile(fileName, text, false);
    }

    private void writeFile(String fileName, String text, boolean append) {
        // Always UTF-8, not the platform default; append adds to an existing file.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileName, append), StandardCharsets.UTF_8)) {
            writer.write(text == null ? "" : text);
        } catch (IOException e) {
            core.raiseException(e);
        }
    }
}

/*
 * Runs the server: startServer reads AccuServer.cfg, applies the attributes of its Settings
 * element and creates each Module line's class by reflection, the data access module first, the
 * web server second and the rest in file order. Modules that start are kept in modules in start
 * order. The data access module supplies the literals and backs every POS data method, and those
 * methods call it without a null check, so they need it started. Other modules register handlers
 * through the setters, and the core routes online-order, accounting, host and proxy traffic to
 * whichever is registered, dropping it when none is. restartAccuServer closes the closable
 * modules, clears every registration and runs the start again.
 */
package AccuServerBase;

import AccuServerDataAccess.POSDataAccess;
import LorlaRia.AccuServerDebugLogger;
import LorlaRia.AccuServerLogger;
import LorlaRia.AccuServerTransactionLogger;
import POSDataObjects.CompanySetupInfo;
import POSDataObjects.Customer;
import POSDataObjects.Item;
import POSDataObjects.Order;
import POSDataObjects.POSDataContainer;
import POSDataObjects.ReceiptPrintSetup;
import POSDataObjects.Reset;
import POSDataObjects.TenderCode;
import POSDataObjects.Till;
import POSDataObjects.TransactionReportOptions;
import POSDataObjects.User;
import QuameNix.WebSocketProxyClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server: reads AccuServer.cfg from the working directory (the server's home), applies its Settings and starts
 * each module line in file order.
 */
public class ServerCore {
    /**
     * A relative name, so it resolves against the working directory; a missing file reads as ""
     * and the server starts with default settings and no modules.
     */
    public static final String CONFIG_FILE = "AccuServer.cfg";
    static final String VERSION = "1.0";
    /**
     * A config line naming this module is created as WEB_SERVER_CLASS instead, while startServer
     * still ranks the line by this name.
     */
    static final String WEB_SERVER_MODULE = "QuameNix.AccuServerWebServer";
    static final String WEB_SERVER_CLASS = "QuameNix.AccuServerWebServerNew";
    /**
     * The line with this name starts before every other line, so, if it starts, literals and the
     * POS data methods are set before later modules initialize.
     */
    static final String DATA_ACCESS_MODULE = "AccuServerDataAccess.POSDataAccess";

    /**
     * Empty until the first data access module starts, so until then getLiteral hands back each
     * key unchanged.
     */
    private Hashtable<String, String> literals = new Hashtable<String, String>();
    /**
     * Started modules in start order; restartAccuServer walks it backwards to close them and then
     * empties it.
     */
    Vector<ServerObject> modules = new Vector<ServerObject>();
    /**
     * True from construction, and from the start of a restart, until startServer has read the
     * config; it is cleared before any module starts.
     */
    private boolean blockLogin = true;

    private String country = "";
    private boolean debugLogging = false;
    private boolean removeFoodService = false;
    private boolean printReportsRTL = false;
    private String tipsTenderCode = "";
    private String carryOutTaxCode = "";

    /**
     * Set when the data access module initializes; it is null before that, after a restart begins,
     * or when its line is missing or fails, and the POS data methods then throw
     * NullPointerException.
     */
    private POSDataAccess dataAccess = null;
    private WebServerBase webServer = null;
    /**
     * These handler fields stay null until a module passes itself to the matching setter;
     * restartAccuServer nulls them again.
     */
    private VallaNorBase integratorHandler = null;
    private OnlineOrdersHandlerBase biteDataHandler = null;
    private OnlineOrdersHandlerBase tenBisDataHandler = null;
    private MoneyCardHandlerBase cibusCardHandler = null;
    private MoneyCardHandlerBase tenbisCardHandler = null;
    private ClockTicketPrinter clockTicketPrinter = null;
    private Ad2POSClientBase ad2POSClient = null;
    private AccuServerHostConnectorBase hostConnector = null;
    private WebSocketHostBase webSocketHost = null;

    /**
     * Starts the server on the main thread, then shows the config or setup dialog when that is the
     * first argument; any other argument only starts the server.
     */
    public static void main(String[] args) {
        ServerCore core = new ServerCore();
        core.startServer();
        // The dialogs are Swing: built and shown on the event thread, or the config screen does not paint.
        if (args.length > 0 && args[0].equals("config")) {
            java.awt.EventQueue.invokeLater(() -> new JalviNia.ServerConfigScreen(null, true, core).displayScreen());
        } else if (args.length > 0 && args[0].equals("setup")) {
            java.awt.EventQueue.invokeLater(() -> new JalviNia.SetupDataReceiverScreen(core).displayScreen());
        }
    }

    public void startServer() {
        input("AccuServer version " + getVersion() + " starting in " + System.getProperty("user.dir"));
        String configXml = Utility.getXml(CONFIG_FILE);
        applySettings(configXml);

        Vector<Hashtable<String, String>> parameters = new Vector<Hashtable<String, String>>();
        // parameters gets the attributes of each Module element at the same index as its name, and
        // startModule receives the two together.
        Vector<String> moduleNames = Utility.getElementList("Module", configXml, parameters);
        // Logins open as soon as the config is read, before any module has started.
        blockLogin = false;
        // The database line first, then the web server line, then the others in file order.
        String[] first = {DATA_ACCESS_MODULE, WEB_SERVER_MODULE};
        // Three passes: the data access name ranks 0, the web server name 1 and every other name
        // -1, which counts as 2. For lines TorroRio.X, QuameNix.AccuServerWebServer,
        // AccuServerDataAccess.POSDataAccess, pass 0 starts the data access, pass 1 the web server
        // and pass 2 TorroRio.X. A name repeated on two lines starts twice in the same pass.
        for (int pass = 0; pass <= first.length; pass++) {
            for (int i = 0; i < moduleNames.size(); i++) {
                int rank = Arrays.asList(first).indexOf(moduleNames.get(i).trim());
                if ((rank < 0 ? first.length : rank) == pass) startModule(moduleNames.get(i).trim(), parameters.get(i));
            }
        }
        // Runs on every start and restart, after the module loop, with the ProxyServerUri read in
        // applySettings.
        startProxyClient();
        input("AccuServer started");
        addToLog("AccuServer started with " + modules.size() + " modules");
    }

    /**
     * A missing setting takes its default, and a flag is true only for true in any case, so
     * DebugLog=yes leaves debug logging off. Every attribute is echoed to the console, including
     * names this method does not read.
     */
    void applySettings(String configXml) {
        Hashtable settings = new Hashtable();
        Utility.getElement("Settings", configXml, settings);
        setCountry(getSetting(settings, "Country", ""));
        setDebugLogging(getSetting(settings, "DebugLog", "false").equalsIgnoreCase("true"));
        setRemoveFoodService(getSetting(settings, "RemoveFoodService", "false").equalsIgnoreCase("true"));
        setPrintReportsRTL(getSetting(settings, "PrintReportsRTL", "false").equalsIgnoreCase("true"));
        setTipsTenderCode(getSetting(settings, "TipsTenderCode", ""));
        proxyServerUri = getSetting(settings, "ProxyServerUri", "");
        for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            input("Setting " + key + " = " + settings.get(key));
        }
    }

    /**
     * A missing name gives the default; a present value is trimmed, so an attribute holding only
     * spaces gives "" rather than the default.
     */
    private String getSetting(Hashtable settings, String name, String defaultValue) {
        Object value = settings.get(name);
        return value == null ? defaultValue : value.toString().trim();
    }

    void startModule(String moduleName, Hashtable parameters) {
        String className = moduleName.equals(WEB_SERVER_MODULE) ? WEB_SERVER_CLASS : moduleName;
        // This is read before the class is looked up, so a TorroRio. line sets the code even when
        // its class is absent or fails to start; a later such line with the parameter overwrites
        // it.
        if (moduleName.startsWith("TorroRio.") && parameters.get("CarryOutTaxCode") != null) {
            carryOutTaxCode = parameters.get("CarryOutTaxCode").toString();
        }
        Object module;
        try {
            // The class needs a public no-argument constructor; any other creation failure is
            // logged with its trace and the line is skipped.
            module = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            input("Module " + moduleName + " is not in this build - skipped");
            return;
        } catch (Exception e) {
            input("Module " + moduleName + " could not be created - skipped");
            raiseException(e);
            return;
        }
        // An object of another type is dropped without initialize being called.
        if (!(module instanceof ServerObject)) {
            input("Module " + moduleName + " is not a server module - skipped");
            return;
        }
        ServerObject serverObject = (ServerObject) module;
        try {
            // initialize runs before the core keeps the module, so one that throws is neither
            // added to modules nor taken as web server or data access.
            serverObject.initialize(this, parameters);
            if (serverObject instanceof WebServerBase) {
                webServer = (WebServerBase) serverObject;
            }
            if (serverObject instanceof POSDataAccess) {
                dataAccess = (POSDataAccess) serverObject;
                // Each data access module that starts replaces both dataAccess and the literals
                // table.
                literals = dataAccess.getLiterals();
            }
            modules.add(serverObject);
            input("Module " + moduleName + " started");
        } catch (Exception e) {
            input("Module " + moduleName + " failed to start");
            raiseException(e);
        }
    }

    public void restartAccuServer() {
        input("AccuServer restarting");
        // Logins stay blocked until startServer clears the flag again.
        blockLogin = true;
        // Modules that listen on a port, poll on a timer or hold the database stop, the last started first,
        // before the new start makes its own.
        for (int i = modules.size() - 1; i >= 0; i--) {
            // A failing close is logged and the remaining modules still close.
            if (modules.get(i) instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) modules.get(i)).close();
                } catch (Exception e) {
                    raiseException(e);
                }
            }
        }
        modules.clear();
        webServer = null;
        // The modules of the new start register themselves again.
        integratorHandler = null;
        biteDataHandler = tenBisDataHandler = null;
        cibusCardHandler = tenbisCardHandler = null;
        clockTicketPrinter = null;
        ad2POSClient = null;
        hostConnector = null;
        webSocketHost = null;
        // carryOutTaxCode is set only from a TorroRio. line, so it is cleared here; applySettings
        // rewrites each of the other settings.
        carryOutTaxCode = "";
        // literals keeps the old table until a new data access module starts.
        dataAccess = null;
        startServer();
    }

    // The configuration dialogs: the config file and the setup server's download

    private String setupDataMessage = "";

    /** This build is the back-office server, never the mobile one. */
    public boolean isMobileServer() {
        return false;
    }

    /** Writes the whole text to AccuServer.cfg, which the start, a restart and the web server read. */
    public void updateAccuServerConfigFile(String xml) {
        // The text is written as given; an IOException is logged and not passed on, so the caller
        // can't tell that the write failed.
        try {
            Utility.writeXml(CONFIG_FILE, xml);
        } catch (IOException e) {
            raiseException(e);
        }
    }

    /**
     * Downloads the configuration the setup server (Settings SetupServerUrl) keeps for the serial number and password
     * (Base64, as the setup screen sends them) and saves it as AccuServer.cfg; it registers nothing.
     */
    public void createSetupData(String serialNumber, String password) {
        Hashtable settings = new Hashtable();
        Utility.getElement("Settings", Utility.getXml(CONFIG_FILE), settings);
        // With no SetupServerUrl the URL is "", which the URL constructor rejects, so the call
        // ends as ConnectError.
        String url = getSetting(settings, "SetupServerUrl", "");
        int status;
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Up to 10 seconds to connect and 30 to read; a timeout also ends as ConnectError.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // Both values are URL-encoded because Base64 text can hold +, / and =, which would
                // otherwise be read as form syntax.
                out.write(("SerialNumber=" + URLEncoder.encode(serialNumber, StandardCharsets.UTF_8) + "&Password="
                        + URLEncoder.encode(password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            // A non-200 answer is read from the error stream, which can be null; a null stream
            // gives an empty answer.
            try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            input("Setup server " + url + " not reached: " + e);
            setupDataMessage = "ConnectError";
            return;
        }
        if (status != 200) {
            // The setup server's own text: SerialNumberError, PasswordError or another message.
            setupDataMessage = answer.trim().isEmpty() ? "Setup server answered " + status : answer.trim();
            return;
        }
        try {
            // The body is saved as the new config without being checked, and it takes effect at
            // the next start or restart.
            Utility.writeXml(CONFIG_FILE, answer);
            setupDataMessage = "";
            addToLog("AccuServer.cfg downloaded from the setup server");
        } catch (IOException e) {
            raiseException(e);
            // A failed write leaves the exception text as the message.
            setupDataMessage = e.toString();
        }
    }

    /** "" when the last createSetupData saved the configuration, else ConnectError or the setup server's answer. */
    public String getSetupDataMessage() {
        return setupDataMessage;
    }

    // Logging

    public void input(String text) {
        // Console only; addToLog writes to the server log.
        System.out.println(text);
    }

    public void addToLog(String text) {
        AccuServerLogger.getInstance(this).log(text);
    }

    public void logText(String text) {
        AccuServerTransactionLogger.getInstance(this).log(text);
    }

    public void debugLog(String text) {
        // The flag is checked on each call, so a change through setDebugLogging or a restart
        // applies at once.
        if (debugLogging) {
            AccuServerDebugLogger.getInstance(this).log(text);
        }
    }

    /**
     * The console gets one line and the server log the full stack trace.
     */
    public void raiseException(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        input("Exception: " + e);
        addToLog(trace.toString());
    }

    // Literals, images and version

    public String getLiteral(String key) {
        String literal = literals.get(key);
        // An unknown key comes back as itself, so getLiteral("Total") gives Total until the table
        // holds that key.
        return literal == null ? key : literal;
    }

    public String getLiterals() {
        StringBuilder xml = new StringBuilder("<Literals>");
        // Entries follow Hashtable's enumeration order, not the order the keys were added.
        for (Enumeration<String> keys = literals.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            xml.append("<Literal><Key>").append(key).append("</Key><Text>").append(literals.get(key)).append("</Text></Literal>");
        }
        return xml.append("</Literals>").toString();
    }

    public byte[] getImage(String name) {
        // The leading slash resolves the name from the classpath root; a missing resource gives
        // null without logging.
        try (InputStream in = ServerCore.class.getResourceAsStream("/" + name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            raiseException(e);
            return null;
        }
    }

    public String getVersion() {
        return VERSION;
    }

    public double getApVersion() {
        // VERSION "1.0" parses to 1.0.
        return Double.parseDouble(VERSION);
    }

    public int getThreadCount() {
        return Thread.activeCount();
    }

    // Settings

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        // These setters change the value in memory only; AccuServer.cfg is not rewritten, and
        // applySettings overwrites the values on the next start.
        this.country = country;
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public boolean getRemoveFoodService() {
        return removeFoodService;
    }

    public void setRemoveFoodService(boolean removeFoodService) {
        this.removeFoodService = removeFoodService;
    }

    public void setPrintReportsRTL(boolean printReportsRTL) {
        this.printReportsRTL = printReportsRTL;
    }

    public String getTipsTenderCode() {
        return tipsTenderCode;
    }

    public void setTipsTenderCode(String tipsTenderCode) {
        this.tipsTenderCode = tipsTenderCode;
    }

    public String getCarryOutTaxCode() {
        return carryOutTaxCode;
    }

    public boolean isBlockLogin() {
        return blockLogin;
    }

    // Licences and registration come from the vendor, which this build can't reach.

    public boolean hasLicenseFor(String feature) {
        return false;
    }

    public boolean isRegistered() {
        return false;
    }

    // Modules that register themselves

    public WebServerBase getWebServer() {
        return webServer;
    }

    public void setIntegratorHandler(VallaNorBase integratorHandler) {
        // Each setter keeps only the last handler given for its role; restartAccuServer clears
        // them, so only modules of the new start are called.
        this.integratorHandler = integratorHandler;
    }

    public void setBiteDataHandler(OnlineOrdersHandlerBase handler) {
        biteDataHandler = handler;
    }

    public void setTenBisDataHandler(OnlineOrdersHandlerBase handler) {
        tenBisDataHandler = handler;
    }

    public void setCibusCardHandler(MoneyCardHandlerBase handler) {
        cibusCardHandler = handler;
    }

    public void setTenbisCardHandler(MoneyCardHandlerBase handler) {
        tenbisCardHandler = handler;
    }

    public void setClockTicketPrinter(ClockTicketPrinter printer) {
        clockTicketPrinter = printer;
    }

    public void setAd2POSClient(Ad2POSClientBase client) {
        ad2POSClient = client;
    }

    public void setHostConnector(AccuServerHostConnectorBase connector) {
        hostConnector = connector;
    }

    public void setWebSocketHost(WebSocketHostBase host) {
        webSocketHost = host;
    }

    // WebSocket links: the host's EMV terminals, the cloud host's replies, pairing code and sync, the proxy relay

    private final Hashtable<String, String> terminals = new Hashtable<String, String>();
    /**
     * A mailbox of cloud host replies keyed by name.
     */
    private final Hashtable<String, String> hostReplies = new Hashtable<String, String>();
    /**
     * Empty until generateClientConnectCode runs, and while it is empty no code validates.
     */
    private String clientConnectCode = "";
    private boolean hostSyncActive = false;
    private String proxyServerUri = "";
    private WebSocketProxyClient proxyClient = null;

    /** Remembers the address of the EMV terminal whose link registered it. */
    public void registerTerminal(String terminalId, String address) {
        // A repeated id replaces the earlier address.
        terminals.put(terminalId, address);
        input("EMV terminal " + terminalId + " registered at " + address);
    }

    /** Forgets the terminals at the address whose link closed. */
    public void removeTerminal(String address) {
        // The loop iterates over a copy of the keys so entries can be removed. remove(key, value)
        // drops an id only while it still maps to this address, so a terminal that has
        // re-registered elsewhere stays.
        for (String terminalId : new Vector<String>(terminals.keySet())) {
            if (terminals.remove(terminalId, address)) {
                input("EMV terminal " + terminalId + " at " + address + " removed");
            }
        }
    }

    /** Accounting requests from the cloud host and adapter responses go to the registered integrator. */
    public void processHostAccountingRequest(String soapActionLine, String requestXml) {
        // With no integrator registered, the request is dropped.
        if (integratorHandler != null) {
            integratorHandler.processHostAccountingRequest(soapActionLine, requestXml);
        }
    }

    public void processHostAccountingResponse(String action, String data) {
        if (integratorHandler != null) {
            integratorHandler.processHostAccountingResponse(action, data);
        }
    }

    /** This build is not registered with the vendor, so it has no serial number. */
    public String getSerialNumber() {
        return "";
    }

    /** What the cloud host is told about this server after its serial number and machine id. */
    public String getCloudInfo() {
        // & is escaped before <, so the &lt; this adds is not escaped twice; site name A & B<C
        // becomes A &amp; B&lt;C. Before the data access module starts, the site name is empty.
        String siteName = dataAccess == null ? "" : getSiteName().replace("&", "&amp;").replace("<", "&lt;");
        return "<Version>" + getVersion() + "</Version><Country>" + country + "</Country><SiteName>" + siteName + "</SiteName>";
    }

    public void sendToHost(String message) {
        // Messages are dropped while no connector is registered.
        if (hostConnector != null) {
            hostConnector.send(message);
        }
    }

    /** Keeps the cloud host's reply under its name; the HostConnection... values go to the connector, which acts on them. */
    public void setHostReply(String name, String reply) {
        // The reply is stored even when it is forwarded, so a later getHostReply still sees it.
        hostReplies.put(name, reply);
        if (reply.startsWith("HostConnection")) {
            sendToHost(reply);
        }
    }

    /** Takes the cloud host's reply of that name out of the mailbox; null when none came. */
    public String getHostReply(String name) {
        // Removal means each reply is read once; a second reply of the same name that arrives
        // before the read replaces the first.
        return hostReplies.remove(name);
    }

    /** A new pairing code for a client of the cloud host; it replaces the one before. */
    public synchronized String generateClientConnectCode() {
        // A uniform number below 1,000,000 padded to six digits, so 42 becomes 000042; generating
        // and validating share the object's lock.
        clientConnectCode = String.format("%06d", new SecureRandom().nextInt(1000000));
        return clientConnectCode;
    }

    public synchronized boolean validateClientConnectCode(String code) {
        // Surrounding spaces in the given code are ignored; before the first code is made, every
        // check fails.
        return !clientConnectCode.isEmpty() && clientConnectCode.equals(code.trim());
    }

    /** The cloud host's SetSyncActive request: it syncs with this server from now on. */
    public void setHostSyncActive(String message) {
        hostSyncActive = true;
        addToLog("AccuServerHost sync active");
    }

    public void disableHostSync() {
        hostSyncActive = false;
    }

    /** No sync with the cloud host is in this build: the request is logged. */
    public void forceHostSync(boolean full) {
        addToLog("AccuServerHost sync requested (full " + full + "), sync " + (hostSyncActive ? "active" : "inactive"));
    }

    /** The cloud host's notice of a new online order goes to the online-order handlers. */
    public void woltOrderNotice(String notice) {
        // Both registered handlers get every notice; a null one is skipped.
        for (OnlineOrdersHandlerBase handler : new OnlineOrdersHandlerBase[] {biteDataHandler, tenBisDataHandler}) {
            if (handler != null) {
                handler.orderNotice(notice);
            }
        }
    }

    /** Connects the proxy relay to Settings ProxyServerUri, when set, once the web server it relays to has started. */
    void startProxyClient() {
        // The relay of an earlier start is closed first, so a restart keeps at most one.
        if (proxyClient != null) {
            proxyClient.close();
            proxyClient = null;
        }
        if (proxyServerUri.isEmpty()) {
            return;
        }
        try {
            proxyClient = new WebSocketProxyClient(new URI(proxyServerUri), this);
            // connectBlocking waits for the handshake; a failure is only reported, and proxyClient
            // is still kept.
            if (!proxyClient.connectBlocking()) {
                input("Proxy server " + proxyServerUri + " can't be reached");
            }
        } catch (Exception e) {
            raiseException(e);
        }
    }

    public void sendMessageToProxyServer(String json) {
        // The message is dropped while no relay exists, for example when ProxyServerUri is unset.
        if (proxyClient != null) {
            proxyClient.send(json);
        }
    }

    // POS data: the database module's connection and data logic (AccuServerDataAccess.POSDataAccess)

    public Connection getDatabaseConnection() {
        return dataAccess.getConnection();
    }

    public Item getItemByCode(String code) {
        return dataAccess.getItemByCode(code);
    }

    public Item findItemByCode(String code) {
        // The same lookup as getItemByCode.
        return dataAccess.getItemByCode(code);
    }

    public Item getItemByAccountingRef(String accountingRef) {
        return dataAccess.getItemByAccountingRef(accountingRef);
    }

    public POSDataContainer getItemList() {
        return dataAccess.getItemList();
    }

    public void updateItemsCache(Item item, boolean remove) {
        dataAccess.updateItemsCache(item, remove);
    }

    public void saveAllItems(POSDataContainer items, boolean updateCache) {
        dataAccess.saveAllItems(items, updateCache);
    }

    public Customer getCustomerByCode(String code) {
        return dataAccess.getCustomerByCode(code);
    }

    public boolean updateCustomer(Customer customer) {
        return dataAccess.updateCustomer(customer);
    }

    public void saveAllCustomers(POSDataContainer customers) {
        dataAccess.saveAllCustomers(customers);
    }

    public User getUser(String id) {
        return dataAccess.getUser(id);
    }

    public POSDataContainer getUserList() {
        return dataAccess.getUserList();
    }

    public void updateUsers(POSDataContainer users) {
        dataAccess.updateUsers(users);
    }

    public User login(String password, String unused1, String unused2, String unused3) {
        // Only the password reaches the data access login; the other three arguments are ignored.
        return dataAccess.login(password);
    }

    public TenderCode getTenderCode(String code) {
        return dataAccess.getTenderCode(code);
    }

    public POSDataContainer getTenderCodesList() {
        return dataAccess.getTenderCodesList();
    }

    public void updateTenderCode(TenderCode tenderCode) {
        dataAccess.updateTenderCode(tenderCode);
    }

    public String createTenderCode() {
        return dataAccess.createTenderCode();
    }

    public Till getTillByName(String name) {
        return dataAccess.getTillByName(name);
    }

    public POSDataContainer getTillsList() {
        return dataAccess.getTillsList();
    }

    public void updateTill(Till till) {
        dataAccess.updateTill(till);
    }

    public Reset getReset(String till, int sequence) {
        return dataAccess.getReset(till, sequence);
    }

    public POSDataContainer getResets() {
        return dataAccess.getResets();
    }

    public POSDataContainer getVatCodes() {
        return dataAccess.getVatCodes();
    }

    public POSDataContainer getVatRecords() {
        // Returns the same VAT codes as getVatCodes.
        return dataAccess.getVatCodes();
    }

    public double getPriceWithVatRemoved(double price, String vatCode) {
        return dataAccess.getPriceWithVatRemoved(price, vatCode);
    }

    public double getPriceWithVatIncluded(double price, String vatCode) {
        return dataAccess.getPriceWithVatIncluded(price, vatCode);
    }

    public Hashtable getFlexGroups() {
        return dataAccess.getFlexGroups();
    }

    public Hashtable getFlexGroupDetail() {
        return dataAccess.getFlexGroupDetail();
    }

    public POSDataContainer getAllFlexGroupDetail() {
        return dataAccess.getAllFlexGroupDetail();
    }

    public boolean printZeroFlexGroupItems() {
        return dataAccess.printZeroFlexGroupItems();
    }

    public CompanySetupInfo getCompanySetup() {
        return dataAccess.getCompanySetup();
    }

    public CompanySetupInfo getCompany() {
        // The same as getCompanySetup.
        return dataAccess.getCompanySetup();
    }

    public ReceiptPrintSetup getReceiptPrintSetup() {
        return dataAccess.getReceiptPrintSetup();
    }

    public String getSiteName() {
        return dataAccess.getCompanySetup().siteName;
    }

    public Vector<String> getSalesAccounts() {
        return dataAccess.getSalesAccounts();
    }

    public String saveEMVOrder(String user, String till, String orderXml) {
        return dataAccess.saveEMVOrder(user, till, orderXml);
    }

    public String saveOrder(String orderXml, String user, String till) {
        return dataAccess.saveOrder(orderXml, user, till);
    }

    public String processOtherTender(String user, String till, String orderXml, String tenderCode, double amount, String approval,
            long created, String responseData) {
        return dataAccess.processOtherTender(user, till, orderXml, tenderCode, amount, approval, created, responseData);
    }

    /** Closes the order as an invoiced sale and hands on to the registered integrator's live export. */
    public boolean invoiceOrder(String orderXml, String user, int shift, String unused1, String unused2) {
        // The integrator export runs only when the data access reports the order invoiced; the
        // last two arguments are ignored.
        boolean invoiced = dataAccess.invoiceOrder(orderXml, user, shift);
        if (invoiced && integratorHandler != null) {
            integratorHandler.exportLiveAccountingUpdate();
        }
        return invoiced;
    }

    public Order getOrder(int orderNumber, boolean includeInvoiced) {
        return dataAccess.getOrder(orderNumber, includeInvoiced);
    }

    public Vector getOrdersByOrderId(String orderId) {
        return dataAccess.getOrdersByOrderId(orderId);
    }

    /** Records the online status and passes it on to the handler of the platform the order came from ("Accept" is code 2). */
    public void setOnlineOrderStatus(int orderNumber, String orderId, String user, String status) {
        // The data access records the status and returns the order's source; only TenBis and Bite
        // have handlers here, and for any other source the status is only recorded.
        String source = dataAccess.setOnlineOrderStatus(orderNumber, status);
        OnlineOrdersHandlerBase handler = source.equals("TenBis") ? tenBisDataHandler : source.equals("Bite") ? biteDataHandler : null;
        if (handler != null) {
            // Accept in any case sends code 2 and every other status sends 0, so Reject reaches
            // the handler as 0.
            handler.setOrderStatus(status.equalsIgnoreCase("Accept") ? 2 : 0, orderId);
        }
    }

    public POSDataContainer getLiveAccountingUpdateOrders(Timestamp start) {
        return dataAccess.getLiveAccountingUpdateOrders(start);
    }

    public void updateLiveAccountingTimeStamp(int orderNumber, Timestamp updated) {
        dataAccess.updateLiveAccountingTimeStamp(orderNumber, updated);
    }

    public POSDataContainer getTransactionData(TransactionReportOptions options) {
        return dataAccess.getTransactionData(options);
    }

    public POSDataContainer getTransactionReportData(TransactionReportOptions options) {
        return dataAccess.getTransactionReportData(options);
    }

    public POSDataContainer getExportSales(int sequence, String till) throws Exception {
        return dataAccess.getExportSales(sequence, till);
    }

    public Vector searchDataChanges(String objectType, String objectId, Timestamp from, Timestamp thru) {
        return dataAccess.searchDataChanges(objectType, objectId, from, thru);
    }

    public POSDataContainer getPOSStations() {
        return dataAccess.getPOSStations();
    }

    public String getPOSStationName(String id) {
        return dataAccess.getPOSStationName(id);
    }

    public void updatePOSStations(Hashtable stations) {
        dataAccess.updatePOSStations(stations);
    }

    public POSDataContainer getRemoteDisplays() {
        return dataAccess.getRemoteDisplays();
    }

    public POSDataContainer getRemoteDisplayOrders(String display) {
        return dataAccess.getRemoteDisplayOrders(display);
    }

    public void updateOrderProcessStatus(int orderNumber, int line, String status) {
        // Both process-status methods call updateProcessStatus; the last argument is false here
        // and true for a line item.
        dataAccess.updateProcessStatus(orderNumber, line, status, false);
    }

    public void updateLineItemProcessStatus(int orderNumber, int line, String status) {
        dataAccess.updateProcessStatus(orderNumber, line, status, true);
    }
}

package AccuServerBase;

import LorlaRia.AccuServerDebugLogger;
import LorlaRia.AccuServerTransactionLogger;
import LorlaRia.LorlaRia_2;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server: reads AccuServer.cfg from the working directory (the server's home), applies its Settings and starts
 * each module line in file order.
 */
public class ServerCore {
    public static final String CONFIG_FILE = "AccuServer.cfg";
    static final String VERSION = "1.0";
    static final String WEB_SERVER_MODULE = "QuameNix.AccuServerWebServer";
    static final String WEB_SERVER_CLASS = "QuameNix.AccuServerWebServerNew";

    private Hashtable<String, String> literals = new Hashtable<String, String>();
    Vector<ServerObject> modules = new Vector<ServerObject>();
    private boolean blockLogin = true;

    private String country = "";
    private boolean debugLogging = false;
    private boolean removeFoodService = false;
    private boolean printReportsRTL = false;
    private String tipsTenderCode = "";
    private String carryOutTaxCode = "";

    private WebServerBase webServer = null;
    private VallaNorBase integratorHandler = null;
    private OnlineOrdersHandlerBase biteDataHandler = null;
    private OnlineOrdersHandlerBase tenBisDataHandler = null;
    private MoneyCardHandlerBase cibusCardHandler = null;
    private MoneyCardHandlerBase tenbisCardHandler = null;
    private ClockTicketPrinter clockTicketPrinter = null;
    private Ad2POSClientBase ad2POSClient = null;
    private AccuServerHostConnectorBase hostConnector = null;
    private WebSocketHostBase webSocketHost = null;

    public static void main(String[] args) {
        ServerCore core = new ServerCore();
        core.startServer();
    }

    public void startServer() {
        input("AccuServer version " + getVersion() + " starting in " + System.getProperty("user.dir"));
        String configXml = Utility.getXml(CONFIG_FILE);
        applySettings(configXml);

        Vector<Hashtable<String, String>> parameters = new Vector<Hashtable<String, String>>();
        Vector<String> moduleNames = Utility.getElementList("Module", configXml, parameters);
        blockLogin = false;
        for (int i = 0; i < moduleNames.size(); i++) {
            startModule(moduleNames.get(i).trim(), parameters.get(i));
        }
        input("AccuServer started");
        addToLog("AccuServer started with " + modules.size() + " modules");
    }

    void applySettings(String configXml) {
        Hashtable settings = new Hashtable();
        Utility.getElement("Settings", configXml, settings);
        setCountry(getSetting(settings, "Country", ""));
        setDebugLogging(getSetting(settings, "DebugLog", "false").equalsIgnoreCase("true"));
        setRemoveFoodService(getSetting(settings, "RemoveFoodService", "false").equalsIgnoreCase("true"));
        setPrintReportsRTL(getSetting(settings, "PrintReportsRTL", "false").equalsIgnoreCase("true"));
        setTipsTenderCode(getSetting(settings, "TipsTenderCode", ""));
        for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            input("Setting " + key + " = " + settings.get(key));
        }
    }

    private String getSetting(Hashtable settings, String name, String defaultValue) {
        Object value = settings.get(name);
        return value == null ? defaultValue : value.toString().trim();
    }

    void startModule(String moduleName, Hashtable parameters) {
        String className = moduleName.equals(WEB_SERVER_MODULE) ? WEB_SERVER_CLASS : moduleName;
        if (moduleName.startsWith("TorroRio.") && parameters.get("CarryOutTaxCode") != null) {
            carryOutTaxCode = parameters.get("CarryOutTaxCode").toString();
        }
        Object module;
        try {
            module = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            input("Module " + moduleName + " is not in this build - skipped");
            return;
        } catch (Exception e) {
            input("Module " + moduleName + " could not be created - skipped");
            raiseException(e);
            return;
        }
        if (!(module instanceof ServerObject)) {
            input("Module " + moduleName + " is not a server module - skipped");
            return;
        }
        ServerObject serverObject = (ServerObject) module;
        try {
            serverObject.initialize(this, parameters);
            if (serverObject instanceof WebServerBase) {
                webServer = (WebServerBase) serverObject;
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
        blockLogin = true;
        modules.clear();
        webServer = null;
        startServer();
    }

    // Logging

    public void input(String text) {
        System.out.println(text);
    }

    public void addToLog(String text) {
        LorlaRia_2.getInstance(this).log(text);
    }

    public void logText(String text) {
        AccuServerTransactionLogger.getInstance(this).log(text);
    }

    public void debugLog(String text) {
        if (debugLogging) {
            AccuServerDebugLogger.getInstance(this).log(text);
        }
    }

    public void raiseException(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        input("Exception: " + e);
        addToLog(trace.toString());
    }

    // Literals, images and version

    public String getLiteral(String key) {
        String literal = literals.get(key);
        return literal == null ? key : literal;
    }

    public String getLiterals() {
        StringBuilder xml = new StringBuilder("<Literals>");
        for (Enumeration<String> keys = literals.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            xml.append("<Literal><Key>").append(key).append("</Key><Text>").append(literals.get(key)).append("</Text></Literal>");
        }
        return xml.append("</Literals>").toString();
    }

    public byte[] getImage(String name) {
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
}

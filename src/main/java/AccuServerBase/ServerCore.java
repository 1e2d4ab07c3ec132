package AccuServerBase;

import AccuServerDataAccess.POSDataAccess;
import LorlaRia.AccuServerDebugLogger;
import LorlaRia.AccuServerTransactionLogger;
import LorlaRia.LorlaRia_2;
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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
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
    public static final String CONFIG_FILE = "AccuServer.cfg";
    static final String VERSION = "1.0";
    static final String WEB_SERVER_MODULE = "QuameNix.AccuServerWebServer";
    static final String WEB_SERVER_CLASS = "QuameNix.AccuServerWebServerNew";
    static final String DATA_ACCESS_MODULE = "AccuServerDataAccess.POSDataAccess";

    private Hashtable<String, String> literals = new Hashtable<String, String>();
    Vector<ServerObject> modules = new Vector<ServerObject>();
    private boolean blockLogin = true;

    private String country = "";
    private boolean debugLogging = false;
    private boolean removeFoodService = false;
    private boolean printReportsRTL = false;
    private String tipsTenderCode = "";
    private String carryOutTaxCode = "";

    private POSDataAccess dataAccess = null;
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
        // The database line first, then the web server line, then the others in file order.
        String[] first = {DATA_ACCESS_MODULE, WEB_SERVER_MODULE};
        for (int pass = 0; pass <= first.length; pass++) {
            for (int i = 0; i < moduleNames.size(); i++) {
                int rank = Arrays.asList(first).indexOf(moduleNames.get(i).trim());
                if ((rank < 0 ? first.length : rank) == pass) startModule(moduleNames.get(i).trim(), parameters.get(i));
            }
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
            if (serverObject instanceof POSDataAccess) {
                dataAccess = (POSDataAccess) serverObject;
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
        if (dataAccess != null) {
            dataAccess.close();
            dataAccess = null;
        }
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

    // POS data: the database module's connection and data logic (AccuServerDataAccess.POSDataAccess)

    public Connection getDatabaseConnection() {
        return dataAccess.getConnection();
    }

    public Item getItemByCode(String code) {
        return dataAccess.getItemByCode(code);
    }

    public Item findItemByCode(String code) {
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
        String source = dataAccess.setOnlineOrderStatus(orderNumber, status);
        OnlineOrdersHandlerBase handler = source.equals("TenBis") ? tenBisDataHandler : source.equals("Bite") ? biteDataHandler : null;
        if (handler != null) {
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
        dataAccess.updateProcessStatus(orderNumber, line, status);
    }

    public void updateLineItemProcessStatus(int orderNumber, int line, String status) {
        dataAccess.updateProcessStatus(orderNumber, line, status);
    }
}

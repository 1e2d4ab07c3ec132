package AccuServerDataAccess;

import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;
import AccuServerBase.Utility;
import POSDataObjects.CompanySetupInfo;
import POSDataObjects.Customer;
import POSDataObjects.DataChange;
import POSDataObjects.DisplayOrder;
import POSDataObjects.DisplayPrinter;
import POSDataObjects.FlexGroup;
import POSDataObjects.FlexGroupDetail;
import POSDataObjects.Item;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.POSDataContainer;
import POSDataObjects.ReceiptPrintSetup;
import POSDataObjects.Reset;
import POSDataObjects.Tender;
import POSDataObjects.TenderCode;
import POSDataObjects.Till;
import POSDataObjects.Transaction;
import POSDataObjects.TransactionReportOptions;
import POSDataObjects.User;
import POSDataObjects.ValueAddedTax;
import TorroRio.FlexGroupPriceAdjuster;
import TorroRio.GroupItemPriceAdjuster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The POS database module: opens the one JDBC connection and holds the data logic behind ServerCore's
 * data members. One sale is one apcshead row, open (no DateInvoiced) or invoiced, keeping its whole Order
 * XML beside the columns the queries filter on; its lines that carry money are the apcsitem rows.
 * Handlers call in from their timer threads, so every public method is synchronized.
 */
public class POSDataAccess implements ServerObject, AutoCloseable {
    /**
     * The classpath resource createTables runs when it makes a new Access file; statements are
     * split on ';', so a ';' inside a string literal in it would split a statement.
     */
    static final String SCHEMA = "/AccuServerDataAccess/schema.sql";
    /**
     * sales() appends the WHERE condition and ORDER BY; SALE reads these three columns by name.
     */
    static final String SALES = "SELECT OrderXml, ZTill, Znum FROM apcshead WHERE ";

    // UCanAccess warns of every row it passes while it looks for the rows an UPDATE or DELETE changed.
    private static final Logger CURSOR_LOG = Logger.getLogger("net.ucanaccess.commands.AbstractCursorCommand");

    static {
        // Set once, when the class loads, before any connection runs an UPDATE or DELETE.
        CURSOR_LOG.setLevel(Level.SEVERE);
    }

    private ServerCore core;
    private Connection connection;
    private Hashtable<String, Item> items = new Hashtable<String, Item>();

    /** Reads one row of a result set into an object. */
    interface Row {
        Object read(ResultSet row) throws SQLException;
    }

    static final Row ORDER = row -> new Order(row.getString("OrderXml"), true);
    static final Row SALE = row -> transaction(new Order(row.getString("OrderXml"), true), row.getString("ZTill"), row.getInt("Znum"));
    static final Row TEXT = row -> row.getString(1);

    @Override
    public synchronized void initialize(ServerCore core, Hashtable parameters) {
        this.core = core;
        try {
            // Any other dbDriver value, or none, opens an Access file through UCanAccess.
            if (parameter(parameters, "dbDriver", "Standard").equalsIgnoreCase("SQLExpress")) {
                connection = DriverManager.getConnection("jdbc:sqlserver://" + parameter(parameters, "Host", "localhost")
                        + ";databaseName=" + parameter(parameters, "DatabaseName", ""),
                        parameter(parameters, "User", ""), parameter(parameters, "Password", ""));
            } else {
                File file = new File(parameter(parameters, "MsAccessPath", "pos.accdb"));
                // Checked before connecting, because the connection itself creates the file when
                // it is missing.
                boolean create = !file.exists();
                // newdatabaseversion is added only for a new file, and only then are the tables
                // created.
                connection = DriverManager.getConnection("jdbc:ucanaccess://" + file.getAbsolutePath() + (create ? ";newdatabaseversion=V2010" : ""));
                if (create) {
                    createTables();
                    output("POS database " + file.getPath() + " created");
                }
            }
        } catch (SQLException | IOException e) {
            // An unusable database stops initialization; every data method needs the connection.
            throw new IllegalStateException("The POS database could not be opened: " + e.getMessage(), e);
        }
        // The item cache is filled once here; later item changes reach it only through
        // updateItemsCache and saveAllItems.
        for (Object item : list("SELECT * FROM items", fields(Item::new))) {
            items.put(((Item) item).code, (Item) item);
        }
    }

    private static String parameter(Hashtable parameters, String name, String defaultValue) {
        Object value = parameters.get(name);
        // Values are trimmed; a present but empty value stays empty rather than taking the
        // default.
        return value == null ? defaultValue : value.toString().trim();
    }

    private void createTables() throws IOException, SQLException {
        try (InputStream in = POSDataAccess.class.getResourceAsStream(SCHEMA); Statement statement = connection.createStatement()) {
            // Whole-line -- comments are removed first, so a ';' in a comment cannot split a
            // statement.
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String table : schema.split(";")) {
                // The text after the last ';' is blank and skipped.
                if (!table.isBlank()) statement.execute(table);
            }
        }
    }

    @Override
    public void output(String output) {
        core.input(output);
    }

    /**
     * Work done on the returned connection is not covered by this object's lock.
     */
    public synchronized Connection getConnection() {
        return connection;
    }

    public synchronized void close() {
        try {
            // A failure is reported to the core, not thrown.
            connection.close();
        } catch (SQLException e) {
            core.raiseException(e);
        }
    }

    // Row helpers: every table but apcshead/apcsitem has columns named after the fields of its class.

    /** The rows the query finds, each read by row; empty (and the fault logged) when the query fails. */
    private POSDataContainer list(String sql, Row row, Object... parameters) {
        // On a failure the rows read before it are still returned.
        POSDataContainer rows = new POSDataContainer();
        try (PreparedStatement statement = prepare(sql, parameters, Statement.NO_GENERATED_KEYS); ResultSet result = statement.executeQuery()) {
            while (result.next()) rows.add(row.read(result));
        } catch (SQLException e) {
            core.raiseException(e);
        }
        return rows;
    }

    /**
     * Null both when no row matches and when the query fails.
     */
    private Object first(String sql, Row row, Object... parameters) {
        POSDataContainer rows = list(sql, row, parameters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Object firstOrNew(Supplier<Object> blank, String sql, Row row, Object... parameters) {
        Object found = first(sql, row, parameters);
        return found == null ? blank.get() : found;
    }

    /** Runs an INSERT, UPDATE or DELETE: the rows it changed, or -1 (the fault logged) when it fails. */
    private int update(String sql, Object... parameters) {
        try (PreparedStatement statement = prepare(sql, parameters, Statement.NO_GENERATED_KEYS)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            core.raiseException(e);
            return -1;
        }
    }

    /** Inserts a row and returns its new autoincrement key, 0 when it fails. */
    private int insert(String sql, Object... parameters) {
        // 0 means no key came back; store then leaves orderNumber 0 and writes nothing more.
        try (PreparedStatement statement = prepare(sql, parameters, Statement.RETURN_GENERATED_KEYS)) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : 0;
            }
        } catch (SQLException e) {
            core.raiseException(e);
            return 0;
        }
    }

    private PreparedStatement prepare(String sql, Object[] parameters, int keys) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, keys);
        // Parameters bind in order to the ?s, from index 1.
        for (int i = 0; i < parameters.length; i++) statement.setObject(i + 1, parameters[i]);
        return statement;
    }

    /** A Row that fills the public fields of a new object from the columns of the same name. */
    static Row fields(Supplier<Object> create) {
        return row -> {
            Object object = create.get();
            ResultSetMetaData meta = row.getMetaData();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                Field field = field(object.getClass(), meta.getColumnLabel(c));
                if (field == null) continue;
                Class type = field.getType();
                Object value = type == int.class ? row.getInt(c) : type == long.class ? row.getLong(c) : type == double.class ? row.getDouble(c)
                        : type == boolean.class ? row.getBoolean(c) : type == Timestamp.class ? row.getTimestamp(c) : row.getString(c);
                try {
                    field.set(object, value == null && type == String.class ? "" : value);
                } catch (IllegalAccessException e) {
                    throw new SQLException(e);
                }
            }
            return object;
        };
    }

    /** The public field of the class named like the column (any case), null when there is none. */
    static Field field(Class type, String column) {
        for (Field field : type.getFields()) {
            if (field.getName().equalsIgnoreCase(column)) return field;
        }
        return null;
    }

    /** Updates the row whose key column equals the object's key field, or inserts it: every column named after a field. */
    private boolean save(String table, String key, Object object) {
        Vector<String> columns = new Vector<String>();
        Vector<Object> values = new Vector<Object>();
        // WHERE 1 = 0 returns no rows; only the column metadata is used.
        try (Statement statement = connection.createStatement(); ResultSet empty = statement.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            ResultSetMetaData meta = empty.getMetaData();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                Field field = field(object.getClass(), meta.getColumnLabel(c));
                if (field == null) continue;
                // Brackets let reserved words such as password be column names.
                columns.add("[" + field.getName() + "]");
                Object value = field.get(object);
                values.add(value == null && field.getType() == String.class ? "" : value);
            }
            // The key value goes last, for the WHERE of the UPDATE.
            values.add(field(object.getClass(), key).get(object));
        } catch (SQLException | IllegalAccessException e) {
            core.raiseException(e);
            return false;
        }
        // Zero rows changed, or a failed UPDATE, falls through to an INSERT without the key
        // parameter.
        if (update("UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE [" + key + "] = ?", values.toArray()) > 0) return true;
        values.remove(values.size() - 1);
        return update("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)", values.toArray()) > 0;
    }

    // Items: kept in memory as well, so lookups during an order import don't go to the database.

    public synchronized Item getItemByCode(String code) {
        // Returns the cached object itself; a caller's changes to it change the cache.
        return code == null ? null : items.get(code);
    }

    public synchronized Item getItemByAccountingRef(String accountingRef) {
        for (Item item : items.values()) {
            // Linear scan; the first match wins.
            if (item.accountingRef.equals(accountingRef)) return item;
        }
        return null;
    }

    public synchronized POSDataContainer getItemList() {
        POSDataContainer list = new POSDataContainer();
        list.addAll(items.values());
        return list;
    }

    /**
     * Memory only; the items table is not touched.
     */
    public synchronized void updateItemsCache(Item item, boolean remove) {
        if (remove) items.remove(item.code);
        else items.put(item.code, item);
    }

    public synchronized void saveAllItems(POSDataContainer list, boolean updateCache) {
        for (Object item : list) {
            // The cache gets only items whose row was written.
            if (save("items", "code", item) && updateCache) items.put(((Item) item).code, (Item) item);
        }
    }

    public synchronized Vector<String> getSalesAccounts() {
        // <> '' leaves out NULL accounts as well as empty ones.
        return list("SELECT DISTINCT salesAccount FROM items WHERE salesAccount <> ''", TEXT);
    }

    // Customers, users, tender codes, tills and resets

    public synchronized Customer getCustomerByCode(String code) {
        return (Customer) first("SELECT * FROM customers WHERE code = ?", fields(Customer::new), code);
    }

    public synchronized boolean updateCustomer(Customer customer) {
        return save("customers", "code", customer);
    }

    public synchronized void saveAllCustomers(POSDataContainer customers) {
        for (Object customer : customers) save("customers", "code", customer);
    }

    public synchronized User getUser(String id) {
        return (User) first("SELECT * FROM users WHERE id = ?", fields(User::new), id);
    }

    public synchronized POSDataContainer getUserList() {
        return list("SELECT * FROM users ORDER BY id", fields(User::new));
    }

    public synchronized void updateUsers(POSDataContainer users) {
        for (Object user : users) save("users", "id", user);
    }

    /** The user with this password; a blank user (access 0: refused) when there is none. */
    public synchronized User login(String password) {
        if (password == null || password.isEmpty()) return new User();
        return (User) firstOrNew(User::new, "SELECT * FROM users WHERE [password] = ?", fields(User::new), password);
    }

    public synchronized TenderCode getTenderCode(String code) {
        return (TenderCode) first("SELECT * FROM tendercodes WHERE code = ?", fields(TenderCode::new), code);
    }

    public synchronized POSDataContainer getTenderCodesList() {
        return list("SELECT * FROM tendercodes ORDER BY code", fields(TenderCode::new));
    }

    public synchronized void updateTenderCode(TenderCode tenderCode) {
        save("tendercodes", "code", tenderCode);
    }

    /** The lowest number not yet used as a tender code. */
    public synchronized String createTenderCode() {
        int code = 1;
        while (getTenderCode(String.valueOf(code)) != null) code++;
        return String.valueOf(code);
    }

    public synchronized Till getTillByName(String name) {
        return (Till) first("SELECT * FROM tills WHERE name = ?", fields(Till::new), name);
    }

    public synchronized POSDataContainer getTillsList() {
        return list("SELECT * FROM tills ORDER BY name", fields(Till::new));
    }

    public synchronized void updateTill(Till till) {
        save("tills", "name", till);
    }

    /** The till's reset; a blank Reset (sequence 0) when the till has no such reset. */
    public synchronized Reset getReset(String till, int sequence) {
        stampResets();
        return (Reset) firstOrNew(Reset::new, "SELECT * FROM resets WHERE till = ? AND [sequence] = ?", fields(Reset::new), till, sequence);
    }

    public synchronized POSDataContainer getResets() {
        stampResets();
        return list("SELECT * FROM resets ORDER BY [start]", fields(Reset::new));
    }

    /** Gives the invoiced sales that a till reset the POS recorded covers that reset's sequence (Znum 0: not yet reset). */
    private void stampResets() {
        String covering = "FROM resets r WHERE r.till = apcshead.ZTill AND apcshead.DateInvoiced >= r.[start] AND apcshead.DateInvoiced <= r.[end]";
        update("UPDATE apcshead SET Znum = (SELECT MAX(r.[sequence]) " + covering + ") WHERE Znum = 0 AND EXISTS (SELECT 1 " + covering + ")");
    }

    /** The POS's translations by key, which the core's getLiteral gives. */
    public synchronized Hashtable<String, String> getLiterals() {
        Hashtable<String, String> literals = new Hashtable<String, String>();
        // The reader stores into the map; the rows list is discarded. Duplicate keys keep the last
        // text read.
        list("SELECT [key], [text] FROM literals", row -> literals.put(row.getString(1), row.getString(2) == null ? "" : row.getString(2)));
        return literals;
    }

    // VAT, flex groups, company setup and POS stations

    public synchronized POSDataContainer getVatCodes() {
        // Columns of the same name overwrite these constructor values.
        return list("SELECT * FROM vatcodes ORDER BY code", fields(() -> new ValueAddedTax(0, "", "", 0, 0, false)));
    }

    /** The rate of the VAT (or sales tax) code in percent, 0 for an unknown code. */
    private double rate(String code) {
        Object rate = first("SELECT rate FROM vatcodes WHERE code = ?", row -> row.getDouble(1), code);
        // Unknown codes give 0, which leaves prices unchanged.
        return rate == null ? 0 : (Double) rate;
    }

    /**
     * No rounding: 119 at a 19% rate gives 100.
     */
    public synchronized double getPriceWithVatRemoved(double price, String vatCode) {
        return price / (1 + rate(vatCode) / 100);
    }

    /**
     * 100 at a 19% rate gives 119, unrounded.
     */
    public synchronized double getPriceWithVatIncluded(double price, String vatCode) {
        return price * (1 + rate(vatCode) / 100);
    }

    public synchronized POSDataContainer getAllFlexGroupDetail() {
        return list("SELECT * FROM flexgroupdetails ORDER BY masterItemId, subGroup", fields(FlexGroupDetail::new));
    }

    /** Flex groups by master item code. */
    public synchronized Hashtable getFlexGroups() {
        Hashtable<String, FlexGroup> groups = new Hashtable<String, FlexGroup>();
        for (Object group : list("SELECT * FROM flexgroups", fields(FlexGroup::new))) {
            // Two groups for one master item: the last read wins.
            groups.put(((FlexGroup) group).masterItemId, (FlexGroup) group);
        }
        return groups;
    }

    /** The details of each pair of master and detail item, by "master;detail". */
    public synchronized Hashtable getFlexGroupDetail() {
        Hashtable<String, Vector> details = new Hashtable<String, Vector>();
        for (Object object : getAllFlexGroupDetail()) {
            FlexGroupDetail detail = (FlexGroupDetail) object;
            // Each vector keeps the masterItemId, subGroup order of the query.
            details.computeIfAbsent(detail.masterItemId + ";" + detail.detailItemId, key -> new Vector()).add(detail);
        }
        return details;
    }

    public synchronized boolean printZeroFlexGroupItems() {
        // False when companysetup has no row or the column is NULL.
        return Boolean.TRUE.equals(first("SELECT printZeroFlexGroupItems FROM companysetup", row -> row.getBoolean(1)));
    }

    public synchronized CompanySetupInfo getCompanySetup() {
        return (CompanySetupInfo) firstOrNew(CompanySetupInfo::new, "SELECT * FROM companysetup", fields(CompanySetupInfo::new));
    }

    public synchronized ReceiptPrintSetup getReceiptPrintSetup() {
        // The same companysetup row as getCompanySetup, read into another class.
        return (ReceiptPrintSetup) firstOrNew(ReceiptPrintSetup::new, "SELECT * FROM companysetup", fields(ReceiptPrintSetup::new));
    }

    public synchronized POSDataContainer getPOSStations() {
        return list("SELECT id FROM posstations ORDER BY id", TEXT);
    }

    public synchronized String getPOSStationName(String id) {
        return (String) first("SELECT name FROM posstations WHERE id = ?", TEXT, id);
    }

    /** Renames the stations (id to name), adding those not known yet. */
    public synchronized void updatePOSStations(Hashtable stations) {
        for (Object id : stations.keySet()) {
            // Insert only when no row matched; a failed UPDATE (-1) inserts nothing.
            if (update("UPDATE posstations SET name = ? WHERE id = ?", stations.get(id), id) == 0) {
                update("INSERT INTO posstations (id, name) VALUES (?, ?)", id, stations.get(id));
            }
        }
    }

    // Orders: saved, tendered and invoiced as one apcshead row each

    /** Saves the order as a new one: priced and totalled, with its order number. Returns its XML. */
    public synchronized String saveEMVOrder(String user, String till, String orderXml) {
        Order order = new Order(orderXml, true);
        // Forces a new apcshead row even when the XML carries an order number; stored tenders are
        // not merged in.
        order.orderNumber = 0;
        store(order, user, till);
        return order.toXml();
    }

    public synchronized String saveOrder(String orderXml, String user, String till) {
        // Merging the stored state keeps tenders added since this copy was made.
        Order order = withStoredState(new Order(orderXml, true));
        store(order, user, till);
        return order.toXml();
    }

    /** Adds a tender to the stored order (or to the given one when it was never saved) and saves it. */
    public synchronized String processOtherTender(String user, String till, String orderXml, String tenderCode, double amount,
            String approval, long created, String responseData) {
        Order order = new Order(orderXml, true);
        // When the order is stored, its stored copy is used and any changes in orderXml are
        // dropped.
        Order stored = getOrder(order.orderNumber, true);
        if (stored != null) order = stored;
        Tender tender = new Tender(tenderCode, amount);
        TenderCode code = getTenderCode(tenderCode);
        if (code != null) {
            tender.description = code.description;
            tender.type = code.tenderType;
            tender.glAccountNumber = code.glAccount;
        }
        tender.approval = approval;
        tender.responseData = responseData;
        tender.created = created;
        tender.till = till;
        tender.user = user;
        tender.newTender = true;
        order.tenderings.add(tender);
        store(order, user, till);
        // store must run first: it gives the new tender its id, which is 0 before.
        return order.toXml() + "<NewTenderId>" + tender.id + "</NewTenderId>";
    }

    /** Closes the order as an invoiced sale: invoice number and date (unless it has them), status as given. */
    public synchronized boolean invoiceOrder(String orderXml, String user, int shift) {
        Order order = withStoredState(new Order(orderXml, true));
        if (order.receiptNumber == 0) {
            // MAX of an empty table reads as 0, so the first invoice is 1. Safe from duplicates
            // only among callers of this object, through its lock.
            Object last = first("SELECT MAX(InvoiceNumber) FROM apcshead", row -> row.getInt(1));
            order.receiptNumber = (last == null ? 0 : (Integer) last) + 1;
        }
        if (order.dateInvoiced == null) order.dateInvoiced = new Timestamp(System.currentTimeMillis());
        order.shift = shift;
        // A null till leaves the row's ZTill as it is.
        return store(order, user, null);
    }

    /** The order, or null when there is none (or it is invoiced and includeInvoiced is false). */
    public synchronized Order getOrder(int orderNumber, boolean includeInvoiced) {
        return (Order) first("SELECT OrderXml FROM apcshead WHERE [Key] = ?" + (includeInvoiced ? "" : " AND DateInvoiced IS NULL"), ORDER, orderNumber);
    }

    public synchronized Vector getOrdersByOrderId(String orderId) {
        return list("SELECT OrderXml FROM apcshead WHERE OrderId = ? ORDER BY [Key]", ORDER, orderId);
    }

    /** Records the online status of the order and returns the platform it came from ("Bite", "TenBis" or ""). */
    public synchronized String setOnlineOrderStatus(int orderNumber, String status) {
        update("UPDATE apcshead SET OnlineStatus = ? WHERE [Key] = ?", status, orderNumber);
        Order order = getOrder(orderNumber, true);
        // Returns the changedPrice of the first line holding either checked value; "" when there
        // is none or the order is gone.
        for (Object line : order == null ? new Vector() : order.lineItems) {
            String source = ((LineItem) line).changedPrice;
            if (source.equals("Bite") || source.equals("TenBis")) return source;
        }
        return "";
    }

    public synchronized POSDataContainer getLiveAccountingUpdateOrders(Timestamp start) {
        return list("SELECT OrderXml FROM apcshead WHERE DateInvoiced >= ? AND LiveAccountingUpdated IS NULL ORDER BY [Key]", ORDER,
                start == null ? new Timestamp(0) : start);
    }

    public synchronized void updateLiveAccountingTimeStamp(int orderNumber, Timestamp updated) {
        update("UPDATE apcshead SET LiveAccountingUpdated = ? WHERE [Key] = ?", updated, orderNumber);
    }

    /** Keeps what is already stored with the order: its tenders and, once invoiced, its invoice. */
    private Order withStoredState(Order order) {
        Order stored = getOrder(order.orderNumber, true);
        if (stored == null) return order;
        for (Object tender : stored.tenderings) {
            // Tenders match by id; stored ones absent from the incoming order are added back, so
            // saving cannot drop a stored tender.
            if (tender(order, ((Tender) tender).id) == null) order.tenderings.add(tender);
        }
        // Date and number are taken together; an order that brings its own date keeps its own
        // receiptNumber.
        if (order.dateInvoiced == null) {
            order.dateInvoiced = stored.dateInvoiced;
            order.receiptNumber = stored.receiptNumber;
        }
        return order;
    }

    private static Tender tender(Order order, int id) {
        for (Object tender : order.tenderings) {
            if (((Tender) tender).id == id) return (Tender) tender;
        }
        return null;
    }

    /** Prices the order and writes its row (new when it has none yet) and its apcsitem lines. */
    private boolean store(Order order, String user, String till) {
        // Priced first, so the Total column and the XML hold the new totals.
        price(order);
        if (order.user.isEmpty()) order.user = user;
        if (order.created == null) order.created = new Timestamp(System.currentTimeMillis());
        // New tenders (id 0) get the ids after the lowest unused one: with ids 1 and 2 stored, two
        // new ones get 3 and 4.
        int tenderId = 1;
        while (tender(order, tenderId) != null) tenderId++;
        for (Object tender : order.tenderings) {
            if (((Tender) tender).id == 0) ((Tender) tender).id = tenderId++;
        }
        // A new row also when the stored one is gone. It starts with Znum 0 so stampResets can
        // give it a reset later.
        if (order.orderNumber == 0 || getOrder(order.orderNumber, true) == null) {
            order.orderNumber = insert("INSERT INTO apcshead (ZTill, Znum) VALUES (?, 0)", till == null ? "" : till);
        } else if (till != null) {
            update("UPDATE apcshead SET ZTill = ? WHERE [Key] = ?", till, order.orderNumber);
        }
        // Lines are stamped only once the order number is known.
        for (Object line : order.lineItems) ((LineItem) line).transaction = order.orderNumber;
        // Line kitchen statuses are read before the lines are deleted and restored by LineId, so a
        // save keeps them.
        Hashtable<Integer, String> processStatus = new Hashtable<Integer, String>();
        list("SELECT LineId, ProcessStatus FROM apcsitem WHERE headKey = ? AND ProcessStatus <> ''",
                row -> processStatus.put(row.getInt(1), row.getString(2)), order.orderNumber);
        // >= 0 allows an order with no lines yet. Each step runs only after the previous one
        // succeeded; steps already done stay written when a later one fails.
        boolean saved = order.orderNumber > 0 && update("DELETE FROM apcsitem WHERE headKey = ?", order.orderNumber) >= 0
                && update("UPDATE apcshead SET serverId = ?, DateInvoiced = ?, InvoiceNumber = ?, OrderId = ?, Total = ?, OrderXml = ? WHERE [Key] = ?",
                        order.user, order.dateInvoiced, order.receiptNumber, order.orderId, order.total, order.toXml(), order.orderNumber) > 0;
        for (Object object : order.lineItems) {
            LineItem line = (LineItem) object;
            // After a failed line insert the remaining lines are skipped and false is returned.
            if (saved && counts(line)) {
                Item item = getItemByCode(line.itemId);
                saved = update("INSERT INTO apcsitem (headKey, LineId, ItemId, Quantity, Ext, Cost, ProcessStatus) VALUES (?, ?, ?, ?, ?, ?, ?)", order.orderNumber,
                        line.id, line.itemId, line.quantity, line.total, item == null ? 0 : item.cost, processStatus.getOrDefault(line.id, "")) > 0;
            }
        }
        return saved;
    }

    /** Lines that carry money: not voided, and not a bundle, whose detail lines carry its amount. */
    private static boolean counts(LineItem line) {
        // Status V in any case marks a voided line.
        return !line.status.equalsIgnoreCase("V") && !line.isBundle;
    }

    private static double round(double amount) {
        // Rounds to cents, halves upward: 12.3456 gives 12.35, -0.125 gives -0.12.
        return Math.round(amount * 100) / 100.0;
    }

    /**
     * Runs the price adjusters and totals the order so that total is what the customer pays: in VAT countries
     * the lines' VAT-inclusive amounts, elsewhere the lines plus the sales tax of the taxable ones.
     */
    private void price(Order order) {
        Vector lines = order.lineItems;
        String country = core.getCountry();
        // Anything but no country, US or CA is treated as a VAT country.
        boolean vat = !(country.isEmpty() || country.equals("US") || country.equals("CA"));
        // net keeps each line's amount before pricing; before, the amount the adjusters are given.
        double[] net = new double[lines.size()], before = new double[lines.size()];
        for (int i = 0; i < before.length; i++) {
            LineItem line = (LineItem) lines.get(i);
            net[i] = line.total;
            // Unit prices include VAT there, so the adjusters work on the VAT-inclusive amounts.
            if (vat && line.vatGross != 0) line.total = line.vatGross;
            before[i] = line.total;
        }
        FlexGroupPriceAdjuster flexGroups = new FlexGroupPriceAdjuster(core);
        flexGroups.checkForComboFlexItems(order);
        flexGroups.updateFlexGroupPrices(lines);
        new GroupItemPriceAdjuster().updateGroupItemPrices(lines);
        double subTotal = 0, gross = 0, taxable = 0;
        for (int i = 0; i < lines.size(); i++) {
            LineItem line = (LineItem) lines.get(i);
            // i < before.length because the adjusters may add lines. An unchanged line gets its
            // original net back, avoiding a second rounding.
            if (vat && i < before.length && line.total == before[i]) line.total = net[i];
            else if (vat) {
                // A line the adjusters changed or added is split again, one without a tax code with its item's VAT code.
                Item item = getItemByCode(line.itemId);
                if (line.taxCode.isEmpty() && item != null) line.taxCode = item.vatCode;
                line.vatGross = line.total;
                // Example: gross 11.90 at 19% gives total 10.00 and vatTax1 1.90.
                line.total = round(getPriceWithVatRemoved(line.vatGross, line.taxCode));
                line.vatTax1 = round(line.vatGross - line.total);
            }
            if (!counts(line)) continue;
            subTotal += line.total;
            gross += line.vatGross;
            if (line.taxable || line.tax != null && line.tax.taxable) taxable += line.total;
        }
        order.subTotal = round(subTotal);
        // The order's own tax code wins over the company's salesTaxCode.
        String taxCode = order.taxCode.isEmpty() ? getCompanySetup().salesTaxCode : order.taxCode;
        // Without VAT, tax is rounded on its own first: subtotal 20.00, taxable 10.00 at 8% gives
        // 20.80.
        order.total = vat ? round(gross) : round(subTotal + round(taxable * rate(taxCode) / 100));
        // In VAT countries this is the VAT contained in the gross total.
        order.totalTax = round(order.total - order.subTotal);
    }

    // Sales read back

    /** The order as the reports read a sale. */
    static Transaction transaction(Order order, String till, int sequence) {
        Transaction sale = new Transaction();
        sale.transaction = order.orderNumber;
        sale.invoice = order.receiptNumber;
        sale.sequence = sequence;
        sale.till = till == null ? "" : till;
        sale.server = order.user;
        sale.dateEntered = order.created;
        sale.dateInvoiced = order.dateInvoiced;
        sale.delivery = order.delivery;
        sale.total = order.total;
        // The lines that carry money, as apcsitem holds them: a bundle's detail lines carry its amount.
        sale.lineItems = new Vector(order.lineItems);
        sale.lineItems.removeIf(line -> ((LineItem) line).isBundle);
        // The same vectors as the order's, not copies.
        sale.tendering = order.tenderings;
        sale.taxes = order.taxAuthorities;
        Customer customer = order.customer;
        if (customer != null) {
            sale.customerCode = customer.code;
            sale.first = customer.first;
            sale.middle = customer.middle;
            sale.last = customer.last;
            sale.contact = customer.contact;
            sale.companyName = customer.companyName;
            sale.address1 = customer.address1;
            sale.address2 = customer.address2;
            sale.phone = customer.phone;
            sale.fax = customer.fax;
            sale.email = customer.email;
        }
        return sale;
    }

    /**
     * The sales of a till reset when one is given (it wins over the dates), else those invoiced between the dates;
     * with the open ones when asked; then the user's.
     */
    private String salesFilter(TransactionReportOptions options, boolean openSales, Vector<Object> parameters) {
        String where;
        if (options.reset != null) {
            where = "(ZTill = ? AND Znum = ?";
            parameters.add(options.reset.till);
            parameters.add(options.reset.sequence);
        } else {
            where = "(DateInvoiced IS NOT NULL";
            if (options.fromDate != null) where += " AND DateInvoiced >= ?";
            // Parameters are added in the order of their ?s; callers append theirs after these.
            if (options.fromDate != null) parameters.add(options.fromDate);
            if (options.thruDate != null) where += " AND DateInvoiced <= ?";
            if (options.thruDate != null) parameters.add(options.thruDate);
        }
        where += openSales ? " OR DateInvoiced IS NULL)" : ")";
        // A blank user name applies no user filter.
        if (options.userName != null && !options.userName.isBlank()) {
            where += " AND serverId = ?";
            parameters.add(options.userName);
        }
        return where;
    }

    private POSDataContainer sales(String where, Vector<Object> parameters) {
        stampResets();
        return list(SALES + where + " ORDER BY [Key]", SALE, parameters.toArray());
    }

    public synchronized POSDataContainer getTransactionData(TransactionReportOptions options) {
        Vector<Object> parameters = new Vector<Object>();
        return sales(salesFilter(options, false, parameters), parameters);
    }

    /** As getTransactionData, also filtered on employees, total and invoice number. */
    public synchronized POSDataContainer getTransactionReportData(TransactionReportOptions options) {
        Vector<Object> parameters = new Vector<Object>();
        String where = salesFilter(options, options.includeOpenSales, parameters);
        // The check is needed: repeat(-1) would throw for an empty list.
        if (!options.employees.isEmpty()) {
            where += " AND serverId IN (" + "?, ".repeat(options.employees.size() - 1) + "?)";
            parameters.addAll(options.employees);
        }
        // Both bounds apply once either is non-zero, so a minimum alone also needs the maximum
        // set.
        if (options.transactionFromAmount != 0 || options.transactionToAmount != 0) {
            where += " AND Total >= ? AND Total <= ?";
            parameters.add(options.transactionFromAmount);
            parameters.add(options.transactionToAmount);
        }
        if (options.invoiceNumber != 0) {
            where += " AND InvoiceNumber = ?";
            parameters.add(options.invoiceNumber);
        }
        return sales(where, parameters);
    }

    /** The sales of a till reset; throws, after writing Missing<till><sequence>.log, when an item or customer is missing. */
    public synchronized POSDataContainer getExportSales(int sequence, String till) throws Exception {
        Vector<Object> parameters = new Vector<Object>();
        parameters.add(till);
        parameters.add(sequence);
        POSDataContainer sales = sales("ZTill = ? AND Znum = ? AND DateInvoiced IS NOT NULL", parameters);
        StringBuilder missing = new StringBuilder();
        for (Object object : sales) {
            Transaction sale = (Transaction) object;
            // Voided lines are checked too, since transaction keeps them.
            if (!sale.customerCode.isEmpty() && getCustomerByCode(sale.customerCode) == null) {
                missing.append("Missing customer ").append(sale.customerCode).append(" in sale ").append(sale.transaction).append("\r\n");
            }
            for (Object line : sale.lineItems) {
                String itemId = ((LineItem) line).itemId;
                if (getItemByCode(itemId) == null) missing.append("Missing item ").append(itemId).append(" in sale ").append(sale.transaction).append("\r\n");
            }
        }
        if (missing.length() > 0) {
            // Till T1, reset 7 gives MissingT17.log.
            Utility.writeXml("Missing" + till + sequence + ".log", missing.toString());
            throw new Exception("Missing items/customers in the sales of till " + till + " reset " + sequence);
        }
        return sales;
    }

    public synchronized Vector searchDataChanges(String objectType, String objectId, Timestamp from, Timestamp thru) {
        // objectType 'All' matches every type; it is bound twice, once per ?. objectId and both
        // dates are always applied.
        return list("SELECT * FROM datachanges WHERE (? = 'All' OR objectType = ?) AND objectId = ? AND dateChanged >= ? AND dateChanged <= ? ORDER BY dateChanged",
                fields(DataChange::new), objectType, objectType, objectId, from, thru);
    }

    // Kitchen displays

    /** The order printers of AccuServer.cfg, which the remote displays show. */
    public POSDataContainer getRemoteDisplays() {
        POSDataContainer displays = new POSDataContainer();
        Vector<Hashtable<String, String>> parameters = new Vector<Hashtable<String, String>>();
        Vector<String> modules = Utility.getElementList("Module", Utility.getXml(ServerCore.CONFIG_FILE), parameters);
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).trim().startsWith("Outputs.ClientOrderPrinter")) {
                DisplayPrinter display = new DisplayPrinter();
                // parameters is index-aligned with modules; a printer without a Name gets "".
                display.name = parameter(parameters.get(i), "Name", "");
                displays.add(display);
            }
        }
        return displays;
    }

    /** The open orders with their lines marked for the remote display. */
    public synchronized POSDataContainer getRemoteDisplayOrders(String display) {
        POSDataContainer orders = new POSDataContainer();
        for (Object object : list("SELECT OrderXml, ProcessStatus FROM apcshead WHERE DateInvoiced IS NULL ORDER BY [Key]", row -> {
            DisplayOrder order = new DisplayOrder();
            order.order = new Order(row.getString(1), true);
            order.processStatus = row.getString(2) == null ? "" : row.getString(2);
            return order;
        })) {
            Hashtable<Integer, String> lineStatus = ((DisplayOrder) object).lineProcessStatus;
            // One extra query per open order; the statuses are read before lines are filtered, so
            // they may include lines removed below.
            list("SELECT LineId, ProcessStatus FROM apcsitem WHERE headKey = ? AND ProcessStatus <> ''",
                    row -> lineStatus.put(row.getInt(1), row.getString(2)), ((DisplayOrder) object).order.orderNumber);
            DisplayOrder order = (DisplayOrder) object;
            order.displayName = display;
            // Only this loaded copy loses lines; nothing is saved. Orders left with no lines are
            // dropped.
            order.order.lineItems.removeIf(line -> !((LineItem) line).displayOnRemote || ((LineItem) line).status.equalsIgnoreCase("V"));
            if (!order.order.lineItems.isEmpty()) orders.add(order);
        }
        return orders;
    }

    /** The kitchen status of the order, or of one of its lines. */
    public synchronized void updateProcessStatus(int orderNumber, int line, String status, boolean ofLine) {
        if (!ofLine) update("UPDATE apcshead SET ProcessStatus = ? WHERE [Key] = ?", status, orderNumber);
        else update("UPDATE apcsitem SET ProcessStatus = ? WHERE headKey = ? AND LineId = ?", status, orderNumber, line);
    }
}

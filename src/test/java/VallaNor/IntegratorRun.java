package VallaNor;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import AccuServerBase.VallaNorBase;
import POSDataObjects.Customer;
import POSDataObjects.Item;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.POSDataContainer;
import POSDataObjects.TenderCode;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server started from AccuServer.cfg with a new database and one integrator line, the rows a POS would have written,
 * sales made and invoiced through the core, and waits on what the integrator's threads write.
 */
class IntegratorRun {
    /**
     * Tax codes stored in vatcodes at rates 17 and 0; line picks between them by rate.
     */
    static final String VAT = "מעמ", EXEMPT = "פטור";
    static final Logger EXPORT_LOG = Logger.getLogger("vallaNorAction");
    /**
     * Collects what the integrator logs to vallaNorAction; a StringBuffer, since the integrator's
     * threads append while the test reads.
     */
    static final StringBuffer exportLog = new StringBuffer();
    final ServerCore core = new ServerCore();
    final VallaNorBase integrator;

    static {
        EXPORT_LOG.addHandler(new Handler() {
            public void publish(LogRecord record) {
                exportLog.append(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    /** A new server home's database and status log. */
    IntegratorRun(String database, String moduleLine) throws Exception {
        // Old files go first: a status log left by an earlier run would satisfy the waits on its
        // end entries at once.
        new File(database).delete();
        new File("integratorStatusLog.xml").delete();
        // Written before startServer, which starts the server from this file: one data access
        // module on the new database and the integrator line.
        Utility.writeXml(ServerCore.CONFIG_FILE, "<Settings Country=IL></Settings>\r\n<Module dbDriver=Standard MsAccessPath=" + database
                + ">AccuServerDataAccess.POSDataAccess</Module>\r\n" + moduleLine + "\r\n");
        core.startServer();
        // The integrator the server made is held only in a private field; renaming
        // integratorHandler breaks this.
        Field handler = ServerCore.class.getDeclaredField("integratorHandler");
        handler.setAccessible(true);
        integrator = (VallaNorBase) handler.get(core);
        sql("INSERT INTO vatcodes (code, description, rate) VALUES (?, 'VAT', 17), (?, 'Exempt', 0)", VAT, EXEMPT);
        sql("INSERT INTO companysetup (siteName, tenderSummaryAcct, qbClassExports) VALUES ('Main', 'CASH1', 'WH1')");
        sql("INSERT INTO tills (name, glDepartment, active) VALUES ('P1', 'CC1', true), ('R1', 'CC1', true)");
        core.updateTenderCode(new TenderCode("CASH", "Cash", "P", "1", "", false, 0, "", "", "", ""));
        core.updateTenderCode(new TenderCode("ACC", "On account", "A", "", "", false, 0, "", "", "", ""));
    }

    ResultSet sql(String sql, Object... values) throws Exception {
        PreparedStatement statement = core.getDatabaseConnection().prepareStatement(sql);
        for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
        return statement.execute() ? statement.getResultSet() : null;
    }

    int count(String tableAndWhere) throws Exception {
        ResultSet count = sql("SELECT COUNT(*) FROM " + tableAndWhere);
        count.next();
        return count.getInt(1);
    }

    /** Items as the POS keeps them after an import: code, accounting code (the outside id) and description, in threes. */
    void items(String... codesAccountingCodesDescriptions) {
        POSDataContainer items = new POSDataContainer();
        // A length that is not a multiple of three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < codesAccountingCodesDescriptions.length; i += 3) {
            Item item = new Item();
            item.code = codesAccountingCodesDescriptions[i];
            item.accountingCode = item.accountingRef = codesAccountingCodesDescriptions[i + 1];
            item.description = codesAccountingCodesDescriptions[i + 2];
            item.imported = true;
            items.add(item);
        }
        core.saveAllItems(items, true);
    }

    /**
     * Splits a gross amount: 11.70 at 17 % gives total 10.00 and vatTax1 1.70; a refund of -11.70
     * gives -10.00 and -1.70 at price 11.70. A quantity of 0 makes the price infinite or NaN.
     */
    static LineItem line(String itemId, double quantity, double gross, double vatRate) {
        LineItem line = new LineItem();
        line.itemId = itemId;
        line.quantity = quantity;
        line.vatGross = gross;
        line.price = gross / quantity;
        line.total = Math.round(gross * 100 / (1 + vatRate / 100)) / 100.0;
        line.vatTax1 = Math.round((gross - line.total) * 100) / 100.0;
        line.taxCode = vatRate == 0 ? EXEMPT : VAT;
        return line;
    }

    /** An online order saved, tendered (tender codes and amounts) and invoiced through the core; the invoiced order. */
    Order sale(String till, String customer, List<LineItem> lines, Object... codesAndAmounts) {
        Order order = new Order();
        order.orderId = "WEB-" + System.nanoTime();
        order.customer = customer == null ? null : core.getCustomerByCode(customer);
        for (LineItem line : lines) {
            line.id = order.getNextLineNumber() + 1;
            order.lineItems.add(line);
        }
        String xml = core.saveEMVOrder("u1", till, order.toXml());
        // Codes and amounts come in pairs; each amount must be a Double, as 5.0, since an Integer
        // fails the cast, and an odd count throws.
        for (int i = 0; i < codesAndAmounts.length; i += 2) {
            // Each tender is applied to the order XML the one before returned.
            xml = Utility.getElement("Order", core.processOtherTender("u1", till, xml, (String) codesAndAmounts[i],
                    (Double) codesAndAmounts[i + 1], "", System.currentTimeMillis(), ""));
        }
        assertTrue(core.invoiceOrder(xml, "u1", 1, "", ""));
        return core.getOrder(new Order(xml, true).orderNumber, true);
    }

    void customer(String code, String contact, String last) {
        Customer customer = new Customer();
        customer.code = code;
        customer.contact = contact;
        customer.last = last;
        assertTrue(core.updateCustomer(customer));
    }

    /** The till's reset (Z) that covers the sales of this hour. */
    void reset(String till, int sequence) throws Exception {
        long now = System.currentTimeMillis();
        // The reset spans an hour before and after now, so it covers the sales just made.
        sql("INSERT INTO resets (till, [sequence], [start], [end]) VALUES (?, ?, ?, ?)", till, sequence, new Timestamp(now - 3600000),
                new Timestamp(now + 3600000));
    }

    /** The POS's import calls for items and customers, then the change at the outside service, then the same calls again. */
    void importTwice(Runnable change) {
        // With &&, importCustomers is not called when importInventory fails.
        assertTrue(integrator.importInventory() && integrator.importCustomers());
        change.run();
        assertTrue(integrator.importInventory() && integrator.importCustomers());
    }

    /** The POS's batch export call for the till's reset once the integrator is free; waits for the status log entry that ends it. */
    void exportSales(String till, int sequence, BooleanSupplier busy, String end) throws Exception {
        waitUntil(() -> !busy.getAsBoolean(), "the integrator to be free");
        exportLog.setLength(0);
        assertTrue(integrator.exportSales(sequence, till, false));
        // The status log lasts the whole run, so end must name the till and sequence, as completed
        // does.
        waitUntil(() -> statusLog().contains(end), end);
    }

    static String completed(String till, int sequence) {
        return "Completed, Export Sales for Sequence: " + sequence + ", Till: " + till;
    }

    /** Exports the till's reset 2 of one sale of an item the POS lacks: the export stops with the Missing message. */
    void exportWithAMissingItem(String till, BooleanSupplier busy) throws Exception {
        sale(till, null, List.of(line("GONE", 1, 5, 17)), "CASH", 5.0);
        reset(till, 2);
        exportSales(till, 2, busy, "Missing items/customers, Export Sales aborted...(see Missing" + till + "2.log file)");
    }

    /** Online orders of 1 and 2 of the item paid in cash, each invoiced through the core once the one before is stamped. */
    List<Order> liveOrders(String till, String item, double gross) throws Exception {
        List<Order> orders = new ArrayList<Order>();
        for (int quantity = 1; quantity <= 2; quantity++) {
            Order order = sale(till, null, List.of(line(item, quantity, quantity * gross, 17)), "CASH", quantity * gross);
            waitUntil(() -> stamped(order.orderNumber), "the stamp of order " + order.orderNumber);
            Thread.sleep(1000); // the integrator's live thread ends just after the stamp
            orders.add(order);
        }
        return orders;
    }

    boolean stamped(int orderNumber) {
        try {
            ResultSet row = sql("SELECT LiveAccountingUpdated FROM apcshead WHERE [Key] = ?", orderNumber);
            return row.next() && row.getTimestamp(1) != null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of each JSON line, numbers that are not whole to two decimals; null when there are no lines. */
    static List<String> lines(JSONArray lines, String... fields) {
        if (lines == null) return null;
        List<String> text = new ArrayList<String>();
        for (Object line : lines) {
            List<String> values = new ArrayList<String>();
            for (String field : fields) values.add(text(((JSONObject) line).opt(field)));
            text.add(String.join(" ", values));
        }
        return text;
    }

    static String text(Object value) {
        // Integers and non-numbers print as they are (null as "null"); other numbers get two
        // decimals: 35.1 gives "35.10", a Long 5 gives "5.00".
        return value instanceof Integer || !(value instanceof Number) ? String.valueOf(value) : String.format("%.2f", ((Number) value).doubleValue());
    }

    static void waitUntil(BooleanSupplier done, String what) throws InterruptedException {
        // Polls every 200 ms for up to 90 s, then fails naming what was awaited.
        for (long end = System.currentTimeMillis() + 90000; !done.getAsBoolean(); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "Waited in vain for " + what);
        }
    }

    static String statusLog() {
        return Utility.getXml("integratorStatusLog.xml");
    }

    /** What the integrator wrote to the export log (vallaNorExportLog.xml) since the last export call. */
    static String exportLog() {
        // The log file must be non-empty; the text itself comes from the handler, which
        // exportSales clears.
        assertTrue(new File("vallaNorExportLog.xml.0").length() > 0);
        return exportLog.toString();
    }

    /** What the call printed on the monitor (standard output). */
    static String monitor(Runnable call) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream monitor = new ByteArrayOutputStream();
        // Written as UTF-8 and read back as UTF-8 below; System.out is restored even when the call
        // throws.
        System.setOut(new PrintStream(monitor, true, "UTF-8"));
        try {
            call.run();
        } finally {
            System.setOut(out);
        }
        return monitor.toString("UTF-8");
    }
}

/*
 * Tests POS data handling end to end: saving orders, flex-group and bundle pricing, VAT, tenders,
 * invoices, reports, resets and lookups, plus records kept across a restart. One static ServerCore
 * is started once for the class with a config that lists a skipped module first and then the
 * database module on the DB file. The core and its database are shared by every test, so rows one
 * test writes stay visible to the others. Tests therefore pick out their own orders by number or
 * till. The helpers build flex groups, line items and invoiced orders, and sql() inserts or reads
 * rows directly.
 */
package AccuServerDataAccess;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.OnlineOrdersHandlerBase;
import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import AccuServerBase.VallaNorBase;
import POSDataObjects.*;
import TorroRio.FlexGroupPriceAdjuster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The core's POS data through a ServerCore started on a fresh database file; the rows a POS would write go in by SQL. */
class POSDataAccessTest {
    /**
     * The file is deleted before startup, so the core must create it and its schema, which the
     * first test checks.
     */
    static final String DB = "posdata-test.accdb";
    static final ServerCore core = new ServerCore();
    static String monitor;

    @BeforeAll
    static void start() throws Exception {
        new File(DB).delete();
        // The skipped module is listed first, yet the first test expects POSDataAccess to start
        // ahead of it.
        Utility.writeXml(ServerCore.CONFIG_FILE, "<Settings Country=US></Settings>\r\n<Module>Security.UserSecurityHandler</Module>\r\n"
                + "<Module dbDriver=Standard MsAccessPath=" + DB + ">AccuServerDataAccess.POSDataAccess</Module>\r\n");
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            core.startServer();
        } finally {
            System.setOut(out);
        }
        monitor = bytes.toString();
    }

    /**
     * Binds values as JDBC parameters 1..n. It returns the result set for a query and null for an
     * insert or update, because execute returns false when there are no rows.
     */
    static ResultSet sql(String sql, Object... values) throws Exception {
        PreparedStatement statement = core.getDatabaseConnection().prepareStatement(sql);
        for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
        return statement.execute() ? statement.getResultSet() : null;
    }

    /**
     * Saves the master item through the core at the given price, then inserts a flex group open
     * every day from minute 0 to 1439 (00:00 to 23:59) and from 2020 to 2099. It also adds one
     * detail row per (item, subgroup, price) triple; numSubGroups is the triple count, so 6 values
     * give 2.
     */
    static void flexGroup(String master, double price, Object... detailsSubGroupsPrices) throws Exception {
        Item item = new Item();
        item.code = master;
        item.price = price;
        POSDataContainer items = new POSDataContainer();
        items.add(item);
        core.saveAllItems(items, true);
        sql("INSERT INTO flexgroups (masterItemId, numSubGroups, startDate, endDate, fromMinutes, thruMinutes, sunday, monday, tuesday, wednesday, "
                + "thursday, friday, saturday) VALUES (?, ?, ?, ?, 0, 1439, true, true, true, true, true, true, true)", master,
                detailsSubGroupsPrices.length / 3, Timestamp.valueOf("2020-01-01 00:00:00"), Timestamp.valueOf("2099-01-01 00:00:00"));
        for (int i = 0; i < detailsSubGroupsPrices.length; i += 3) {
            sql("INSERT INTO flexgroupdetails (masterItemId, detailItemId, subGroup, flexDetailPrice) VALUES (?, ?, ?, ?)", master,
                    detailsSubGroupsPrices[i], detailsSubGroupsPrices[i + 1], detailsSubGroupsPrices[i + 2]);
        }
    }

    /**
     * With quantity 1, price and total both equal amount. masterItem is the id of the line this
     * one sits under, as the tests use it, and 0 means a top-level line.
     */
    static LineItem line(int id, String itemId, double amount, int masterItem) {
        LineItem line = new LineItem();
        line.id = id;
        line.itemId = itemId;
        line.quantity = 1;
        line.price = line.total = amount;
        line.masterItem = masterItem;
        line.created = System.currentTimeMillis();
        return line;
    }

    static LineItem find(Order order, String itemId) {
        // get() throws when no line has that item, which fails the calling test.
        return (LineItem) order.lineItems.stream().filter(line -> ((LineItem) line).itemId.equals(itemId)).findFirst().get();
    }

    /**
     * Saves a one-line order on the till, rebuilds it from the reply to get its order number, sets
     * the invoice date, and then invoices it. Saving must come first so the order has a number to
     * invoice under.
     */
    static int invoiced(String till, String dateInvoiced) {
        Order order = new Order();
        order.lineItems.add(line(1, "GONE", 5, 0));
        order = new Order(core.saveEMVOrder("u1", till, order.toXml()), true);
        order.dateInvoiced = Timestamp.valueOf(dateInvoiced);
        assertTrue(core.invoiceOrder(order.toXml(), "u1", 0, "", ""));
        return order.orderNumber;
    }

    static List<Long> numbers(Vector sales) {
        // Keeps the report's own order, so the assertions check sequence as well as membership.
        return (List<Long>) sales.stream().map(sale -> ((Transaction) sale).transaction).collect(Collectors.toList());
    }

    @Test
    void theServerStartsTheDatabaseLineFirstAndCreatesTheFileWithTheSchema() throws Exception {
        assertTrue(new File(DB).exists());
        // Both messages are in one captured text; the database module's message must come first.
        assertTrue(monitor.indexOf("POSDataAccess started") < monitor.indexOf("UserSecurityHandler is not in this build"), monitor);
        ResultSet tables = core.getDatabaseConnection().getMetaData().getTables(null, null, "%", new String[] {"TABLE"});
        int count = 0;
        while (tables.next()) count++;
        // A fresh schema has 15 tables; rows inserted by other tests do not change the count.
        assertEquals(15, count);
    }

    @Test
    void anOrderIsPricedTenderedInvoicedAndReadBackByTheReportsAndByGrossMarginsSql() throws Exception {
        // COMBO is priced 10, with SIDE in subgroup 1 at 0.0 and DRINK in subgroup 2 at 0.5.
        flexGroup("COMBO", 10, "SIDE", 1, 0.0, "DRINK", 2, 0.5);
        // Cash code "CA" has type "P", which the report later shows as the tender type.
        core.updateTenderCode(new TenderCode("CA", "Cash", "P", "", "", false, 0, "", "", "", ""));
        Vector<String> calls = new Vector<String>();
        // A dynamic proxy records each method name called on the integrator handler and returns
        // null.
        core.setIntegratorHandler((VallaNorBase) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {VallaNorBase.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        // Records each status change as "code orderId", so its place in calls shows the order of
        // events.
        core.setTenBisDataHandler(new OnlineOrdersHandlerBase() {
            public boolean setOrderStatus(int statusCode, String orderId) {
                return calls.add(statusCode + " " + orderId);
            }

            public void orderNotice(String notice) {
            }
        });
        Order order = new Order();
        order.orderId = "TB-1";
        order.nextLineNumber = 6;
        // BOX is a bundle line priced 0, with A (4, marked "TenBis") and B (6) under it through
        // masterItem 3.
        LineItem bundle = line(3, "BOX", 0, 0), tenBis = line(4, "A", 4, 3);
        bundle.isBundle = true;
        tenBis.changedPrice = "TenBis";
        order.lineItems.addAll(List.of(line(1, "SIDE", 3, 0), line(2, "DRINK", 2, 0), bundle, tenBis, line(5, "B", 6, 3)));

        Order saved = new Order(core.saveEMVOrder("Web", "W1", order.toXml()), true);
        assertTrue(saved.orderNumber > 0);
        // On save, SIDE and DRINK complete the group, so a COMBO line at 10 is added. The details
        // take their flex prices 0.0 and 0.5, and the bundle takes 4 + 6 = 10 from its lines.
        assertEquals(10, find(saved, "COMBO").total);
        assertEquals(List.of(0.0, 0.5, 10.0), List.of(find(saved, "SIDE").total, find(saved, "DRINK").total, find(saved, "BOX").total));
        // 20.5 = COMBO 10 + SIDE 0 + DRINK 0.5 + BOX 10; A and B are not counted again beside
        // their bundle.
        assertEquals(20.5, saved.total, 0.001);

        // The tender covers the full 20.5. The reply carries the new tender id and the updated
        // order, and that order is what gets invoiced.
        String reply = core.processOtherTender("Web", "W1", saved.toXml(), "CA", 20.5, "", System.currentTimeMillis(), "");
        assertEquals(1, Utility.getIntElement("NewTenderId", reply));
        assertTrue(core.invoiceOrder(Utility.getElement("Order", reply), "Web", 1, "", ""));
        core.setOnlineOrderStatus(saved.orderNumber, "TB-1", "Web", "Accept");
        // Exactly two calls in this order: the export from invoicing, then status 2 for TB-1 from
        // "Accept".
        assertEquals(List.of("exportLiveAccountingUpdate", "2 TB-1"), calls);
        assertEquals(1, core.getOrdersByOrderId("TB-1").size());

        TransactionReportOptions options = new TransactionReportOptions();
        options.fromDate = new Timestamp(System.currentTimeMillis() - 60000);
        options.thruDate = new Timestamp(System.currentTimeMillis() + 60000);
        // A window of one minute each side of now catches this sale, and the filter by order
        // number skips sales that other tests wrote.
        Transaction sale = (Transaction) core.getTransactionData(options).stream()
                .filter(t -> ((Transaction) t).transaction == saved.orderNumber).findFirst().get();
        assertEquals("P", ((Tender) sale.tendering.get(0)).type);
        assertTrue(sale.invoice > 0 && sale.dateInvoiced != null);
        TreeSet<String> reported = new TreeSet<String>(), selected = new TreeSet<String>();
        // Lines are compared as "item quantity total" strings, as sets, against rows read straight
        // from apcsitem, so the report and plain SQL must agree line for line.
        for (Object line : sale.lineItems) reported.add(((LineItem) line).itemId + " " + ((LineItem) line).quantity + " " + ((LineItem) line).total);
        ResultSet heads = sql("Select * from apcshead where DateInvoiced >= ? and DateInvoiced <= ?", options.fromDate, options.thruDate);
        boolean found = false;
        while (heads.next()) found |= heads.getInt("Key") == saved.orderNumber;
        assertTrue(found);
        // apcsitem rows link to their order through headKey, which holds the order number.
        ResultSet lines = core.getDatabaseConnection().createStatement().executeQuery("Select * from apcsitem where headKey In ( " + saved.orderNumber + ")");
        while (lines.next()) selected.add(lines.getString("ItemId") + " " + lines.getDouble("Quantity") + " " + lines.getDouble("Ext"));
        assertEquals(5, reported.size());
        assertEquals(reported, selected);
    }

    @Test
    void itemsCustomersUsersTenderCodesAndTillsSavedThroughTheCoreAreFoundAfterARestart() {
        Item item = new Item();
        item.code = "KEEP";
        item.price = 2.5;
        POSDataContainer list = new POSDataContainer();
        list.add(item);
        core.saveAllItems(list, true);
        Customer customer = new Customer();
        customer.code = "C9";
        customer.last = "Levi";
        assertTrue(core.updateCustomer(customer));
        // access is set to 64 so the later login can prove it was stored; a wrong password must
        // give access 0.
        User user = new User("u9", "pw9", "ADMIN", 0, "T9");
        user.access = 64;
        // The current user list is extended rather than replaced, so updateUsers keeps the users
        // already there.
        list = core.getUserList();
        list.add(user);
        core.updateUsers(list);
        // The code from createTenderCode is saved, so after the restart a new call must give a
        // different code.
        String code = core.createTenderCode();
        core.updateTenderCode(new TenderCode(code, "Tips", "O", "", "", false, 0, "", "", "", ""));
        Till till = new Till();
        till.name = "T9";
        core.updateTill(till);

        // After the restart every value below has to come from the database, not from objects
        // built before it.
        core.restartAccuServer();
        assertEquals(2.5, core.getItemByCode("KEEP").price);
        assertEquals("Levi", core.getCustomerByCode("C9").last);
        assertEquals(64, core.login("pw9", "", "", "").access);
        assertEquals(0, core.login("wrong", "", "", "").access);
        assertEquals("Tips", core.getTenderCode(code).description);
        assertNotEquals(code, core.createTenderCode());
        assertEquals("T9", core.getTillByName("T9").name);
    }

    @Test
    void aResetWinsOverTheDatesAndExportSalesNamesWhatIsMissing() throws Exception {
        // Two orders on till R1, on Jan 1 and Jan 3; reset 7 below covers only Jan 1 00:00 to Jan
        // 2 00:00.
        int first = invoiced("R1", "2024-01-01 10:00:00"), second = invoiced("R1", "2024-01-03 10:00:00");
        sql("INSERT INTO resets (till, [sequence], [start], [end]) VALUES (?, ?, ?, ?)", "R1", 7,
                Timestamp.valueOf("2024-01-01 00:00:00"), Timestamp.valueOf("2024-01-02 00:00:00"));
        TransactionReportOptions options = new TransactionReportOptions();
        options.fromDate = Timestamp.valueOf("2024-01-01 00:00:00");
        options.thruDate = Timestamp.valueOf("2024-01-04 00:00:00");
        // Without a reset, the Jan 1 to Jan 4 range returns both orders, oldest first.
        assertEquals(List.of((long) first, (long) second), numbers(core.getTransactionData(options)));
        // With the reset set, only the order inside the reset's window is returned, even though
        // fromDate and thruDate still span both. The sale also carries the reset's sequence 7.
        options.reset = core.getReset("R1", 7);
        assertEquals(List.of((long) first), numbers(core.getTransactionData(options)));
        assertEquals(7, ((Transaction) core.getTransactionData(options).get(0)).sequence);
        // Exporting sales for that reset throws, and the message contains "Missing".
        assertTrue(assertThrows(Exception.class, () -> core.getExportSales(7, "R1")).getMessage().contains("Missing"));
    }

    @Test
    void vatIsRemovedAndIncludedAndOrdersAreTotalledWithAndWithoutVat() throws Exception {
        sql("INSERT INTO vatcodes (code, description, rate) VALUES (?, ?, ?), (?, ?, ?)", "V17", "VAT", 17.0, "ST8", "Sales tax", 8.0);
        // 117 / 1.17 = 100, and 100 × 1.17 = 117.
        assertEquals(100, core.getPriceWithVatRemoved(117, "V17"), 1e-9);
        assertEquals(117, core.getPriceWithVatIncluded(100, "V17"), 1e-9);
        Order order = new Order();
        order.taxCode = "ST8";
        LineItem taxed = line(1, "X", 100, 0), exempt = line(2, "Y", 50, 0);
        taxed.taxable = true;
        taxed.vatGross = 117;
        exempt.vatGross = 50;
        order.lineItems.addAll(List.of(taxed, exempt));
        try {
            // In IL the total is the sum of vatGross, 117 + 50 = 167. The country goes back to US
            // in finally because the core is shared.
            core.setCountry("IL");
            assertEquals(167, new Order(core.saveEMVOrder("u1", "T1", order.toXml()), true).total, 0.001);
        } finally {
            core.setCountry("US");
        }
        // In US the 8% tax code applies to the taxable line only: 100 × 1.08 + 50 = 158.
        assertEquals(158, new Order(core.saveEMVOrder("u1", "T1", order.toXml()), true).total, 0.001);
    }

    @Test
    void inAVatCountryARepricedBundleAndAnAddedFlexMasterKeepTheirAmountsWhenSavedTwice() throws Exception {
        sql("INSERT INTO vatcodes (code, description, rate) VALUES (?, ?, ?)", "IL17", "VAT", 17.0);
        // DUO is priced 11.7 gross, with SOUP and BREAD at 0.0 in subgroups 1 and 2.
        flexGroup("DUO", 11.7, "SOUP", 1, 0.0, "BREAD", 2, 0.0);
        core.getItemByCode("DUO").vatCode = "IL17";
        Order order = new Order();
        LineItem bundle = line(1, "BOX", 13.33, 0), cake = line(2, "CAKE", 12, 1), tea = line(3, "TEA", 4, 1);
        bundle.isBundle = true;
        bundle.changedPrice = "Manager";
        // Each line's amount moves to vatGross and total becomes the net rounded to cents, e.g.
        // CAKE 12 / 1.17 = 10.256, which gives 10.26.
        for (LineItem line : List.of(bundle, cake, tea)) {
            line.vatGross = line.total;
            line.total = Math.round(line.vatGross / 1.17 * 100) / 100.0;
            line.taxCode = "IL17";
        }
        order.lineItems.addAll(List.of(bundle, cake, tea, line(4, "SOUP", 3, 0), line(5, "BREAD", 2, 0)));
        try {
            core.setCountry("IL");
            Order saved = new Order(core.saveEMVOrder("u1", "T1", order.toXml()), true);
            // Saving the saved order again must not add a second DUO or shift any amount.
            Order again = new Order(core.saveOrder(saved.toXml(), "u1", "T1"), true);
            for (Order each : List.of(saved, again)) {
                // The bundle's 13.33 is split by the details' shares: CAKE 13.33 × 12/16 = 9.9975,
                // which gives 10.00, and TEA 13.33 × 4/16 = 3.3325, which gives 3.33. The nets are
                // 10 / 1.17, which gives 8.55, and 3.33 / 1.17, which gives 2.85.
                assertEquals(List.of(10.0, 8.55, 3.33, 2.85), List.of(find(each, "CAKE").vatGross, find(each, "CAKE").total,
                        find(each, "TEA").vatGross, find(each, "TEA").total));
                LineItem master = find(each, "DUO");
                assertEquals(List.of(6, 11.7, 10.0, 1.7), List.of(master.id, master.vatGross, master.total, master.vatTax1));
                assertEquals(1, each.lineItems.stream().filter(line -> ((LineItem) line).itemId.equals("DUO")).count());
                // 25.03 = bundle 13.33 + DUO 11.7, with SOUP and BREAD at 0.
                assertEquals(25.03, each.total, 0.001);
            }
        } finally {
            core.setCountry("US");
        }
    }

    @Test
    void inAVatCountryALineWhoseVatTheSenderSetKeepsItsNetTotalAndVat() throws Exception {
        Item item = new Item();
        item.code = "FALAFEL";
        POSDataContainer items = new POSDataContainer();
        items.add(item);
        core.saveAllItems(items, true);
        Order order = new Order();
        LineItem falafel = line(1, "FALAFEL", 18.8, 0);
        // The sender's figures already agree: 22 − 18.8 = 3.2. Saving must keep all three, even
        // though the item has no VAT code.
        falafel.vatGross = 22;
        falafel.vatTax1 = 3.2;
        order.lineItems.add(falafel);
        try {
            core.setCountry("IL");
            LineItem saved = find(new Order(core.saveEMVOrder("u1", "T1", order.toXml()), true), "FALAFEL");
            assertEquals(List.of(18.8, 3.2, 22.0), List.of(saved.total, saved.vatTax1, saved.vatGross));
        } finally {
            core.setCountry("US");
        }
    }

    @Test
    void lookupsThatFindNothing() {
        assertTrue(core.getOrdersByOrderId("no such order").isEmpty());
        // An unknown till gives an empty Reset, with sequence 0 and a null start, rather than
        // null.
        Reset reset = core.getReset("no such till", 3);
        assertEquals(0, reset.sequence);
        assertNull(reset.start);
    }

    @Test
    void aMasterWhoseOnlyDetailIsInTheLastSubGroupIsNotReusedForANewCombo() throws Exception {
        flexGroup("MEAL", 8, "FRIES", 1, 0.0, "COLA", 2, 0.0);
        Order order = new Order();
        order.nextLineNumber = 10;
        LineItem pairedCola = line(2, "COLA", 0, 1);
        pairedCola.flexGroupMasterItem = 1;
        pairedCola.changedPrice = "FlexGroup";
        order.lineItems.addAll(List.of(line(1, "MEAL", 8, 0), pairedCola, line(3, "FRIES", 2, 0), line(4, "COLA", 2, 0)));
        new FlexGroupPriceAdjuster(core).checkForComboFlexItems(order);
        assertEquals(2, order.lineItems.stream().filter(line -> ((LineItem) line).itemId.equals("MEAL")).count());
    }

    @Test
    void aVoidedMasterIsNotReusedAndTenSubGroupsArePairedToTheirMaster() throws Exception {
        // Ten details, PART1 to PART10, each in its own subgroup 1 to 10 at price 0.0.
        Object[] parts = new Object[30];
        for (int i = 0; i < 30; i += 3) {
            parts[i] = "PART" + (i / 3 + 1);
            parts[i + 1] = i / 3 + 1;
            parts[i + 2] = 0.0;
        }
        flexGroup("TEN", 9, parts);
        for (String status : List.of("V", "")) {
            Order order = new Order();
            LineItem master = line(1, "TEN", 9, 0);
            master.status = status;
            order.lineItems.add(master);
            for (int g = 1; g <= 10; g++) order.lineItems.add(line(g + 1, "PART" + g, 1, 0));
            Order saved = new Order(core.saveEMVOrder("u1", "T1", order.toXml()), true);
            assertEquals(List.of(9.0, status.isEmpty() ? 1 : 12), List.of(saved.total, find(saved, "PART10").flexGroupMasterItem));
        }
    }

    @Test
    void aRepricedBundleWhoseDetailsSumToZeroPutsItsTotalOnTheLastDetail() {
        Order order = new Order();
        LineItem bundle = line(1, "BOX", 10, 0);
        bundle.isBundle = true;
        bundle.changedPrice = "Manager";
        order.lineItems.addAll(List.of(bundle, line(2, "CAKE", 4, 1), line(3, "NOCREAM", -4, 1)));
        Order saved = new Order(core.saveEMVOrder("u1", "T1", order.toXml()), true);
        // CAKE 4 and NOCREAM −4 add up to 0, so the 10 cannot be split by shares. CAKE keeps 4 and
        // the last detail takes 10 − 4 = 6.
        assertEquals(List.of(4.0, 6.0, 10.0), List.of(find(saved, "CAKE").total, find(saved, "NOCREAM").total, saved.total));
    }
}

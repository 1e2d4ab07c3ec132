/*
 * Starts one ServerCore for the whole class, with a fresh .accdb database and the web server
 * module on a free port. It seeds users, tills, tender codes, four invoiced sales and a reset,
 * then logs in for a session token. Tests reach the server only over HTTP through call and report,
 * checking report pages, Excel and zip exports, the movein files, POS station edits and session
 * checks. The static core, port and token are shared by all tests, and later tests add sales on
 * past days so today's totals stay fixed.
 */
package QuameNix;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import POSDataObjects.Customer;
import POSDataObjects.Item;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.POSDataContainer;
import POSDataObjects.Tender;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web server started by the core from AccuServer.cfg, called over HTTP on sales invoiced through the core. */
class AccuServerWebServerNewTest {
    /**
     * One core for the whole class; start must run before anything uses its database connection or
     * web server.
     */
    static final ServerCore core = new ServerCore();
    static int port;
    static String token;
    /**
     * Today as yyyy-MM-dd, the first ten characters of Timestamp.toString, used for the from and
     * thru parameters.
     */
    static String today = new Timestamp(System.currentTimeMillis()).toString().substring(0, 10);

    /**
     * The parts of an HTTP reply the tests check; type and disposition default to empty strings.
     */
    static class Answer {
        int status;
        String type = "", disposition = "";
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes the OS pick a free port; the socket is closed at once so the web server
        // module can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Drops the database file of an earlier run so the rows seeded below are the only data.
        new File("web-test.accdb").delete();
        // The config turns on two modules, the web server over plain HTTP on the chosen port and
        // the data access on web-test.accdb, and carries the two account settings that one movein
        // test removes.
        Utility.writeXml(ServerCore.CONFIG_FILE, "<Settings Country=US HashavshevetVatGlAccount=2200 HashavshevetCashCustomerAccount=3000></Settings>\r\n"
                + "<Module Port=" + port + " Secure=false SessionTimeout=15>QuameNix.AccuServerWebServer</Module>\r\n"
                + "<Module dbDriver=Standard MsAccessPath=web-test.accdb>AccuServerDataAccess.POSDataAccess</Module>\r\n");
        core.startServer();
        // Password pw is what the login at the end of start posts.
        sql("INSERT INTO users (id, [password], access) VALUES (?, ?, ?)", "admin", "pw", 64);
        sql("INSERT INTO posstations (id, name) VALUES (?, ?)", "1", "Front");
        sql("INSERT INTO tills (name, active) VALUES (?, ?)", "T1", true);
        // CA has tender type P and AR type A; the Z-out test expects the AR sales under Account
        // and the CA sale under Cash.
        sql("INSERT INTO tendercodes (code, description, tenderType) VALUES (?, ?, ?), (?, ?, ?)", "CA", "Cash", "P", "AR", "Account", "A");
        sale("CA", null, 12);
        sale("AR", "C1", 30);
        sale("AR", "C2", 45);
        // C3's sale is dated three hours back, outside reset 5 below, which runs from one hour
        // before now to one hour after, so by-reset reports leave it out.
        sale("AR", "C3", 20, new Timestamp(System.currentTimeMillis() - 3 * 3600000));
        sql("INSERT INTO resets (till, [sequence], [start], [end]) VALUES (?, ?, ?, ?)", "T1", 5,
                new Timestamp(System.currentTimeMillis() - 3600000), new Timestamp(System.currentTimeMillis() + 3600000));
        // The login reply is JSON holding the session token that each later request carries.
        token = new JSONObject(call("POST", "/login", "password=pw").text()).getString("token");
    }

    static void sql(String sql, Object... values) throws Exception {
        PreparedStatement statement = core.getDatabaseConnection().prepareStatement(sql);
        // Binds the values in order to the 1-based placeholders; setObject picks the SQL type from
        // each value's Java type.
        for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
        statement.execute();
    }

    static Order sale(String tender, String customerCode, double amount) {
        return sale(tender, customerCode, amount, null);
    }

    /**
     * Takes one order through the core as a POS would: save it, pay it with the given tender, then
     * invoice it. The item code comes from the amount, so a sale of 30 sells ITEM30, which the
     * reports are searched for.
     */
    static Order sale(String tender, String customerCode, double amount, Timestamp dateInvoiced) {
        Item item = new Item();
        item.code = "ITEM" + (int) amount;
        item.isStock = true;
        POSDataContainer items = new POSDataContainer();
        items.add(item);
        // The item must exist before the order that sells it is saved.
        core.saveAllItems(items, true);
        Order order = new Order();
        LineItem line = new LineItem();
        line.id = 1;
        line.itemId = item.code;
        line.quantity = 1;
        line.price = line.total = amount;
        order.lineItems.add(line);
        if (customerCode != null) {
            Customer customer = new Customer();
            customer.code = customerCode;
            customer.last = "Customer " + customerCode;
            core.updateCustomer(customer);
            order.customer = customer;
        }
        // Each step works on the order the core hands back, parsed again from its XML, so later
        // steps see what was stored.
        order = new Order(core.saveEMVOrder("admin", "T1", order.toXml()), true);
        String reply = core.processOtherTender("admin", "T1", order.toXml(), tender, amount, "", System.currentTimeMillis(), "");
        order = new Order(Utility.getElement("Order", reply), true);
        // A non-null dateInvoiced backdates the sale; the C3 sale uses this.
        order.dateInvoiced = dateInvoiced;
        // Seeding stops with a failure if invoicing returns false.
        assertTrue(core.invoiceOrder(order.toXml(), "admin", 1, "", ""));
        return order;
    }

    /**
     * Sends one request; a non-null form is written as the UTF-8 request body.
     */
    static Answer call(String method, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Answer answer = new Answer();
        answer.status = connection.getResponseCode();
        // String.valueOf turns a missing header into the text "null", so tests can call contains
        // and startsWith on it.
        answer.type = String.valueOf(connection.getContentType());
        answer.disposition = String.valueOf(connection.getHeaderField("Content-Disposition"));
        // Replies of 400 and up are read from the error stream, because getInputStream throws for
        // them; a null stream gives an empty body.
        try (InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            answer.body = in == null ? new byte[0] : in.readAllBytes();
        }
        return answer;
    }

    static Answer report(String query) throws Exception {
        return call("GET", "/report?token=" + token + "&" + query, null);
    }

    @Test
    void reportsAnswerAsPagesAndAsExcelExports() throws Exception {
        Answer page = report("name=ZOutPeriodic&from=" + today + "&thru=" + today);
        assertEquals(200, page.status);
        assertTrue(page.type.startsWith("text/html"));
        // The reset row shows till T1 and sequence 5.
        assertTrue(page.text().contains("<td>T1</td><td>5</td>") && page.text().contains("29.00"), page.text());

        Answer log = report("name=TransactionsLogReport&from=" + today + "&thru=" + today);
        // Transaction log lines list their fields separated by " | ".
        assertTrue(log.text().contains("Customer C2") && log.text().contains(" | ITEM30 | ") && log.text().contains("</html>"), log.text());

        Answer export = report("name=GrossMargin&export=true&from=" + today + "&thru=" + today);
        assertTrue(export.disposition.contains("gross_margin.xml"), export.disposition);
        assertTrue(export.text().contains("ITEM30"));
        // Parsing the export throws if it is not well-formed XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(export.body));
    }

    @Test
    void zOutByResetShowsTheResetsSalesWithTheFirstTenderCode() throws Exception {
        String page = report("name=ZOutPeriodic&till=T1&sequence=5").text();
        assertTrue(page.contains("<td>T1</td><td>5</td>") && page.contains("Account: 75.00") && page.contains("Cash: 12.00"), page);
    }

    @Test
    void moveinComesBackAsAZipDownload() throws Exception {
        Answer zip = report("name=MoveinReport&from=" + today + "&thru=" + today);
        assertEquals("application/zip", zip.type);
        List<String> entries = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) entries.add(entry.getName());
        }
        assertTrue(entries.contains("movein.doc"), entries.toString());
    }

    @Test
    void moveinWithoutTheHashavshevetSettingsWritesCustomerRecordsOfItsPrmsLength() throws Exception {
        // Gives C1 a zip and a discount so its customer record has those fields filled.
        sql("UPDATE customers SET zip = ?, discountPercent = ? WHERE code = ?", "6100000", 0.1, "C1");
        String config = Utility.getXml(ServerCore.CONFIG_FILE);
        // The report runs without the two account settings; the finally puts the file back so the
        // other tests keep them.
        Utility.writeXml(ServerCore.CONFIG_FILE, config.replace(" HashavshevetVatGlAccount=2200 HashavshevetCashCustomerAccount=3000", ""));
        Answer zip;
        try {
            zip = report("name=MoveinReport&from=" + today + "&thru=" + today);
        } finally {
            Utility.writeXml(ServerCore.CONFIG_FILE, config);
        }
        assertEquals("application/zip", zip.type);
        Map<String, String> files = new HashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body))) {
            // ISO-8859-8 is a one-byte charset, so each string length equals the byte count of the
            // record.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) files.put(entry.getName(), new String(in.readAllBytes(), "ISO-8859-8"));
        }
        // The first CRLF-separated line of heshin.prm gives the record length.
        String[] prm = files.get("heshin.prm").split("\r\n");
        assertEquals("245 256", prm[23]);
        // The lookbehind split keeps each record's CRLF, so each length includes it and must equal
        // the length from the prm file.
        for (String record : files.get("heshin.dat").split("(?<=\r\n)")) assertEquals(Integer.parseInt(prm[0]), record.length(), record);
    }

    @Test
    void moveinThatCannotBeWrittenIsNoReport() throws Exception {
        MoveinReport movein = new MoveinReport();
        movein.initialize(core, null, false);
        movein.setByDates(Timestamp.valueOf(today + " 00:00:00"), Timestamp.valueOf(today + " 23:59:59"));
        movein.loadData();
        // The report file is swapped for a symbolic link to /dev/full, where every write fails for
        // lack of space; this needs a platform that has /dev/full.
        Path full = Paths.get(movein.getReportFileName());
        Files.deleteIfExists(full);
        Files.createSymbolicLink(full, Paths.get("/dev/full"));
        try {
            // A failed write must make getReportHtml return false.
            assertFalse(movein.getReportHtml());
        } finally {
            Files.delete(full);
        }
    }

    @Test
    void transactionsLogPageHasNoTagLeftInIt() throws Exception {
        String page = report("name=TransactionsLogReport&from=" + today + "&thru=" + today).text();
        // No "{{" placeholder may remain after the template is filled.
        assertTrue(page.contains("style=\"color: #000000\"") && !page.contains("{{"), page);
    }

    @Test
    void posStationsAreListedAndRenamed() throws Exception {
        // The station is sent as URL-encoded JSON in the posStation field.
        String rename = "posStation=" + URLEncoder.encode("{\"id\":\"1\",\"name\":\"Back\"}", StandardCharsets.UTF_8);
        assertEquals("{\"success\":true}", call("POST", "/updatePosStation", "token=" + token + "&" + rename).text());
        JSONObject station = new JSONArray(call("GET", "/getPOSStations?token=" + token, null).text()).getJSONObject(0);
        assertEquals("Back", station.getString("name"));

        Answer unknown = call("POST", "/updatePosStation", "token=" + token + "&posStation="
                + URLEncoder.encode("{\"id\":\"9\",\"name\":\"X\"}", StandardCharsets.UTF_8));
        // Station 9 does not exist, so the update answers 500 with success false.
        assertEquals(500, unknown.status);
        assertEquals("{\"success\":false}", unknown.text());
    }

    @Test
    void requestsWithoutALiveSessionAreRefused() throws Exception {
        // No token, a wrong password and a made-up token each get 401.
        assertEquals(401, call("GET", "/getPOSStations", null).status);
        assertEquals(401, call("POST", "/login", "password=wrong").status);
        assertEquals(401, call("GET", "/report?token=forged&name=ZOutPeriodic", null).status);
        AccuServerWebServerNew server = (AccuServerWebServerNew) core.getWebServer();
        String shortLived = new JSONObject(call("POST", "/login", "password=pw").text()).getString("token");
        // A timeout of zero makes the token from the login just above stale after the short sleep;
        // the finally restores 15 so later tests keep their sessions.
        server.sessionTimeout = 0;
        try {
            Thread.sleep(5);
            assertEquals(401, call("GET", "/getPOSStations?token=" + shortLived, null).status);
        } finally {
            server.sessionTimeout = 15;
        }
        // An unknown path answers with a not-found page, not an error status body.
        assertTrue(call("GET", "/nowhere", null).text().contains("<h1>Page Not Found</h1>"));
    }

    @Test
    void aReportWithoutTemplateOrDataAnswersWithAnErrorPage() throws Exception {
        // A missing template gives a body starting with Error.
        assertTrue(report("name=TransactionsLogReport&template=missing&from=" + today + "&thru=" + today).text().startsWith("Error"));
        // That range holds no sales, and a Z-out with no data answers 500.
        assertEquals(500, report("name=ZOutPeriodic&from=1990-01-01&thru=1990-01-02").status);
    }

    @Test
    void receivablesRunByResetOrByDatesAndForOneCustomer() throws Exception {
        String byReset = report("name=AccountReceivablesByDateRange&till=T1&sequence=5").text();
        assertTrue(byReset.contains("For Till T1 Sequence 5") && byReset.contains("C1") && byReset.contains("C2"), byReset);
        // C3's sale falls before reset 5 began, so it is not listed.
        assertFalse(byReset.contains("C3"), byReset);
        String yesterday = new Timestamp(System.currentTimeMillis() - 86400000).toString().substring(0, 10);
        // A range starting yesterday also covers C3's three-hour-old sale.
        assertTrue(report("name=AccountReceivablesByDateRange&from=" + yesterday + "&thru=" + today).text().contains("Customer C3"));
        // Sequence 99 has no reset, which gives 404.
        assertEquals(404, report("name=AccountReceivablesByDateRange&till=T1&sequence=99").status);
        String oneCustomer = report("name=AccountReceivablesByDateRange&customer=C1&from=" + today + "&thru=" + today).text();
        assertTrue(oneCustomer.contains("Customer C1") && !oneCustomer.contains("Customer C2"), oneCustomer);
        assertTrue(oneCustomer.contains(" Through "), oneCustomer);
    }

    // Driver summary, gross margin and Z-out: sales on days of their own, so the totals of the cases above stay as they are.

    static void pastSale(String day, String till, String driver, Tender... tenders) {
        Order order = new Order();
        order.driver = driver;
        order.delivery = !driver.isEmpty();
        order.tenderings.addAll(List.of(tenders));
        order.dateInvoiced = Timestamp.valueOf(day + " 12:00:00");
        assertTrue(core.invoiceOrder(core.saveEMVOrder("admin", till, order.toXml()), "admin", 1, "", ""));
    }

    static Tender tender(String code, String type, String status, double amount) {
        Tender tender = new Tender(code, amount);
        tender.type = type;
        tender.status = status;
        return tender;
    }

    @Test
    void zOutGivesEachTillItsOwnCardTotalAndSumsTheOrderTips() throws Exception {
        // A second till and two more tender codes: CC of type D and OR of type H.
        sql("INSERT INTO tills (name, active) VALUES (?, ?)", "T2", true);
        sql("INSERT INTO tendercodes (code, description, tenderType) VALUES (?, ?, ?), (?, ?, ?)", "CC", "Card", "D", "OR", "Order", "H");
        for (String till : new String[] {"T1", "T2"}) {
            sql("INSERT INTO resets (till, [sequence], [start], [end]) VALUES (?, ?, ?, ?)", till, 7,
                    Timestamp.valueOf("2020-03-02 00:00:00"), Timestamp.valueOf("2020-03-02 23:59:59"));
        }
        pastSale("2020-03-02", "T1", "", tender("CC", "D", "", 10));
        pastSale("2020-03-02", "T2", "", tender("CC", "D", "", 20));
        // An OR tender of 50 plus a tip tender of -5 with status T; the page expects 50 - 5 =
        // 45.00 with tips 5.00.
        pastSale("2020-03-02", "T1", "", tender("OR", "H", "", 50), tender("", "", "T", -5));
        String page = report("name=ZOutPeriodic&from=2020-03-02&thru=2020-03-02").text();
        // Each till shows only its own card sale: 10.00 for T1 and 20.00 for T2.
        assertTrue(page.contains("Credit Card Total: 10.00") && page.contains("Credit Card Total: 20.00"), page);
        assertTrue(page.contains("45.00 + 0.00, tips 5.00, total 45.00"), page);
    }

    @Test
    void driverSummaryTotalsTheAutoGratuityOfEveryDriver() throws Exception {
        sql("INSERT INTO users (id, access, isDriver) VALUES (?, ?, ?), (?, ?, ?)", "D1", 1, true, "D2", 1, true);
        // Each driver's sale has a cash tender of status A with a negative amount; 2 + 3 gives the
        // expected 5.00 auto gratuity total.
        pastSale("2020-03-01", "T1", "D1", tender("CA", "P", "A", -2));
        pastSale("2020-03-01", "T1", "D2", tender("CA", "P", "A", -3));
        String page = report("name=DriverSummary&from=2020-03-01&thru=2020-03-01").text();
        assertTrue(page.contains("<td>Auto gratuity</td><td>5.00</td>") && page.contains("<td>Total</td><td>5.00</td>"), page);
    }

    @Test
    void grossMarginByResetKeepsToTheChosenUser() throws Exception {
        assertTrue(report("name=GrossMargin&till=T1&sequence=5&user=admin").text().contains("ITEM30"));
        // An unknown user sees none of admin's sales of reset 5.
        assertFalse(report("name=GrossMargin&till=T1&sequence=5&user=nobody").text().contains("ITEM30"));
    }
}

/*
 * Runs the Priority integrator that the server loads from its configuration against a local
 * Priority service seeded with parts and customers, then makes the POS's import and export calls
 * and reads what that service received. All tests share one service, one IntegratorRun and its
 * integrator; the live test starts a second run on its own database. Because documents pile up
 * across tests, each check counts the documents first and compares only those posted afterwards.
 * The credentials test changes the accepted login and restores it in finally so that the other
 * tests can still log in.
 */
package VallaNor;

import static VallaNor.IntegratorRun.*;
import static org.junit.jupiter.api.Assertions.*;

import POSDataObjects.Item;
import POSDataObjects.Order;
import POSDataObjects.POSDataContainer;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standins.PriorityStandIn;

/** The Priority integrator started by the server from AccuServer.cfg against its stand-in, with the POS's calls made on it. */
class AccuServerPriorityIntegratorTest {
    static final PriorityStandIn priority = new PriorityStandIn("pos", "secret");
    static IntegratorRun run;
    static AccuServerPriorityIntegrator integrator;

    @BeforeAll
    static void start() throws Exception {
        priority.start(0, true, ".");
        // The POS item takes the barcode as its code when there is one (111) and the part name
        // otherwise (P-B). Apple is expected with onHand 1 rather than its BALANCE of 5.
        priority.add("LOGPART", "PARTNAME", "P-A", "BARCODE", "111", "PARTDES", "Apple", "BASEPLPRICE", "10", "COST", "3", "BALANCE", "5", "DIFF", "1");
        // The test expects tax group 999 to give the exempt VAT code, and a cost of 0 because no
        // COST is given.
        priority.add("LOGPART", "PARTNAME", "P-B", "PARTDES", "Bread", "BASEPLPRICE", "19.99", "PRIT_TAXGROUPCODE", "999", "BALANCE", "2");
        // A part marked not for cash sale is expected never to become a POS item.
        priority.add("LOGPART", "PARTNAME", "P-X", "PARTDES", "Not for the till", "PRIT_NOTFORSALECASH", "Y", "BALANCE", "0");
        priority.add("LOGPART", "PARTNAME", "P-C", "BARCODE", "333", "PARTDES", "Cake", "BALANCE", "1");
        priority.add("LOGPART", "PARTNAME", "P-D", "PARTDES", "Dates", "BALANCE", "1");
        priority.add("CUSTOMERS", "CUSTNAME", "C1", "CUSTDES", "Dana", "PHONE", "050-1234567", "PRIT_BALANCE3", "12.5");
        priority.add("CUSTOMERS", "CUSTNAME", "C2", "CUSTDES", "Avi");
        run = new IntegratorRun("priority-test.accdb", moduleLine("ItemUpdate=false"));
        integrator = (AccuServerPriorityIntegrator) run.integrator;
    }

    @AfterAll
    static void stop() {
        priority.stop();
    }

    /**
     * User and Password match the login the service was built with; the extra text adds attributes
     * to the same module line.
     */
    static String moduleLine(String more) {
        return "<Module ServerUrl=https://127.0.0.1:" + priority.getPort() + "/priority/ User=pos Password=secret " + more
                + ">VallaNor.AccuServerPriorityIntegrator</Module>";
    }

    /** Each document posted since the given count: load code, customer, book number, lines, cash and the answer. */
    static List<String> postedSince(int count) {
        // skip drops documents posted before the count. text turns a missing SUM1 into "null",
        // because null is neither an Integer nor a Number.
        return priority.documents().stream().skip(count).map(d -> d.getString("LOADCODE") + " " + d.getString("SHAREDCUST") + " " + d.getString("BOOKNUM")
                + " " + lines(d.optJSONArray("PRIT_DOCLINE_SUBFORM"), "PARTNAME", "QUANT", "TOTPRICE", "COSTCNAME") + " " + text(d.opt("SUM1"))
                + " " + d.getString("SUCCESS")).collect(Collectors.toList());
    }

    @Test
    void partsAndCustomersBecomePosItemsAndCustomersAndASecondImportUpdatesThem() throws Exception {
        // A POS item with code 111 exists before the import, so the import has to match Apple to
        // it by barcode.
        Item known = new Item();
        known.code = "111";
        known.price = 9;
        known.cost = 4.5;
        POSDataContainer items = new POSDataContainer();
        items.add(known);
        run.core.saveAllItems(items, true);
        // The change renames P-B and raises its price to 25, yet Bread is still expected at 19.99,
        // because ItemUpdate=false keeps the POS price.
        run.importTwice(() -> {
            priority.add("LOGPART", "PARTNAME", "P-B", "PARTDES", "Bread 2", "BASEPLPRICE", "25");
            priority.add("CUSTOMERS", "CUSTNAME", "C1", "CUSTDES", "Dana Levi");
        });

        Item apple = run.core.getItemByCode("111"), bread = run.core.getItemByCode("P-B");
        // ItemUpdate=false keeps the POS price of a known item; the cost, which LOGPART is not asked for, stays as it was.
        assertEquals(List.of("Apple", 9.0, 4.5, 1.0, VAT), List.of(apple.description, apple.price, apple.cost, apple.onHand, apple.vatCode));
        assertEquals(List.of("Bread 2", "P-B", 19.99, 0.0, EXEMPT), List.of(bread.description, bread.accountingCode, bread.price, bread.cost, bread.vatCode));
        assertNull(run.core.getItemByCode("P-X"));
        // One P-B row and each customer once show that the second import updated the rows rather
        // than adding new ones.
        assertEquals(List.of(1, 2), List.of(run.count("items WHERE accountingCode = 'P-B'"), run.count("customers WHERE code IN ('C1', 'C2')")));
        assertEquals(List.of("Dana Levi", "0501234567", 12.5), List.of(run.core.getCustomerByCode("C1").first,
                run.core.getCustomerByCode("C1").phone.replace("-", ""), run.core.getCustomerByCode("C1").balance));
    }

    @Test
    void batchExportPostsOneSummaryOfTheCashSalesAndRefundAndAnInvoiceForTheOnAccountSale() throws Exception {
        // Arguments come in threes: code 333 with accounting code P-C and Cake, then code P-D with
        // accounting code P-D and Dates.
        run.items("333", "P-C", "Cake", "P-D", "P-D", "Dates");
        run.customer("C1", "Dana", "");
        // line splits the gross by the VAT rate: 10 at 17 % gives a net of round(1000 / 1.17) /
        // 100 = 8.55 and tax of 1.45.
        run.sale("P1", null, List.of(line("333", 1, 10, 17), line("P-D", 1, 19.99, 0)), "CASH", 29.99);
        run.sale("P1", null, List.of(line("333", 2, 20, 17)), "CASH", 20.0);
        // The refund goes through as a negative line, so the expected P-C total is 1 + 2 - 1 = 2
        // units for 10 + 20 - 10 = 20, and the cash sum is 20 + 19.99 = 39.99.
        run.sale("P1", null, List.of(line("333", -1, -10, 17)), "CASH", -10.0);
        // A sale to customer C1 tendered on account goes out as its own document, under C1 and its
        // receipt number.
        int onAccount = run.sale("P1", "C1", List.of(line("333", 1, 10, 17)), "ACC", 10.0).receiptNumber;
        // The reset covers an hour on each side of now, so all four sales fall within sequence 1.
        run.reset("P1", 1);
        int before = priority.documents().size();

        // exportSales waits until checkExistingRequest reports the integrator free, then waits for
        // the Completed line in the status log.
        run.exportSales("P1", 1, integrator::checkExistingRequest, completed("P1", 1));
        // Lines of one item are summed; 19.99 is sent as it is, not cut to 19.98.
        assertEquals(List.of("0001 לקוחמזדמן P11 [P-C 2 20 CC1, P-D 1 19.99 CC1] 39.99 Y",
                "0005 C1 " + onAccount + " [P-C 1 10 CC1] null Y"), postedSince(before));
        assertTrue(statusLog().contains("Export Sales Started, Sequence: 1, Till: P1"));
        assertTrue(exportLog().contains("processing transaction :" + onAccount), exportLog());
    }

    @Test
    void anItemMissingFromThePosStopsTheExport() throws Exception {
        int before = priority.documents().size();
        // The sale of an unknown item on till P2 is expected to leave the document count
        // unchanged.
        run.exportWithAMissingItem("P2", integrator::checkExistingRequest);
        assertEquals(before, priority.documents().size());
    }

    @Test
    void liveAccountingPostsEachInvoicedOnlineOrderOnceAndStampsIt() throws Exception {
        // A second server on its own database with live accounting: orders are posted as they are
        // invoiced, without a reset or an export call.
        IntegratorRun live = new IntegratorRun("priority-live.accdb", moduleLine("LiveAccounting=true StartDate=01012020"));
        live.items("333", "P-C", "Cake");
        int before = priority.documents().size();
        // liveOrders invoices 1 unit at 10 and then 2 units at 20, each after the one before is
        // stamped, which gives the two expected documents in order.
        List<Order> orders = live.liveOrders("P1", "333", 10);

        assertEquals(List.of("0001 לקוחמזדמן " + orders.get(0).receiptNumber + " [P-C 1 10 CC1] 10 Y",
                "0001 לקוחמזדמן " + orders.get(1).receiptNumber + " [P-C 2 20 CC1] 20 Y"), postedSince(before));
    }

    @Test
    void wrongCredentialsAreRefusedAndTheRefusalIsLogged() throws Exception {
        // With a password the service no longer accepts, importInventory is expected to return
        // false and to print the refusal.
        priority.setLogin("pos", "changed");
        try {
            String monitor = monitor(() -> assertFalse(integrator.importInventory()));
            assertTrue(monitor.contains("Priority Integrator: Credentials Invalid"), monitor);
        } finally {
            priority.setLogin("pos", "secret");
        }
    }
}

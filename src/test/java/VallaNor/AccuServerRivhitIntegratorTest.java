/*
 * Runs the Rivhit integrator that the server loads from its configuration against a local Rivhit
 * service seeded with an item group, customer types, items, a customer and a storage, then makes
 * the POS's import and export calls and reads the documents and receipts that service accepted.
 * The tests share one service, one IntegratorRun and its integrator; the live test starts a second
 * run on its own database. Each check counts documents or receipts first and looks only at those
 * accepted afterwards. The token test swaps the accepted token and restores it in finally.
 */
package VallaNor;

import static VallaNor.IntegratorRun.*;
import static org.junit.jupiter.api.Assertions.*;

import POSDataObjects.Item;
import POSDataObjects.Order;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standins.RivhitStandIn;

/** The Rivhit integrator started by the server from AccuServer.cfg against its stand-in, with the POS's calls made on it. */
class AccuServerRivhitIntegratorTest {
    static final RivhitStandIn rivhit = new RivhitStandIn("token-1");
    static IntegratorRun run;
    static AccuServerRivhitIntegrator integrator;

    @BeforeAll
    static void start() throws Exception {
        rivhit.start(0, true, ".");
        // The test expects an item with item_group_id 1 to take Drinks as its POS type.
        rivhit.add("item_group", "item_group_name", "Drinks");
        // Customer type 1 is the one the seeded customer uses, and it is expected back as the type
        // name Customers.
        rivhit.add("customer_type", "customer_type", "1", "customer_type_name", "Customers");
        rivhit.add("customer_type", "customer_type", "60", "customer_type_name", "Agents");
        // The code becomes 222 from the barcode and the accounting ref 1 from item_id; 11.7 with
        // VAT is 10 without.
        rivhit.add("item", "item_id", "1", "barcode", "222", "item_name", "Cola", "sale_nis", "11.7", "item_group_id", "1", "quantity", "5", "cost_nis", "4");
        // exempt_vat is expected to give the exempt VAT code and to keep the price of 30
        // unchanged.
        rivhit.add("item", "item_id", "2", "item_name", "Salad", "sale_nis", "30", "exempt_vat", "true", "quantity", "1", "cost_nis", "10");
        rivhit.add("customer", "customer_id", "2", "first_name", "Dana", "last_name", "Cohen", "customer_type", "1", "balance", "0");
        // The POS's warehouse WH1 (companysetup.qbClassExports): items name it by its storage id.
        rivhit.add("storage", "storage_id", "7", "storage_name", "WH1");
        // Token=token-1 matches the token the service was built with, so calls are accepted until
        // setToken changes it.
        run = new IntegratorRun("rivhit-test.accdb", moduleLine(""));
        integrator = (AccuServerRivhitIntegrator) run.integrator;
    }

    @AfterAll
    static void stop() {
        rivhit.stop();
    }

    static String moduleLine(String more) {
        return "<Module Url=https://127.0.0.1:" + rivhit.getPort() + "/rivhit/ Token=token-1 " + more + ">VallaNor.AccuServerRivhitIntegrator</Module>";
    }

    /** Each document or receipt accepted since the given count: type, customer, items (with their storage) and payments (amounts to the agora). */
    static List<String> acceptedSince(boolean receipts, int count) {
        // receipts chooses which list is read and whether receipt_type or document_type comes
        // first; a document with no items or payments shows null for them.
        return rivhit.documents(receipts).stream().skip(count).map(d -> d.opt(receipts ? "receipt_type" : "document_type") + " " + d.opt("customer_id")
                + " " + lines(d.optJSONArray("items"), "item_id", "quantity", "price_nis", "storage_id") + " " + lines(d.optJSONArray("payments"), "payment_type", "amount_nis"))
                .collect(Collectors.toList());
    }

    /**
     * Creates the POS rows an import would leave: 222 and 2 with accounting codes 1 and 2, and
     * customer 2. Each test that sells calls it again.
     */
    void saleItems() {
        run.items("222", "1", "Cola", "2", "2", "Salad");
        run.customer("2", "2", "Cohen");
    }

    @Test
    void itemsAndCustomersBecomePosItemsAndCustomersWithoutVatAndASecondImportUpdatesThem() throws Exception {
        run.importTwice(() -> {
            rivhit.add("item", "item_id", "1", "sale_nis", "23.4", "item_name", "Cola 1.5l");
            rivhit.add("customer", "customer_id", "2", "last_name", "Levi");
        });

        Item cola = run.core.getItemByCode("222"), salad = run.core.getItemByCode("2");
        // Prices come without VAT: 23.40 with 17 % is 20; the exempt item keeps its price.
        assertEquals(List.of("Cola 1.5l", "1", 20.0, 4.0, 5.0, "Drinks", VAT), List.of(cola.description, cola.accountingRef, cola.price,
                cola.cost, cola.onHand, cola.type, cola.vatCode));
        assertEquals(List.of("Salad", 30.0, EXEMPT), List.of(salad.description, salad.price, salad.vatCode));
        // One item with ref 1 and one customer with code 2 show the second import updated rows; no
        // customer takes code 1 from its type.
        assertEquals(List.of(1, 1, 0), List.of(run.count("items WHERE accountingRef = '1'"), run.count("customers WHERE code = '2'"),
                run.count("customers WHERE code = '1'")));
        assertEquals(List.of("Dana", "Levi", "2", "Customers"), List.of(run.core.getCustomerByCode("2").first, run.core.getCustomerByCode("2").last,
                run.core.getCustomerByCode("2").contact, run.core.getCustomerByCode("2").type));
    }

    @Test
    void batchExportPostsTheCashSummaryTheRefundAndTheOnAccountInvoiceWithItsReceipt() throws Exception {
        saleItems();
        // With 17 % VAT, 11.7 gross is a net of 10 per unit, the price_nis expected on the summary
        // line.
        run.sale("R1", null, List.of(line("222", 1, 11.7, 17)), "CASH", 11.7);
        run.sale("R1", null, List.of(line("222", 2, 23.4, 17)), "CASH", 23.4);
        run.sale("R1", null, List.of(line("222", -1, -11.7, 17)), "CASH", -11.7);
        // The exempt Salad of 30 is paid 10 on account and 20 in cash; the 20 is expected as a
        // receipt for customer 2.
        int onAccount = run.sale("R1", "2", List.of(line("2", 1, 30, 0)), "ACC", 10.0, "CASH", 20.0).receiptNumber;
        run.reset("R1", 1);
        int documents = rivhit.documents(false).size(), receipts = rivhit.documents(true).size();

        run.exportSales("R1", 1, integrator::checkExistingRequest, completed("R1", 1));
        // The two cash sales are one line of 3 at the same price; the refund and the on-account sale's cash go out as receipts.
        assertEquals(List.of("3 1 [1 -1 10 7] null", "2 1 [1 3 10 7] [1 35.10]", "1 2 [2 1 30 7] null"), acceptedSince(false, documents));
        assertEquals(List.of("1 1 null [1 -11.70]", "1 2 null [1 20]"), acceptedSince(true, receipts));
        assertTrue(statusLog().contains("Export Sales Started, Sequence: 1, Till: R1"));
        assertTrue(exportLog().contains("processing transaction :" + onAccount), exportLog());
    }

    @Test
    void anItemMissingFromThePosStopsTheExport() throws Exception {
        int documents = rivhit.documents(false).size();
        run.exportWithAMissingItem("R2", integrator::checkExistingRequest);
        assertEquals(documents, rivhit.documents(false).size());
    }

    @Test
    void liveAccountingPostsEachInvoicedOnlineOrderOnceAndStampsIt() throws Exception {
        IntegratorRun live = new IntegratorRun("rivhit-live.accdb", moduleLine("LiveAccounting=true StartDate=01012020"));
        live.items("222", "1", "Cola");
        int documents = rivhit.documents(false).size();
        List<Order> orders = live.liveOrders("R1", "222", 11.7);

        assertEquals(List.of("2 1 [1 1 10 7] [1 11.70]", "2 1 [1 2 10 7] [1 23.40]"), acceptedSince(false, documents));
        // Each posted document's order field carries the POS order number, in the order of the
        // sales.
        assertEquals(List.of(orders.get(0).orderNumber + "", orders.get(1).orderNumber + ""),
                rivhit.documents(false).stream().skip(documents).map(d -> d.getString("order")).collect(Collectors.toList()));
    }

    @Test
    void aWrongTokenIsRefusedAndTheRefusalIsLogged() throws Exception {
        saleItems();
        run.sale("R3", null, List.of(line("222", 1, 11.7, 17)), "CASH", 11.7);
        // A reset of its own on till R3 gives the export something to post while the wrong token
        // is in place.
        run.reset("R3", 3);
        int documents = rivhit.documents(false).size();
        // Neither the import nor the export gets through with this token, so the document count
        // must stay the same.
        rivhit.setToken("token-2");
        try {
            assertFalse(integrator.importInventory());
            run.exportSales("R3", 3, integrator::checkExistingRequest, completed("R3", 3));
        } finally {
            rivhit.setToken("token-1");
        }
        assertEquals(documents, rivhit.documents(false).size());
        // The service's refusal text reaches the export log.
        assertTrue(exportLog().contains("Invalid api_token"), exportLog());
    }
}

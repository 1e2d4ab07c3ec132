package DataHandlers;

import static DataHandlers.OnlineOrdersCore.items;
import static DataHandlers.OnlineOrdersCore.tenders;
import static org.junit.jupiter.api.Assertions.*;

import POSDataObjects.LineItem;
import POSDataObjects.Order;
import java.util.Hashtable;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standins.BiteStandIn;

/** The Bite handler started as the server starts it, polling its stand-in; results read from the core's orders. */
class BiteDataHandlerTest {
    /**
     * One database for the whole class; results are looked up by the id Bite gave the order.
     */
    static OnlineOrdersCore core;
    static BiteStandIn bite = new BiteStandIn();
    /**
     * The handler built last, so stopTimer can cancel its timer.
     */
    BiteDataHandler handler;

    @BeforeAll
    static void start() throws Exception {
        bite.start(0, true, ".");
        core = OnlineOrdersCore.start("bite-test.accdb");
    }

    @AfterAll
    static void stop() {
        bite.stop();
    }

    @AfterEach
    void stopTimer() {
        // Stops the handler's background polling after each test.
        if (handler != null && handler.ordersDownloadTimer != null) handler.ordersDownloadTimer.cancel();
    }

    /** A handler for restaurant R1 and the POS; its timer is stopped and the test polls itself. */
    BiteDataHandler handler(String posId) {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("Url", "https://127.0.0.1:" + bite.getPort() + "/AccuposCashregister/");
        parameters.put("RestId", "R1");
        if (posId != null) parameters.put("PosId", posId);
        handler = new BiteDataHandler();
        handler.initialize(core, parameters);
        // Cancelled right away so no timer poll runs alongside the test's own getOpenOrders.
        if (handler.ordersDownloadTimer != null) handler.ordersDownloadTimer.cancel();
        return handler;
    }

    static String place(String posId, String json) {
        // The last argument, BI, is the tender code the imported orders show for what Bite itself
        // collected.
        return bite.addOrder("R1", posId, new JSONObject(json), "BI");
    }

    @Test
    void twoOrdersBecomeInvoicedPosOrdersAcceptedAtBiteAndTheNextPollImportsNothingTwice() throws Exception {
        // Pizza 50, Olives 5, Cola 2 x 8 = 16 and a delivery fee of 15 make 86; the Well done
        // option has no value_pos_id and becomes no line.
        String first = place("P1", "{consumer_name:'Dana Levi', customer_phone:'0501234567', consumer_comment:'Ring twice',"
                + " delivery:{type:'homedelivery', fee:{amount:1500}}, delivery_address:{city:'Haifa', street:'Herzl 5', apartement:'3'},"
                + " items:[{pos_id:'PIZZA', name:'Pizza', base_price:{amount:5000}, count:1,"
                + "   options:[{name:'Olives', value_pos_id:'OLIVES', count:1, price:{amount:500}}, {name:'Well done', count:1, price:{amount:0}}]},"
                + "  {pos_id:'COLA', name:'Cola', base_price:{amount:800}, count:2, options:[]}]}");
        // Salad 30, with 20 paid by Visa and a BI payment with no amount, which gets the remaining
        // 10.
        String second = place("P1", "{consumer_name:'Avi', customer_phone:'0529876543', delivery:{type:'takeaway'},"
                + " items:[{pos_id:'SALAD', name:'Salad', base_price:{amount:3000}, count:1, options:[]}],"
                + " payments:[{pay_code:'VI', amount:2000}, {pay_code:'BI'}]}");

        handler("P1").getOpenOrders();

        Order delivered = core.order(first), paidTwice = core.order(second);
        assertEquals(List.of("PIZZA", "OLIVES", "COLA", "Delivery"), items(delivered));
        assertEquals(86.0, delivered.total, 0.001);
        assertEquals(List.of("BI 86.0"), tenders(delivered));
        assertTrue(delivered.delivery);
        assertEquals("0501234567", delivered.customer.code);
        // The customer is stored under the phone number, and the address goes on the customer
        // record.
        assertEquals("Herzl 5", core.getCustomerByCode("0501234567").address1);
        assertEquals(List.of("VI 20.0", "BI 10.0"), tenders(paidTwice));
        assertEquals("Avi", paidTwice.customer.first);
        for (Order order : List.of(delivered, paidTwice)) {
            assertNotNull(order.dateInvoiced, "invoiced");
            assertTrue(order.receiptNumber > 0);
            assertEquals("accepted", bite.getStatus("R1", "P1", order.orderId));
        }
        // Bite is the till the imported sales are reported under.
        core.assertReported("Bite", 1, delivered, paidTwice);

        // A second poll finds both orders accepted at Bite and imports neither again.
        handler.getOpenOrders();
        assertEquals(1, core.getOrdersByOrderId(first).size());
        assertEquals(1, core.getOrdersByOrderId(second).size());
    }

    @Test
    void anOrderAlreadyImportedIsAcknowledgedAgainAndSkipped() {
        String number = place("P2", "{consumer_name:'Rina', items:[{pos_id:'COLA', name:'Cola', base_price:{amount:800}}]}");
        handler("P2").getOpenOrders();
        bite.setStatus("R1", "P2", number, "open"); // the acknowledgement got lost: Bite lists the order again

        handler.getOpenOrders();
        assertEquals(1, core.getOrdersByOrderId(number).size());
        // The second poll only acknowledges again: Bite sees a second accepted, and no second POS
        // order is made.
        assertEquals(List.of("accepted", "accepted"), bite.getHistory("R1", "P2", number));
    }

    @Test
    void aPurchaseThatCannotBeReadLeavesTheRestOfThePollToImport() {
        JSONObject takeaway = new JSONObject("{consumer_name:'Omer', items:[{pos_id:'COLA', name:'Cola', base_price:{amount:800}}]}");
        String unread = bite.addOrder("R1", "P4", takeaway, "BI");
        takeaway.remove("delivery_address"); // as Bite lists it: a takeaway order without an address
        String next = place("P4", "{consumer_name:'Noa', items:[{pos_id:'SALAD', name:'Salad', base_price:{amount:3000}}]}");

        handler("P4").getOpenOrders();
        // The order that cannot be read stays open at Bite, and the poll goes on to import the
        // next one.
        assertEquals("open", bite.getStatus("R1", "P4", unread));
        assertEquals("accepted", bite.getStatus("R1", "P4", next));
        assertNotNull(core.order(next).dateInvoiced);
    }

    @Test
    void aLineIsSplitIntoItsNetAmountAndVat() {
        String number = place("P3", "{consumer_name:'Yael', items:[{pos_id:'PIZZA', name:'Pizza', base_price:{amount:1170}, count:2}]}");
        handler("P3").getOpenOrders();
        LineItem line = (LineItem) core.order(number).lineItems.get(0);
        // The line takes Bite's price of 11.70, not the item's price of 50.
        assertEquals(11.70, line.price, 0.001);
        assertEquals(20.00, line.total, 0.001); // 2 x 11.70 / 1.17
        assertEquals(23.40, line.vatGross, 0.001);
        // 23.40 gross less 20.00 net is 3.40 VAT at 17%.
        assertEquals(3.40, line.vatTax1, 0.001);
        assertEquals(23.40, core.order(number).total, 0.001);
    }

    @Test
    void missingRestIdOrPosIdStopsTheHandlerWithItsMessage() {
        // No PosId: initialize stops before making a timer and prints why.
        assertNull(handler(null).ordersDownloadTimer);
        assertTrue(core.printed("PosId not found.\nClosing Bite Data Handler!"));
        BiteDataHandler noRestaurant = new BiteDataHandler();
        // With no parameters at all, the RestId message is the one printed.
        noRestaurant.initialize(core, new Hashtable<String, String>());
        assertNull(noRestaurant.ordersDownloadTimer);
        assertTrue(core.printed("RestId not found.\nClosing Bite Data Handler!"));
    }
}

/*
 * Tests WooCommerceDataHandler against a local shop server, shop, that accepts one API key pair
 * and holds orders and products. Each test builds a handler with initialize and cancels its timer.
 * It then runs each poll itself through a fresh OrdersDownloadTimer, so the orders each poll sees
 * are known. Saved orders, their lines, tenderings and invoice dates are read back from the shared
 * OnlineOrdersCore, while order statuses and stock are read back from shop. The shop, its key and
 * the core are set up once and shared, so orders added by one test are still in the shop for later
 * polls.
 */
package DataHandlers;

import static DataHandlers.OnlineOrdersCore.items;
import static DataHandlers.OnlineOrdersCore.tenders;
import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.Utility;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standins.WooCommerceStandIn;

/** The WooCommerce handler started as the server starts it, polling its stand-in; results read from the core's orders. */
class WooCommerceDataHandlerTest {
    static OnlineOrdersCore core;
    static WooCommerceStandIn shop = new WooCommerceStandIn();
    WooCommerceDataHandler handler;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port; true serves the https the handler's URL uses, while the
        // plain-http test starts its own shop with false.
        shop.start(0, true, ".");
        // Only this key pair is accepted; a handler given any other secret is refused.
        shop.addKey("ck_test", "cs_test");
        core = OnlineOrdersCore.start("woo-test.accdb");
    }

    @AfterAll
    static void stop() {
        shop.stop();
    }

    @AfterEach
    void stopTimer() {
        // Stops the handler's own polling so that only explicit poll calls reach the shop, and a
        // handler cannot poll during the next test.
        if (handler != null && handler.ordersDownloadTimer != null) handler.ordersDownloadTimer.cancel();
    }

    /** A handler started with the module line's parameters; its timer is stopped and the test runs its poll itself. */
    WooCommerceDataHandler handler(String secret) {
        // The shared shop over https; the two-argument form lets a test point the handler at
        // another shop.
        return handler("https://127.0.0.1:" + shop.getPort(), secret);
    }

    WooCommerceDataHandler handler(String siteUrl, String secret) {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("SiteUrl", siteUrl);
        parameters.put("ApiKey", "ck_test");
        parameters.put("ApiSecret", secret);
        parameters.put("Debug", "false");
        handler = new WooCommerceDataHandler();
        handler.initialize(core, parameters);
        // initialize schedules polling; cancelling it leaves poll as the only way orders are
        // fetched.
        handler.ordersDownloadTimer.cancel();
        return handler;
    }

    void poll() {
        // Runs one polling pass on the test thread, the same work the cancelled timer would do;
        // OrdersDownloadTimer is an inner class, so it is created through the handler.
        handler.new OrdersDownloadTimer().run();
    }

    @Test
    void aPaidOrderIsInvoicedAndACashOnDeliveryOrderSavedOpen() throws Exception {
        // Paid by bank transfer and marked paid, with two product lines and a flat-rate delivery
        // of 10.
        JSONObject paid = shop.addOrder(new JSONObject("{payment_method:'bacs', set_paid:true,"
                + " billing:{first_name:'Noa', last_name:'Cohen', email:'noa@example.com', phone:'0541112222'},"
                + " shipping:{first_name:'Noa', last_name:'Cohen', address_1:'Herzl 5', city:'Haifa'},"
                + " line_items:[{product_id:11, sku:'PIZZA', name:'Pizza', quantity:1, price:50}, {product_id:12, sku:'COLA', name:'Cola', quantity:2, price:8}],"
                + " shipping_lines:[{method_id:'flat_rate', method_title:'Delivery', total:10}]}"));
        // Cash on delivery and not marked paid: a single salad at 30.
        JSONObject cod = shop.addOrder(new JSONObject("{payment_method:'cod', billing:{first_name:'Avi', email:'avi@example.com'},"
                + " shipping:{first_name:'Avi'}, line_items:[{product_id:13, sku:'SALAD', name:'Salad', quantity:1, price:30}]}"));
        assertEquals("88.92", paid.getString("total")); // 66 + 17% tax 11.22 + delivery 10 + tax 1.70

        handler("cs_test");
        // A single poll sees both orders.
        poll();

        // Saved orders are keyed by WC followed by the shop's order number.
        Order invoiced = core.order("WC" + paid.getString("number")), open = core.order("WC" + cod.getString("number"));
        assertEquals(List.of("PIZZA", "COLA", "Delivery"), items(invoiced));
        assertEquals(88.92, invoiced.total, 0.001);
        // The paid order is settled with one WC tendering for the full 88.92.
        assertEquals(List.of("WC 88.92"), tenders(invoiced));
        assertNotNull(invoiced.dateInvoiced);
        assertTrue(invoiced.delivery);
        // The customer code is the billing phone.
        assertEquals("0541112222", invoiced.customer.code);
        // 30 plus 17% tax is 35.10; the unpaid order is saved with no tenders and no invoice date.
        assertEquals(35.10, open.total, 0.001);
        assertEquals(List.of(), tenders(open));
        assertNull(open.dateInvoiced);
        // The paid order is reported back to the shop as processing.
        assertEquals("processing", shop.getStatus(paid.getInt("id")));
        core.assertReported("WooCommerce", 1, invoiced);

        // A second poll over the same orders duplicates neither the invoiced order nor the open
        // one.
        poll();
        assertEquals(1, core.getOrdersByOrderId(invoiced.orderId).size());
        assertEquals(1, core.getOrdersByOrderId(open.orderId).size());
    }

    @Test
    void everyOrderSinceThePreviousPollsDayIsImportedPageByPage() {
        List<String> numbers = new ArrayList<String>();
        // Eleven unpaid orders; their numbers are collected so that each can be looked up after
        // the poll.
        for (int i = 0; i < 11; i++) {
            numbers.add(shop.addOrder(new JSONObject("{payment_method:'cod', billing:{first_name:'Guest', email:'guest@example.com'},"
                    + " shipping:{first_name:'Guest'}, line_items:[{product_id:12, sku:'COLA', name:'Cola', quantity:1, price:8}]}")).getString("number"));
        }
        // Ten seconds before today's midnight, in local time.
        LocalDateTime lateYesterday = LocalDate.now().atStartOfDay().minusSeconds(10);
        shop.setDates(Integer.parseInt(numbers.get(0)), lateYesterday); // placed after yesterday's last poll
        // The previous poll is set 30 seconds before midnight, 20 seconds before the moved order,
        // so that order falls after the last poll but on the previous day.
        handler("cs_test").lastPollTime = Timestamp.valueOf(lateYesterday.minusSeconds(20)).getTime();
        poll();
        // The loop has no assertion of its own; each number is looked up through core.order.
        for (String number : numbers) core.order("WC" + number);
    }

    @Test
    void aShopOnPlainHttpIsPolledAndAFeeLineIsTheFeeItem() throws Exception {
        WooCommerceStandIn plainShop = new WooCommerceStandIn();
        // A second shop on plain http (false), on its own free port.
        plainShop.start(0, false, ".");
        try {
            plainShop.addKey("ck_test", "cs_test");
            plainShop.setNextId(9001); // numbers the other shop's orders don't take
            JSONObject placed = plainShop.addOrder(new JSONObject("{payment_method:'cod', billing:{first_name:'Eli', email:'eli@example.com'},"
                    + " shipping:{first_name:'Eli'}, line_items:[{product_id:13, sku:'SALAD', name:'Salad', quantity:1, price:30}], fee_lines:[{name:'Packaging', total:2}]}"));
            // Only the URL scheme and port differ from the other tests.
            handler("http://127.0.0.1:" + plainShop.getPort(), "cs_test");
            poll();
            assertEquals(List.of("SALAD", "Fee"), items(core.order("WC" + placed.getString("number"))));
        } finally {
            // The finally stops the extra shop even if an assertion fails.
            plainShop.stop();
        }
    }

    @Test
    void allTheShopsProductsAreReadAndTheStockOfSoldOnesSetFromTheLocalStock() {
        // 101 extra products; P101, the last one added, is checked after the read.
        for (int i = 1; i <= 101; i++) shop.addProduct(new JSONObject().put("sku", "P" + i).put("name", "Product " + i).put("regular_price", "9.90"));
        // SALAD is the only product with managed stock, starting at 10.
        int salad = shop.addProduct(new JSONObject("{sku:'SALAD', name:'Salad', regular_price:'30', manage_stock:true, stock_quantity:10}")).getInt("id");
        shop.addOrder(new JSONObject("{payment_method:'bacs', set_paid:true, billing:{first_name:'Dan', email:'dan@example.com'},"
                + " shipping:{first_name:'Dan'}, line_items:[{product_id:" + salad + ", sku:'SALAD', name:'Salad', quantity:1, price:30}]}"));
        // getAllItems reads the shop's products into the core's items before the poll imports the
        // salad sale.
        handler("cs_test").getAllItems();
        poll();
        // The last of the 101 products was read, with its 9.90 price.
        assertEquals(9.90, core.getItemByCode("P101").price, 0.001);
        // The local on-hand count is set to 7 and then pushed to the shop.
        core.getItemByCode("SALAD").onHand = 7;
        handler.updateSiteStock();
        // The shop's stock now equals the local 7, whatever its own count was.
        assertEquals(7, shop.getProduct(salad).getInt("stock_quantity"));
    }

    @Test
    void wrongApiKeysGiveTheCredentialsMessage() {
        // With the wrong secret the poll is refused and the handler prints the credentials
        // message.
        handler("wrong");
        poll();
        assertTrue(core.printed("WooCommerce: Credentials Invalid"));
    }

    @Test
    void aTenderAddedToAnOrderThatWasNeverSavedSavesTheOrderWithIt() {
        // An order built in memory and never saved, with one salad line: net 30, VAT 5.10, gross
        // 35.10.
        Order order = new Order();
        order.orderId = "WC-unsaved";
        LineItem line = new LineItem();
        line.itemId = "SALAD";
        line.quantity = 1;
        line.price = line.vatGross = 35.10;
        line.total = 30;
        line.vatTax1 = 5.10;
        order.lineItems.add(line);

        // Adds a WC tendering of 35.10 to the unsaved order's XML; the reply is XML carrying the
        // new tender ID and the order.
        String reply = core.processOtherTender("WooCommerce", "WooCommerce", order.toXml(), "WC", 35.10, "", System.currentTimeMillis(), "");

        Order saved = core.order("WC-unsaved");
        // The order was saved as part of the tendering and given an order number.
        assertTrue(saved.orderNumber > 0);
        assertEquals(List.of("WC 35.1"), tenders(saved));
        assertEquals(35.10, saved.total, 0.001);
        // The reply's NewTenderId and its Order element both match the saved order.
        assertEquals(((POSDataObjects.Tender) saved.tenderings.get(0)).id, Utility.getIntElement("NewTenderId", reply));
        assertEquals(saved.orderNumber, new Order(Utility.getElement("Order", reply), true).orderNumber);
    }
}

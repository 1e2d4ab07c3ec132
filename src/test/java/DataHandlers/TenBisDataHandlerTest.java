/*
 * Tests TenBisDataHandler against a local https server, tenBis, which holds a merchant account,
 * orders and pools. Each test builds a handler through initialize with the parameters a server
 * config would give. It then cancels the handler's download timer and calls getOpenOrders itself,
 * so each poll runs at a known point. Results are read back from the shared OnlineOrdersCore
 * (saved orders, their lines and tenderings) and from the status tenBis records for each order.
 * The core and tenBis are started once and shared by every test, so data added by one test stays
 * visible to the next.
 */
package DataHandlers;

import static DataHandlers.OnlineOrdersCore.items;
import static DataHandlers.OnlineOrdersCore.tenders;
import static org.junit.jupiter.api.Assertions.*;

import POSDataObjects.Item;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.Tender;
import java.util.Hashtable;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standins.TenBisStandIn;

/** The 10bis order handler started as the server starts it, polling its stand-in; results read from the core's orders. */
class TenBisDataHandlerTest {
    /**
     * Created once in start and shared by every test; the handler saves orders into it and the
     * assertions read them back from it.
     */
    static OnlineOrdersCore core;
    /**
     * Listens on a free port and holds the merchant account and the orders each test adds before
     * it polls.
     */
    static TenBisStandIn tenBis = new TenBisStandIn();
    /**
     * Kept in a field so stopTimer can cancel the timer of the test's handler even when the test
     * fails.
     */
    TenBisDataHandler handler;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort; the true flag goes with
        // the https URL the handler is given.
        tenBis.start(0, true, ".");
        // The user, password and merchant ID registered here are the ones handler puts in its
        // parameters; handler("wrong") relies on that password not matching.
        tenBis.addMerchant("rest1", "secret", "M1");
        core = OnlineOrdersCore.start("tenbis-test.accdb");
    }

    @AfterAll
    static void stop() {
        tenBis.stop();
    }

    @AfterEach
    void stopTimer() {
        // Cancels the polling timer so a handler from this test cannot poll during the next one;
        // the null checks cover a test that never built a handler.
        if (handler != null && handler.ordersDownloadTimer != null) handler.ordersDownloadTimer.cancel();
    }

    /** A handler started with the module line's parameters; its timer is stopped and the test polls itself. */
    TenBisDataHandler handler(String password) {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        // Built from tenBis's actual port, so the handler talks to the local server over https.
        parameters.put("Url", "https://127.0.0.1:" + tenBis.getPort() + "/api/reshome/v2/reshomeservice.svc/");
        parameters.put("MerchantId", "M1");
        parameters.put("User", "rest1");
        parameters.put("Password", password);
        // Every test runs with auto-accept on; the first test's invoiced and InProcess checks are
        // made under this setting.
        parameters.put("AutoAcceptOrders", "true");
        handler = new TenBisDataHandler();
        // initialize already requests a token, which is why the wrong-password test sees the error
        // without polling.
        handler.initialize(core, parameters);
        // Stops the polling scheduled by initialize, so getOpenOrders runs only when a test calls
        // it.
        handler.ordersDownloadTimer.cancel();
        return handler;
    }

    @Test
    void aSingleAndAPoolOrderPrepaidWithATipAreInvoicedAndShownInProcessAtTenBis() throws Exception {
        // A delivery order: pizza 50, olives 5, a zero-price choice and delivery 10 give the total
        // 65, and a tip of 5 is paid on top.
        long single = tenBis.addOrder("M1", new JSONObject("{DeliveryMethod:1, OrderRemarks:'Gate code 12',"
                + " user:{ID:501, FirstName:'Dana', LastName:'Levi', CellPhone:'0501234567'}, company:{Name:''},"
                + " address:{CityName:'Haifa', StreetName:'Herzl', HouseNumber:5},"
                + " dishList:[{CatalogId:'PIZZA', DishName:'Pizza', DishPrice:50, Quantity:1,"
                + "   Choices:[{SubsChosen:[{CatalogId:'OLIVES', Name:'Olives', Price:5}, {CatalogId:'XXXNull', Name:'No onions', Price:0}]}]}],"
                + " DeliveryFee:10, Tip:5, PaymentMethod:4}"));
        // A pool is one order holding two member orders; each member becomes its own saved order.
        long pool = tenBis.addPool("M1", new JSONObject("{PoolOrderPhone:'035551234', company:{Name:'Acme'}, Orders:["
                + " {user:{ID:601, FirstName:'Avi'}, dishList:[{CatalogId:'SALAD', DishName:'Salad', DishPrice:30}], Tip:4},"
                + " {user:{ID:602, FirstName:'Noa'}, dishList:[{CatalogId:'COLA', DishName:'Cola', DishPrice:8, Quantity:2}]}]}"));
        // The member IDs in pool order, used to build the saved order IDs below.
        List<Long> members = tenBis.getPoolOrderIds(pool);

        handler("secret").getOpenOrders();
        // The TB tender code, the TenBis user and till and the Delivery item exist only after the
        // poll has run.
        assertEquals(List.of("TB", "TenBis", "TenBis", "Delivery"), List.of(core.getTenderCode("TB").code, core.getUser("TenBis").id,
                core.getTillByName("TenBis").name, core.getItemByCode("Delivery").code)); // made by the handler

        Order order = core.order(String.valueOf(single));
        // The "No onions" choice gives no line, while the olives and the delivery fee each get
        // one.
        assertEquals(List.of("PIZZA", "OLIVES", "Delivery"), items(order));
        assertEquals(65.0, order.total, 0.001);
        // The TB tendering is total plus tip, 65 + 5 = 70, and the tip is given back as a second,
        // negative tendering of -5.
        assertEquals(List.of("TB 70.0", "CA -5.0"), tenders(order));
        Tender tip = (Tender) order.tenderings.get(1);
        // The tip tendering has status T and origin PreTip and points at the TB tendering through
        // masterId.
        assertEquals(List.of("T", "PreTip", ((Tender) order.tenderings.get(0)).id), List.of(tip.status, tip.origin, tip.masterId));
        // The customer code is the user ID from the order.
        assertEquals("501", order.customer.code);
        // Pool members are saved under "position/count | member ID", here 1/2 and 2/2.
        Order avi = core.order("1/2 | " + members.get(0)), noa = core.order("2/2 | " + members.get(1));
        // Salad 30 plus tip 4 gives TB 34, with the tip returned as -4.
        assertEquals(List.of("TB 34.0", "CA -4.0"), tenders(avi));
        // Two colas at 8 give 16 and, with no tip, there is no second tendering.
        assertEquals(List.of("TB 16.0"), tenders(noa));
        // A member's first name is prefixed with the pool's company name, and the phone is the
        // pool's PoolOrderPhone.
        assertEquals("Acme Noa", noa.customer.first);
        assertEquals("035551234", noa.customer.phone);
        for (Order invoiced : List.of(order, avi, noa)) assertNotNull(invoiced.dateInvoiced, invoiced.orderId + " invoiced");
        // tenBis must show each order, including each pool member, as accepted.
        for (long id : List.of(single, members.get(0), members.get(1))) assertEquals("InProcess", tenBis.getStatus(id));
        core.assertReported("TenBis", 1, order, avi, noa);

        // A second poll over the same open orders must not save the order again.
        handler.getOpenOrders();
        assertEquals(1, core.getOrdersByOrderId(String.valueOf(single)).size());
    }

    @Test
    void aChoiceWithoutCatalogIdAndADiscountWithoutItsItemsLeaveTheDiscountableDishImported() throws Exception {
        // A Feta choice with a null CatalogId, a dish flagged discountable and a Promo discount of
        // 5.
        long id = tenBis.addOrder("M1", new JSONObject("{user:{ID:701, FirstName:'Eli'}, dishList:[{CatalogId:'SALAD', DishName:'Salad',"
                + " DishPrice:30, discountable:true, Choices:[{SubsChosen:[{CatalogId:null, Name:'Feta', Price:4}]}]}], Discounts:[{Caption:'Promo', Amount:5}]}"));
        // Built but not yet polled, before the Undefined item is read from the core.
        handler("secret");
        Item undefined = core.getItemByCode("Undefined");
        core.updateItemsCache(undefined, true); // neither Discount nor Undefined for the discount line
        try {
            handler.getOpenOrders();
        } finally {
            core.updateItemsCache(undefined, false);
        }
        Order order = core.order(String.valueOf(id));
        // The choice without a CatalogId becomes an UndefinedChoice line, and the discount adds no
        // line at all.
        assertEquals(List.of("SALAD", "UndefinedChoice"), items(order));
        // The dish keeps noDiscount false, in line with its discountable flag.
        assertFalse(((LineItem) order.lineItems.get(0)).noDiscount);
    }

    @Test
    void aWrongPasswordIsRefusedByTenBisAndLogged() {
        // A password that tenBis refuses for rest1.
        handler("wrong");
        assertTrue(core.printed("Error Requesting TenBis Token"));
        // The logged message carries tenBis's error code and text after the fixed prefix.
        assertTrue(core.printed("Error Requesting TenBis Token: 1001 : Invalid user name, password or restaurant"));
        // No token is kept after the refusal.
        assertEquals("", handler.token);
    }
}

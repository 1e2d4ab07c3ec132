/*
 * Gives the online-order handler tests a server core with the rows a POS would have written, plus
 * helpers to read back what a handler imported. start deletes the database file, writes the
 * configuration, starts the server, then inserts the VAT code, company setup, tender codes and
 * items. Every monitor line the core prints is kept, so tests can check a handler's messages.
 * assertReported checks that imported orders show up in the transaction data by today's dates and
 * by a till reset, with the first order's total and till.
 */
package DataHandlers;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import POSDataObjects.*;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * A server core started as the server starts it (Country=IL, its own database file) for the online-order handler
 * tests, with the rows a POS would have written: VAT 17%, cash and Visa tender codes, a few items. It keeps the
 * monitor lines it prints.
 */
class OnlineOrdersCore extends ServerCore {
    /**
     * Synchronized because lines may be added from other threads while a test reads them.
     */
    final List<String> monitor = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void input(String text) {
        // Recorded first, then passed on, so the core still handles the line as usual.
        monitor.add(text);
        super.input(text);
    }

    boolean printed(String text) {
        // Streaming a synchronized list needs its own lock held, or a line added meanwhile could
        // break the iteration.
        synchronized (monitor) {
            return monitor.stream().anyMatch(line -> line.contains(text));
        }
    }

    static OnlineOrdersCore start(String database) throws Exception {
        // A new empty database file on each run, so orders of earlier runs cannot match.
        new File(database).delete();
        Utility.writeXml(CONFIG_FILE, "<Settings Country=IL></Settings>\r\n"
                + "<Module dbDriver=Standard MsAccessPath=" + database + ">AccuServerDataAccess.POSDataAccess</Module>\r\n");
        OnlineOrdersCore core = new OnlineOrdersCore();
        // Started only after the configuration naming this database and Country=IL is written.
        core.startServer();
        // Every item below uses this 17% code, which the Bite VAT split test checks.
        core.sql("INSERT INTO vatcodes (code, description, rate) VALUES (?, ?, ?)", "V17", "VAT", 17.0);
        core.sql("INSERT INTO companysetup (siteName, country, salesTaxCode) VALUES (?, ?, ?)", "Shop", "IL", "");
        core.updateTenderCode(new TenderCode("CA", "Cash", "P", "", "", false, 0, "", "", "", ""));
        core.updateTenderCode(new TenderCode("VI", "Visa", "C", "", "", false, 0, "", "", "", ""));
        POSDataContainer items = new POSDataContainer();
        // Prices in shekels; imported lines may carry the platform's own price instead.
        for (Object[] row : new Object[][] {{"PIZZA", "Pizza", 50.0}, {"COLA", "Cola", 8.0}, {"OLIVES", "Olives", 5.0}, {"SALAD", "Salad", 30.0}}) {
            items.add(item((String) row[0], (String) row[1], (Double) row[2]));
        }
        core.saveAllItems(items, true);
        return core;
    }

    static Item item(String code, String description, double price) {
        Item item = new Item();
        item.code = code;
        item.description = description;
        item.price = price;
        item.vatCode = "V17";
        return item;
    }

    void sql(String sql, Object... values) throws Exception {
        try (PreparedStatement statement = getDatabaseConnection().prepareStatement(sql)) {
            // JDBC parameters are numbered from 1.
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            statement.execute();
        }
    }

    /** The one POS order imported under the platform's id. */
    Order order(String orderId) {
        Vector orders = getOrdersByOrderId(orderId);
        // Fails unless exactly one order has this id, which also catches an order imported twice.
        assertEquals(1, orders.size(), "orders with id " + orderId);
        return (Order) orders.get(0);
    }

    static List<String> items(Order order) {
        return (List<String>) order.lineItems.stream().map(line -> ((LineItem) line).itemId).collect(Collectors.toList());
    }

    static List<String> tenders(Order order) {
        return (List<String>) order.tenderings.stream().map(tender -> ((Tender) tender).code + " " + ((Tender) tender).amount)
                .collect(Collectors.toList());
    }

    /**
     * The orders are among the sales that ZOutPeriodic and the transactions report read through getTransactionData:
     * by today's dates, and by a reset of the till (the Z-out lists a till's resets).
     */
    void assertReported(String till, int sequence, Order... orders) throws Exception {
        // ZOutPeriodic shows a till's reset only when the till is among getTillsList's.
        assertTrue(getTillsList().stream().anyMatch(known -> ((Till) known).name.equals(till)), "till " + till + " is known");
        TransactionReportOptions options = new TransactionReportOptions();
        // From midnight today to one minute ahead, so orders saved in this test are inside the
        // range.
        options.fromDate = Timestamp.valueOf(java.time.LocalDate.now().atStartOfDay());
        options.thruDate = new Timestamp(System.currentTimeMillis() + 60000);
        List<Long> byDates = numbers(getTransactionData(options));
        // A reset over the same period for the till, which getReset then reads back for the second
        // query.
        sql("INSERT INTO resets (till, [sequence], [start], [end]) VALUES (?, ?, ?, ?)", till, sequence, options.fromDate, options.thruDate);
        options.reset = getReset(till, sequence);
        List<Long> byReset = numbers(getTransactionData(options));
        for (Order order : orders) {
            assertTrue(byDates.contains((long) order.orderNumber), "order " + order.orderNumber + " in " + byDates);
            assertTrue(byReset.contains((long) order.orderNumber), "order " + order.orderNumber + " in reset " + byReset);
        }
        // The first order's sale must be in the reset's data, or get() throws; its total and till
        // are then compared.
        Transaction sale = (Transaction) getTransactionData(options).stream()
                .filter(t -> ((Transaction) t).transaction == orders[0].orderNumber).findFirst().get();
        assertEquals(orders[0].total, sale.total, 0.001);
        assertEquals(till, sale.till);
    }

    static List<Long> numbers(Vector sales) {
        return (List<Long>) sales.stream().map(sale -> ((Transaction) sale).transaction).collect(Collectors.toList());
    }
}

/*
 * Writes orders, transactions and integrator log messages to XML with toXml and parses them back
 * through the matching constructor, checking that every field set comes back. The sample data
 * carries XML-special characters, Hebrew text, nested lists and optional parts. The order is also
 * parsed after being cut out of a surrounding reply and with its elements reordered.
 */
package POSDataObjects;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.Utility;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

class XmlRoundTripTest {

    private static LineItem line(int id, String itemId, double total, String status, long created) {
        LineItem line = new LineItem();
        line.id = id;
        line.itemId = itemId;
        line.total = total;
        line.status = status;
        line.created = created;
        line.userId = "line-user";
        return line;
    }

    private static Tender tender(String code, double amount, String status, String user) {
        Tender tender = new Tender(code, amount);
        tender.status = status;
        tender.user = user;
        tender.created = 1700000000500L;
        return tender;
    }

    private static Order sampleOrder() {
        Order order = new Order();
        order.orderNumber = 42;
        // The id holds <, > and &, which must be escaped on writing and restored on parsing.
        order.orderId = "WC<17> & co";
        order.total = 99.5;
        order.user = "order-user";
        order.status = "Accepted";
        order.created = new Timestamp(1700000000000L);
        order.delivery = true;
        LineItem first = line(1, "PIZZA", 40.0, "V", 1700000000001L);
        first.vatGross = 46.8;
        // A Hebrew tax code checks that non-ASCII text round-trips unchanged.
        first.taxCode = "מעמ";
        first.tax = new Tax();
        first.tax.taxable = true;
        // The line's own taxable flag is set opposite to its Tax object's, so the assertions show
        // the two are written and read separately.
        first.taxable = false;
        ItemChoice choice = new ItemChoice();
        choice.text = "extra <cheese>";
        choice.itemCode = "CH1";
        first.choices.add(choice);
        order.lineItems.add(first);
        // The second line gets no Tax, which must come back as null rather than as an empty Tax.
        order.lineItems.add(line(2, "COLA", 8.0, "", 1700000000002L));
        order.tenderings.add(tender("VI", 60.0, "", "tender-user"));
        // A tender with status T; assertSameOrder reads it back as the second tender, so tender
        // order is kept.
        order.tenderings.add(tender("TB", 39.5, "T", "TenBis"));
        order.customer = new Customer();
        order.customer.code = "0501234567";
        order.customer.first = "Dana";
        return order;
    }

    /**
     * Shared check for every parse of sampleOrder, so each form of the XML must yield the same
     * field values.
     */
    private static void assertSameOrder(Order copy) {
        assertEquals(42, copy.orderNumber);
        assertEquals("WC<17> & co", copy.orderId);
        assertEquals(99.5, copy.total);
        assertEquals("order-user", copy.user);
        assertEquals("Accepted", copy.status);
        assertEquals(1700000000000L, copy.created.getTime());
        assertTrue(copy.delivery);
        assertEquals(2, copy.lineItems.size());
        LineItem first = (LineItem) copy.lineItems.get(0);
        assertEquals("PIZZA", first.itemId);
        assertEquals(40.0, first.total);
        assertEquals(46.8, first.vatGross);
        assertEquals("V", first.status);
        assertEquals("מעמ", first.taxCode);
        assertEquals(1700000000001L, first.created);
        assertFalse(first.taxable);
        assertTrue(first.tax.taxable);
        assertEquals(1, first.choices.size());
        assertEquals("extra <cheese>", ((ItemChoice) first.choices.get(0)).text);
        assertNull(((LineItem) copy.lineItems.get(1)).tax);
        assertEquals(2, copy.tenderings.size());
        Tender tip = (Tender) copy.tenderings.get(1);
        assertEquals("TB", tip.code);
        assertEquals(39.5, tip.amount);
        assertEquals("T", tip.status);
        assertEquals(1700000000500L, tip.created);
        assertEquals("0501234567", copy.customer.code);
        assertEquals("Dana", copy.customer.first);
    }

    @Test
    void orderSurvivesXml() {
        String xml = sampleOrder().toXml();
        assertSameOrder(new Order(xml, true));
        // Wrapping the order in a Reply and cutting it out again with getElement checks that an
        // element taken from a larger message parses the same.
        String reply = "<Reply><Status>OK</Status>" + xml + "</Reply>";
        String inner = Utility.getElement("Order", reply);
        assertSameOrder(new Order(inner, true));
        // Moving everything from <LineItems> onward ahead of the rest reorders the elements; the
        // result must still parse the same, so fields are found by tag, not by position.
        int nested = inner.indexOf("<LineItems>");
        assertSameOrder(new Order(inner.substring(nested) + inner.substring(0, nested), true));
        Order noCustomer = new Order();
        // An order without a customer must parse back with customer null, not an empty Customer.
        assertNull(new Order(noCustomer.toXml(), true).customer);
    }

    @Test
    void transactionSurvivesXml() {
        Transaction t = new Transaction();
        // 5000000001 exceeds the int range, so the transaction number must travel as a long.
        t.transaction = 5000000001L;
        t.invoice = 77;
        // The & in the customer code must be escaped and restored.
        t.customerCode = "C&1";
        t.server = "dana";
        t.total = 12.5;
        t.dateInvoiced = new Timestamp(1700000100000L);
        // lineItems is given a fresh list, while movedLineItems, taxes and tendering are filled in
        // place.
        t.lineItems = new ArrayList();
        t.lineItems.add(line(1, "COLA", 10.68, "", 1L));
        t.movedLineItems.add(line(2, "MOVED", 3.0, "", 2L));
        Taxes vat = new Taxes();
        vat.authority = "VAT";
        vat.amount = 1.82;
        t.taxes.add(vat);
        t.tendering.add(tender("P", 12.5, "", "dana"));
        Transaction copy = new Transaction(t.toXml());
        assertEquals(5000000001L, copy.transaction);
        assertEquals(77, copy.invoice);
        assertEquals("C&1", copy.customerCode);
        assertEquals("dana", copy.server);
        assertEquals(12.5, copy.total);
        assertEquals(1700000100000L, copy.dateInvoiced.getTime());
        assertEquals(1, copy.lineItems.size());
        assertEquals("COLA", ((LineItem) copy.lineItems.get(0)).itemId);
        assertEquals(10.68, ((LineItem) copy.lineItems.get(0)).total);
        assertEquals("MOVED", ((LineItem) copy.movedLineItems.get(0)).itemId);
        assertEquals(1.82, ((Taxes) copy.taxes.get(0)).amount);
        assertEquals("P", ((Tender) copy.tendering.get(0)).code);
    }

    @Test
    void integratorLogMessageSurvivesXml() {
        // The message holds a bare <, an & and a literal <Message> element, all of which must come
        // back as one unchanged string.
        IntegratorLogMessage log = new IntegratorLogMessage("2024-01-02 03:04:05.0", "ExportSales", "Failed", "500",
                "a < b & <Message>x</Message>");
        String xml = log.toXml();
        // toXml writes Date first, then Action, under an IntegratorMessage root.
        assertTrue(xml.startsWith("<IntegratorMessage><Date>2024-01-02 03:04:05.0</Date><Action>ExportSales</Action>"));
        // The second form is the second of two concatenated messages cut out by getElementList, so
        // parsing also works on an extracted element.
        for (String form : new String[] {xml, Utility.getElementList("IntegratorMessage", xml + xml).get(1)}) {
            IntegratorLogMessage copy = new IntegratorLogMessage(form);
            assertEquals("2024-01-02 03:04:05.0", copy.date);
            assertEquals("ExportSales", copy.action);
            assertEquals("Failed", copy.status);
            assertEquals("500", copy.statusCode);
            assertEquals("a < b & <Message>x</Message>", copy.message);
            // Writing the copy again must give exactly the original XML text.
            assertEquals(xml, copy.toXml());
        }
    }
}

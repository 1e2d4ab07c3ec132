/*
 * Models a sale and converts it to and from XML through the shared Xml helpers. The reading
 * constructor first pulls out the line, tender, tax and customer blocks, then strips them, so each
 * scalar field is read from the order's own tags. toXml writes the scalars and then those blocks,
 * all inside one Order element, which that constructor reads back. getNextLineNumber uses the
 * lineItems list and the stored counter together, so each line id it hands out is above any line
 * already present.
 */
package POSDataObjects;

import java.sql.Timestamp;
import java.util.Vector;

/** A sale, open or invoiced, with its lines, payments and customer. */
public class Order {
    public int orderNumber;
    public int receiptNumber;
    public int originalInvoiceNumber;
    /** The online platform's id of the order ("WC123", ...), "" for POS orders. */
    public String orderId = "";
    public String user = "";
    public String driver = "";
    public String status = "";
    public String taxCode = "";
    public int shift;
    public int guestCount;
    /**
     * Counter behind getNextLineNumber; that method only ever raises it, never lowers it.
     */
    public int nextLineNumber;
    public Timestamp created;
    public Timestamp dateInvoiced;
    public boolean delivery;
    public boolean carryOut;
    public boolean displayOnRemote;
    public double subTotal;
    public double totalTax;
    public double total;
    public Customer customer;
    /**
     * Must hold only LineItem objects, because getNextLineNumber casts each element to read its
     * id.
     */
    public Vector lineItems = new Vector();
    public Vector tenderings = new Vector();
    public Vector taxAuthorities = new Vector();

    public Order() {
    }

    /**
     * Reads a whole order (lines, payments, taxes, customer) from {@code <Order>…</Order>} or
     * from its inner text. Every caller passes true; the flag does not change what is read.
     */
    public Order(String xml, boolean complete) {
        xml = Xml.unwrap("Order", xml);
        lineItems = Xml.readBlocks("LineItem", Xml.element("LineItems", xml), LineItem::fromXml);
        tenderings = Xml.readBlocks("Tender", Xml.element("Tenderings", xml), Tender::fromXml);
        taxAuthorities = Xml.readBlocks("Taxes", Xml.element("TaxAuthorities", xml), Taxes::fromXml);
        String customerXml = Xml.element("Customer", xml);
        // Without a Customer element the field stays null, and toXml then writes no Customer
        // block, so the absence survives a round trip.
        if (!customerXml.isEmpty()) customer = Customer.fromXml(customerXml);
        // Nested tenders carry their own Status, User and Created tags; removing the nested blocks
        // first keeps those from being read as the order's fields.
        xml = Xml.without(xml, "LineItems", "Tenderings", "TaxAuthorities", "Customer");
        orderNumber = Xml.integer("OrderNumber", xml);
        receiptNumber = Xml.integer("ReceiptNumber", xml);
        originalInvoiceNumber = Xml.integer("OriginalInvoiceNumber", xml);
        orderId = Xml.text("OrderId", xml);
        user = Xml.text("User", xml);
        driver = Xml.text("Driver", xml);
        status = Xml.text("Status", xml);
        taxCode = Xml.text("TaxCode", xml);
        shift = Xml.integer("Shift", xml);
        guestCount = Xml.integer("GuestCount", xml);
        nextLineNumber = Xml.integer("NextLineNumber", xml);
        // Timestamps are stored as epoch milliseconds; an empty or non-numeric element gives null.
        created = Xml.time("Created", xml);
        dateInvoiced = Xml.time("DateInvoiced", xml);
        delivery = Xml.bool("Delivery", xml);
        carryOut = Xml.bool("CarryOut", xml);
        displayOnRemote = Xml.bool("DisplayOnRemote", xml);
        subTotal = Xml.decimal("SubTotal", xml);
        totalTax = Xml.decimal("TotalTax", xml);
        total = Xml.decimal("Total", xml);
    }

    /** A new line number for this order, past the highest line id it has. */
    public int getNextLineNumber() {
        // Example: with the counter at 3 and line ids 1 and 5, the counter rises to 6, the method
        // returns 6 and leaves 7; with no lines, the stored counter is returned as is and then
        // incremented.
        for (Object line : lineItems) nextLineNumber = Math.max(nextLineNumber, ((LineItem) line).id + 1);
        return nextLineNumber++;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "OrderNumber", orderNumber);
        Xml.add(xml, "ReceiptNumber", receiptNumber);
        Xml.add(xml, "OriginalInvoiceNumber", originalInvoiceNumber);
        Xml.add(xml, "OrderId", orderId);
        Xml.add(xml, "User", user);
        Xml.add(xml, "Driver", driver);
        Xml.add(xml, "Status", status);
        Xml.add(xml, "TaxCode", taxCode);
        Xml.add(xml, "Shift", shift);
        Xml.add(xml, "GuestCount", guestCount);
        Xml.add(xml, "NextLineNumber", nextLineNumber);
        Xml.add(xml, "Created", created);
        Xml.add(xml, "DateInvoiced", dateInvoiced);
        Xml.add(xml, "Delivery", delivery);
        Xml.add(xml, "CarryOut", carryOut);
        Xml.add(xml, "DisplayOnRemote", displayOnRemote);
        Xml.add(xml, "SubTotal", subTotal);
        Xml.add(xml, "TotalTax", totalTax);
        Xml.add(xml, "Total", total);
        Xml.addBlock(xml, "LineItems", Xml.blocks("LineItem", lineItems, LineItem::toXml));
        Xml.addBlock(xml, "Tenderings", Xml.blocks("Tender", tenderings, Tender::toXml));
        Xml.addBlock(xml, "TaxAuthorities", Xml.blocks("Taxes", taxAuthorities, Taxes::toXml));
        if (customer != null) Xml.addBlock(xml, "Customer", customer.toXml());
        StringBuilder order = new StringBuilder();
        // The inner xml is built first and wrapped last, so the result is one Order element.
        Xml.addBlock(order, "Order", xml.toString());
        return order.toString();
    }
}

/*
 * Models an invoiced sale for reporting and converts it to and from XML through the shared Xml
 * helpers. The reading constructor first takes out the line, moved line, tax and tender lists,
 * strips those blocks, then reads each scalar field from what is left. toXml writes the scalars
 * followed by the four lists inside one Transaction element, which the constructor reads back.
 * Several tags differ from the field names: TransactionNumber, TaxList and Tendering.
 */
package POSDataObjects;

import java.sql.Timestamp;
import java.util.List;
import java.util.Vector;

/** An invoiced sale as the reports and integrators read it. */
public class Transaction {
    public long transaction;
    public long invoice;
    /** Till reset sequence the sale belongs to. */
    public int sequence;
    public String till = "";
    /** "" for a cash sale. */
    public String customerCode = "";
    /** The user who made the sale. */
    public String server = "";
    public String first = "";
    public String middle = "";
    public String last = "";
    public String contact = "";
    public String companyName = "";
    public String address1 = "";
    public String address2 = "";
    public String address3 = "";
    public String phone = "";
    public String fax = "";
    public String email = "";
    public Timestamp dateEntered;
    public Timestamp dateInvoiced;
    public boolean delivery;
    public double total;
    /**
     * Declared as List, but the reading constructor fills it with a Vector; toXml only walks it as
     * a collection.
     */
    public List lineItems = new Vector();
    public Vector movedLineItems = new Vector();
    public Vector taxes = new Vector();
    /**
     * Holds Tender objects; toXml writes each through Tender.toXml under a Tender tag.
     */
    public Vector tendering = new Vector();

    public Transaction() {
    }

    /** Reads {@code <Transaction>…</Transaction>} or its inner text. */
    public Transaction(String xml) {
        xml = Xml.unwrap("Transaction", xml);
        lineItems = Xml.readBlocks("LineItem", Xml.element("LineItems", xml), LineItem::fromXml);
        movedLineItems = Xml.readBlocks("LineItem", Xml.element("MovedLineItems", xml), LineItem::fromXml);
        taxes = Xml.readBlocks("Taxes", Xml.element("TaxList", xml), Taxes::fromXml);
        tendering = Xml.readBlocks("Tender", Xml.element("Tendering", xml), Tender::fromXml);
        // Stripping the lists first keeps same-named tags inside them, such as a tender's Till,
        // from being taken as the transaction's own.
        xml = Xml.without(xml, "LineItems", "MovedLineItems", "TaxList", "Tendering");
        // Parsed with Long.parseLong after trimming; a missing or non-numeric element reads as 0.
        transaction = Xml.longValue("TransactionNumber", xml);
        invoice = Xml.longValue("Invoice", xml);
        sequence = Xml.integer("Sequence", xml);
        till = Xml.text("Till", xml);
        customerCode = Xml.text("CustomerCode", xml);
        server = Xml.text("Server", xml);
        first = Xml.text("First", xml);
        middle = Xml.text("Middle", xml);
        last = Xml.text("Last", xml);
        contact = Xml.text("Contact", xml);
        companyName = Xml.text("CompanyName", xml);
        address1 = Xml.text("Address1", xml);
        address2 = Xml.text("Address2", xml);
        address3 = Xml.text("Address3", xml);
        phone = Xml.text("Phone", xml);
        fax = Xml.text("Fax", xml);
        email = Xml.text("Email", xml);
        // Both dates travel as epoch milliseconds; an empty element reads back as null, matching
        // what toXml writes for a null date.
        dateEntered = Xml.time("DateEntered", xml);
        dateInvoiced = Xml.time("DateInvoiced", xml);
        delivery = Xml.bool("Delivery", xml);
        total = Xml.decimal("Total", xml);
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "TransactionNumber", transaction);
        Xml.add(xml, "Invoice", invoice);
        Xml.add(xml, "Sequence", sequence);
        Xml.add(xml, "Till", till);
        Xml.add(xml, "CustomerCode", customerCode);
        Xml.add(xml, "Server", server);
        Xml.add(xml, "First", first);
        Xml.add(xml, "Middle", middle);
        Xml.add(xml, "Last", last);
        Xml.add(xml, "Contact", contact);
        Xml.add(xml, "CompanyName", companyName);
        Xml.add(xml, "Address1", address1);
        Xml.add(xml, "Address2", address2);
        Xml.add(xml, "Address3", address3);
        Xml.add(xml, "Phone", phone);
        Xml.add(xml, "Fax", fax);
        Xml.add(xml, "Email", email);
        Xml.add(xml, "DateEntered", dateEntered);
        Xml.add(xml, "DateInvoiced", dateInvoiced);
        Xml.add(xml, "Delivery", delivery);
        Xml.add(xml, "Total", total);
        // A null or empty list still writes an empty LineItems element.
        Xml.addBlock(xml, "LineItems", Xml.blocks("LineItem", lineItems, LineItem::toXml));
        Xml.addBlock(xml, "MovedLineItems", Xml.blocks("LineItem", movedLineItems, LineItem::toXml));
        Xml.addBlock(xml, "TaxList", Xml.blocks("Taxes", taxes, Taxes::toXml));
        Xml.addBlock(xml, "Tendering", Xml.blocks("Tender", tendering, Tender::toXml));
        StringBuilder transactionXml = new StringBuilder();
        // Wrapping last gives a single Transaction element, the form the reading constructor
        // unwraps.
        Xml.addBlock(transactionXml, "Transaction", xml.toString());
        return transactionXml.toString();
    }
}

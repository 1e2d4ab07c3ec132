/*
 * Models one payment and converts it to and from a run of inner XML elements with no enclosing
 * tag. Order and Transaction wrap each one in a Tender element when writing, and pass that inner
 * text back to fromXml when reading.
 */
package POSDataObjects;

/** A payment on a sale. */
public class Tender {
    public int id;
    /** Id of the tender this one belongs to (a tip's card payment), 0 for none. */
    public int masterId;
    public String code = "";
    public String description = "";
    /** Tender type letter, as TenderCode.tenderType. */
    public String type = "";
    /** "" normal, "V" void, "T" tip, "A" auto-gratuity, "G" card tip paid, "X". */
    public String status = "";
    public double amount;
    public String approval = "";
    public String cardNumber = "";
    public String glAccountNumber = "";
    public String origin = "";
    /** XML the card processor answered. */
    public String responseData = "";
    public String till = "";
    public String user = "";
    /** Epoch milliseconds. */
    public long created;
    public boolean newTender;

    public Tender() {
    }

    /**
     * Sets only code and amount; every other field keeps its default, such as an empty status and
     * id 0.
     */
    public Tender(String code, double amount) {
        this.code = code;
        this.amount = amount;
    }

    /**
     * Fields are written in a fixed order, one element each; fromXml reads them by tag name, so
     * that order is not needed when reading.
     */
    String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "Id", id);
        Xml.add(xml, "MasterId", masterId);
        Xml.add(xml, "Code", code);
        Xml.add(xml, "Description", description);
        Xml.add(xml, "Type", type);
        Xml.add(xml, "Status", status);
        Xml.add(xml, "Amount", amount);
        Xml.add(xml, "Approval", approval);
        Xml.add(xml, "CardNumber", cardNumber);
        Xml.add(xml, "GlAccountNumber", glAccountNumber);
        Xml.add(xml, "Origin", origin);
        Xml.add(xml, "ResponseData", responseData);
        Xml.add(xml, "Till", till);
        Xml.add(xml, "User", user);
        // The long is written as plain digits, not through the date path, so it is read back with
        // longValue.
        Xml.add(xml, "Created", created);
        Xml.add(xml, "NewTender", newTender);
        return xml.toString();
    }

    static Tender fromXml(String xml) {
        Tender t = new Tender();
        t.id = Xml.integer("Id", xml);
        t.masterId = Xml.integer("MasterId", xml);
        t.code = Xml.text("Code", xml);
        t.description = Xml.text("Description", xml);
        t.type = Xml.text("Type", xml);
        t.status = Xml.text("Status", xml);
        t.amount = Xml.decimal("Amount", xml);
        t.approval = Xml.text("Approval", xml);
        t.cardNumber = Xml.text("CardNumber", xml);
        t.glAccountNumber = Xml.text("GlAccountNumber", xml);
        t.origin = Xml.text("Origin", xml);
        t.responseData = Xml.text("ResponseData", xml);
        t.till = Xml.text("Till", xml);
        t.user = Xml.text("User", xml);
        // A missing or non-numeric Created element reads as 0 instead of failing.
        t.created = Xml.longValue("Created", xml);
        t.newTender = Xml.bool("NewTender", xml);
        return t;
    }
}

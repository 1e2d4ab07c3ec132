/*
 * Holds a customer's contact, address, tax and account values and converts them to and from a flat
 * run of XML tags. toXml and fromXml use the same tag for each field, so a customer written by one
 * is read back by the other. Both methods are package-private, so only classes of this package can
 * serialise a customer.
 */
package POSDataObjects;

public class Customer {
    public String code = "";
    public String first = "";
    public String middle = "";
    public String last = "";
    public String companyName = "";
    public String contact = "";
    public String phone = "";
    public String fax = "";
    public String email = "";
    public String address1 = "";
    public String address2 = "";
    public String city = "";
    public String state = "";
    public String zip = "";
    public String country = "";
    public String note = "";
    public String deliveryNotes = "";
    public String type = "";
    public String taxCode = "";
    /**
     * Balance and credit limit are doubles, so amounts carry binary floating-point rounding.
     */
    public double balance;
    public double creditLimit;
    /** A fraction: 0.1 is 10%. */
    public double discountPercent;
    public boolean uploaded;

    /**
     * Writes one tag per field, in declaration order, as sibling tags with no enclosing Customer
     * element, so a caller that nests the result in a larger document must supply the wrapper.
     */
    String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "Code", code);
        Xml.add(xml, "First", first);
        Xml.add(xml, "Middle", middle);
        Xml.add(xml, "Last", last);
        Xml.add(xml, "CompanyName", companyName);
        Xml.add(xml, "Contact", contact);
        Xml.add(xml, "Phone", phone);
        Xml.add(xml, "Fax", fax);
        Xml.add(xml, "Email", email);
        Xml.add(xml, "Address1", address1);
        Xml.add(xml, "Address2", address2);
        Xml.add(xml, "City", city);
        Xml.add(xml, "State", state);
        Xml.add(xml, "Zip", zip);
        Xml.add(xml, "Country", country);
        Xml.add(xml, "Note", note);
        Xml.add(xml, "DeliveryNotes", deliveryNotes);
        Xml.add(xml, "Type", type);
        Xml.add(xml, "TaxCode", taxCode);
        // The three amounts and the flag go through the typed Xml.add overloads, and fromXml reads
        // them back with decimal and bool, so both directions depend on Xml's text form for
        // numbers and booleans.
        Xml.add(xml, "Balance", balance);
        Xml.add(xml, "CreditLimit", creditLimit);
        Xml.add(xml, "DiscountPercent", discountPercent);
        Xml.add(xml, "Uploaded", uploaded);
        return xml.toString();
    }

    /**
     * Builds a new Customer and sets each field from the tag toXml wrote for it. A field or tag
     * rename must therefore be made in both methods at once, or that value is lost on the way
     * back.
     */
    static Customer fromXml(String xml) {
        Customer c = new Customer();
        c.code = Xml.text("Code", xml);
        c.first = Xml.text("First", xml);
        c.middle = Xml.text("Middle", xml);
        c.last = Xml.text("Last", xml);
        c.companyName = Xml.text("CompanyName", xml);
        c.contact = Xml.text("Contact", xml);
        c.phone = Xml.text("Phone", xml);
        c.fax = Xml.text("Fax", xml);
        c.email = Xml.text("Email", xml);
        c.address1 = Xml.text("Address1", xml);
        c.address2 = Xml.text("Address2", xml);
        c.city = Xml.text("City", xml);
        c.state = Xml.text("State", xml);
        c.zip = Xml.text("Zip", xml);
        c.country = Xml.text("Country", xml);
        c.note = Xml.text("Note", xml);
        c.deliveryNotes = Xml.text("DeliveryNotes", xml);
        c.type = Xml.text("Type", xml);
        c.taxCode = Xml.text("TaxCode", xml);
        c.balance = Xml.decimal("Balance", xml);
        c.creditLimit = Xml.decimal("CreditLimit", xml);
        c.discountPercent = Xml.decimal("DiscountPercent", xml);
        c.uploaded = Xml.bool("Uploaded", xml);
        return c;
    }
}

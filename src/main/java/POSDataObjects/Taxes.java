/*
 * Holds one authority's tax amount and converts it to and from inner XML elements; the order and
 * transaction readers and writers wrap each in a Taxes element.
 */
package POSDataObjects;

/** One tax authority's amount on a sale. */
public class Taxes {
    public String authority = "";
    public double amount;

    String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "Authority", authority);
        Xml.add(xml, "Amount", amount);
        return xml.toString();
    }

    static Taxes fromXml(String xml) {
        Taxes taxes = new Taxes();
        taxes.authority = Xml.text("Authority", xml);
        taxes.amount = Xml.decimal("Amount", xml);
        return taxes;
    }
}

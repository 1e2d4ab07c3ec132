/*
 * Carries one taxable flag, written as and read from a single Taxable element with no enclosing
 * tag.
 */
package POSDataObjects;

public class Tax {
    public boolean taxable;

    String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "Taxable", taxable);
        return xml.toString();
    }

    static Tax fromXml(String xml) {
        Tax tax = new Tax();
        tax.taxable = Xml.bool("Taxable", xml);
        return tax;
    }
}

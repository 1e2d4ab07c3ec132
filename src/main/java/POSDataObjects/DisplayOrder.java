package POSDataObjects;

/** An order as one remote display shows it, with its kitchen process status. */
public class DisplayOrder {
    public String displayName = "";
    public String processStatus = "";
    public Order order = new Order();

    public String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "DisplayName", displayName);
        Xml.add(xml, "ProcessStatus", processStatus);
        if (order != null) xml.append(order.toXml());
        StringBuilder display = new StringBuilder();
        Xml.addBlock(display, "DisplayOrder", xml.toString());
        return display.toString();
    }
}

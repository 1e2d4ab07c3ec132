package POSDataObjects;

import java.util.Hashtable;

/** An order as one remote display shows it, with the kitchen process status of the order and of its lines. */
public class DisplayOrder {
    public String displayName = "";
    public String processStatus = "";
    public Order order = new Order();
    /** Line id to the line's kitchen process status. */
    public Hashtable<Integer, String> lineProcessStatus = new Hashtable<Integer, String>();

    public String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "DisplayName", displayName);
        Xml.add(xml, "ProcessStatus", processStatus);
        // Hashtable iteration has no fixed order, so line statuses can appear in any order; each
        // block carries its LineId to pair it with its line.
        for (Integer line : lineProcessStatus.keySet()) {
            StringBuilder status = new StringBuilder();
            Xml.add(status, "LineId", line);
            Xml.add(status, "ProcessStatus", lineProcessStatus.get(line));
            Xml.addBlock(xml, "LineProcessStatus", status.toString());
        }
        // A null order simply writes no order elements.
        if (order != null) xml.append(order.toXml());
        StringBuilder display = new StringBuilder();
        Xml.addBlock(display, "DisplayOrder", xml.toString());
        return display.toString();
    }
}

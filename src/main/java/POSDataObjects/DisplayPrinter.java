package POSDataObjects;

/** A remote (kitchen) display the POS clients can show orders on. */
public class DisplayPrinter {
    /** The name clients ask for orders by (GetRemoteOrders' DisplayName). */
    public String name = "";

    /**
     * Wraps the name in a DisplayPrinter element under the same DisplayName tag that DisplayOrder
     * writes.
     */
    public String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "DisplayName", name);
        StringBuilder display = new StringBuilder();
        Xml.addBlock(display, "DisplayPrinter", xml.toString());
        return display.toString();
    }
}

/*
 * Holds one choice or note of a line item. toXml writes it as four flat tags and fromXml reads the
 * same tags back. Neither method adds an enclosing element: LineItem wraps each choice in
 * ItemChoice through Xml.blocks and Xml.readBlocks.
 */
package POSDataObjects;

/** A choice or note attached to a line item. */
public class ItemChoice {
    public String text = "";
    public String itemCode = "";
    public String display = "";
    public boolean cr;

    String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "Text", text);
        Xml.add(xml, "ItemCode", itemCode);
        Xml.add(xml, "Display", display);
        Xml.add(xml, "Cr", cr);
        return xml.toString();
    }

    static ItemChoice fromXml(String xml) {
        ItemChoice choice = new ItemChoice();
        choice.text = Xml.text("Text", xml);
        choice.itemCode = Xml.text("ItemCode", xml);
        choice.display = Xml.text("Display", xml);
        choice.cr = Xml.bool("Cr", xml);
        return choice;
    }
}

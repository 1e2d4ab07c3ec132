/*
 * Holds one sale line, with its item identity, prices, VAT amounts, flags, an optional tax and its
 * choices, and converts it to and from XML tags. toXml writes the scalar fields as sibling tags,
 * then an optional Tax block and a Choices block holding one ItemChoice block per choice. fromXml
 * reads the two nested blocks first, strips them, then reads each scalar tag from what remains.
 * The tag names in the two methods must stay paired.
 */
package POSDataObjects;

import java.util.Vector;

/** One line of a sale. */
public class LineItem {
    /** Line number within the sale. */
    public int id;
    /** Id of the bundle line this line belongs to, 0 on a top-level line. */
    public int masterItem;
    /** Id of the flex-group master line, 0 for none. */
    public int flexGroupMasterItem;
    /** Transaction moved from (positive) or to (negative), 0 when not moved. */
    public int movedFrom;
    /**
     * Written and read under the tag TransactionNumber, not Transaction.
     */
    public long transaction;
    /** Epoch milliseconds. */
    public long created;
    /** Epoch milliseconds of the last change, 0 when unchanged. */
    public long changed;
    public String itemId = "";
    public String itemName = "";
    public String itemDescription = "";
    public String altDescription = "";
    public String itemType = "";
    public String itemCategory = "";
    /** "V" when voided. */
    public String status = "";
    /** Who changed the price ("Bite", "FlexGroup", ...), "" when unchanged. */
    public String changedPrice = "";
    public String changedQuantity = "";
    public String compReason = "";
    /** VAT code. */
    public String taxCode = "";
    public String userId = "";
    public String till = "";
    public double quantity;
    /** Unit price including VAT. */
    public double price;
    public double originalPrice;
    public double list;
    /** Line total without VAT. */
    public double total;
    /** Line total including VAT. */
    public double vatGross;
    public double vatTax1;
    public double vatTax2;
    public boolean taxable;
    public boolean doNotPrint;
    public boolean isBundle;
    public boolean isSalePrice;
    public boolean displayOnRemote;
    public boolean noDiscount;
    public boolean newLine;
    public boolean isAppetizer;
    public boolean noPartialQuantity;
    public boolean carryOut;
    /**
     * Optional: toXml writes a Tax block only when this is non-null, and fromXml leaves it null
     * when the Tax element comes back empty, so a line without tax still has none after a round
     * trip.
     */
    public Tax tax;
    /**
     * Raw Vector whose elements toXml passes to ItemChoice::toXml, so it must hold ItemChoice
     * objects. fromXml replaces this Vector with the one Xml.readBlocks returns.
     */
    public Vector choices = new Vector();

    /**
     * Produces the line's tags with no enclosing LineItem element, so the caller supplies the
     * wrapper. Tags follow the field declaration order, with the nested Tax and Choices blocks
     * last.
     */
    String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "Id", id);
        Xml.add(xml, "MasterItem", masterItem);
        Xml.add(xml, "FlexGroupMasterItem", flexGroupMasterItem);
        Xml.add(xml, "MovedFrom", movedFrom);
        Xml.add(xml, "TransactionNumber", transaction);
        Xml.add(xml, "Created", created);
        Xml.add(xml, "Changed", changed);
        Xml.add(xml, "ItemId", itemId);
        Xml.add(xml, "ItemName", itemName);
        Xml.add(xml, "ItemDescription", itemDescription);
        Xml.add(xml, "AltDescription", altDescription);
        Xml.add(xml, "ItemType", itemType);
        Xml.add(xml, "ItemCategory", itemCategory);
        Xml.add(xml, "Status", status);
        Xml.add(xml, "ChangedPrice", changedPrice);
        Xml.add(xml, "ChangedQuantity", changedQuantity);
        Xml.add(xml, "CompReason", compReason);
        Xml.add(xml, "TaxCode", taxCode);
        Xml.add(xml, "UserId", userId);
        Xml.add(xml, "Till", till);
        Xml.add(xml, "Quantity", quantity);
        Xml.add(xml, "Price", price);
        Xml.add(xml, "OriginalPrice", originalPrice);
        Xml.add(xml, "List", list);
        Xml.add(xml, "Total", total);
        Xml.add(xml, "VatGross", vatGross);
        Xml.add(xml, "VatTax1", vatTax1);
        Xml.add(xml, "VatTax2", vatTax2);
        Xml.add(xml, "Taxable", taxable);
        Xml.add(xml, "DoNotPrint", doNotPrint);
        Xml.add(xml, "IsBundle", isBundle);
        Xml.add(xml, "IsSalePrice", isSalePrice);
        Xml.add(xml, "DisplayOnRemote", displayOnRemote);
        Xml.add(xml, "NoDiscount", noDiscount);
        Xml.add(xml, "NewLine", newLine);
        Xml.add(xml, "IsAppetizer", isAppetizer);
        Xml.add(xml, "NoPartialQuantity", noPartialQuantity);
        Xml.add(xml, "CarryOut", carryOut);
        if (tax != null) Xml.addBlock(xml, "Tax", tax.toXml());
        // Unlike Tax, the Choices block is written even when the vector is empty.
        Xml.addBlock(xml, "Choices", Xml.blocks("ItemChoice", choices, ItemChoice::toXml));
        return xml.toString();
    }

    static LineItem fromXml(String xml) {
        LineItem line = new LineItem();
        String tax = Xml.element("Tax", xml);
        if (!tax.isEmpty()) line.tax = Tax.fromXml(tax);
        // Each ItemChoice block inside the Choices element is turned into one ItemChoice by
        // ItemChoice.fromXml.
        line.choices = Xml.readBlocks("ItemChoice", Xml.element("Choices", xml), ItemChoice::fromXml);
        // Stripping Tax and Choices lets each scalar lookup below see only the line's own tags,
        // never a same-named tag nested inside the tax or a choice. This must come after the two
        // blocks are read, or their contents would be lost.
        xml = Xml.without(xml, "Tax", "Choices");
        // Whole-number tags are read with integer or longValue to match the field types. The
        // transaction number, created and changed are longs because they can exceed the int range.
        line.id = Xml.integer("Id", xml);
        line.masterItem = Xml.integer("MasterItem", xml);
        line.flexGroupMasterItem = Xml.integer("FlexGroupMasterItem", xml);
        line.movedFrom = Xml.integer("MovedFrom", xml);
        line.transaction = Xml.longValue("TransactionNumber", xml);
        line.created = Xml.longValue("Created", xml);
        line.changed = Xml.longValue("Changed", xml);
        line.itemId = Xml.text("ItemId", xml);
        line.itemName = Xml.text("ItemName", xml);
        line.itemDescription = Xml.text("ItemDescription", xml);
        line.altDescription = Xml.text("AltDescription", xml);
        line.itemType = Xml.text("ItemType", xml);
        line.itemCategory = Xml.text("ItemCategory", xml);
        line.status = Xml.text("Status", xml);
        line.changedPrice = Xml.text("ChangedPrice", xml);
        line.changedQuantity = Xml.text("ChangedQuantity", xml);
        line.compReason = Xml.text("CompReason", xml);
        line.taxCode = Xml.text("TaxCode", xml);
        line.userId = Xml.text("UserId", xml);
        line.till = Xml.text("Till", xml);
        line.quantity = Xml.decimal("Quantity", xml);
        line.price = Xml.decimal("Price", xml);
        line.originalPrice = Xml.decimal("OriginalPrice", xml);
        line.list = Xml.decimal("List", xml);
        line.total = Xml.decimal("Total", xml);
        line.vatGross = Xml.decimal("VatGross", xml);
        line.vatTax1 = Xml.decimal("VatTax1", xml);
        line.vatTax2 = Xml.decimal("VatTax2", xml);
        line.taxable = Xml.bool("Taxable", xml);
        line.doNotPrint = Xml.bool("DoNotPrint", xml);
        line.isBundle = Xml.bool("IsBundle", xml);
        line.isSalePrice = Xml.bool("IsSalePrice", xml);
        line.displayOnRemote = Xml.bool("DisplayOnRemote", xml);
        line.noDiscount = Xml.bool("NoDiscount", xml);
        line.newLine = Xml.bool("NewLine", xml);
        line.isAppetizer = Xml.bool("IsAppetizer", xml);
        line.noPartialQuantity = Xml.bool("NoPartialQuantity", xml);
        line.carryOut = Xml.bool("CarryOut", xml);
        return line;
    }
}

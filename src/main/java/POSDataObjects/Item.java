package POSDataObjects;

import java.sql.Timestamp;

/** An item of the POS catalogue. */
public class Item {
    /**
     * Plain data holder with no XML methods: strings start empty, numbers at zero, and the
     * timestamp and itemExtended start null.
     */
    public String code = "";
    public String description = "";
    public String alternateDescription = "";
    public String type = "";
    public String itemCategory = "";
    public String vatCode = "";
    public String accountingCode = "";
    public String accountingRef = "";
    public String salesAccount = "";
    public double price;
    public double price1;
    public double price2;
    public double price3;
    public double price4;
    public double price5;
    public double list;
    public double cost;
    public double onHand;
    public double quantity;
    public boolean taxable;
    public boolean isAppetizer;
    public boolean noPartialQuantity;
    /**
     * noDiscount, isAppetizer and noPartialQuantity also appear under the same names on LineItem.
     */
    public boolean noDiscount;
    public boolean isStock;
    public boolean scale;
    public boolean inactive;
    public boolean imported;
    /** Set when the item must be saved. */
    public boolean changed;
    public Timestamp updated;
    /** Extra details, null when the item has none. */
    public ItemExtended itemExtended;
}

package POSDataObjects;

/** Details of an item beyond the catalogue line. */
public class ItemExtended {
    /**
     * Starts empty; Item.itemExtended is null when there are no details.
     */
    public String detailedDescription = "";
}

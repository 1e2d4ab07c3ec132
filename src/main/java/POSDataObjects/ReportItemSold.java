/*
 * Holds an item's ids, description, quantity, amount and cost amount.
 */
package POSDataObjects;

public class ReportItemSold {
    public String itemId = "";
    public String description = "";
    public String accountingId = "";
    public double quantity;
    public double amount;
    public double costAmount;
}

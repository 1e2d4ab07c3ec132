/*
 * Links a detail item to a flex group master and sub-group, with its price.
 */
package POSDataObjects;

public class FlexGroupDetail {
    public String masterItemId = "";
    public String detailItemId = "";
    /** 1-based sub-group number. */
    public int subGroup;
    public double flexDetailPrice;
}

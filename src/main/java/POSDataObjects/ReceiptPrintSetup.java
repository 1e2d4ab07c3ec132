/*
 * Holds the company name and address lines, each defaulting to an empty string.
 */
package POSDataObjects;

public class ReceiptPrintSetup {
    public String companyName = "";
    public String companyAddress1 = "";
    public String companyAddress2 = "";
    public String companyCity = "";
    public String companyState = "";
    public String companyZip = "";
}

package POSDataObjects;

/**
 * Site-level settings; every field starts as an empty string.
 */
public class CompanySetupInfo {
    public String siteName = "";
    /** "US" or another country code. */
    public String country = "";
    public String salesTaxCode = "";
    public String vatGlAccount = "";
    public String tenderSummaryAcct = "";
    /** Warehouse / storage name for the accounting exports. */
    public String qbClassExports = "";
}

package POSDataObjects;

/** A kind of payment the POS accepts. */
public class TenderCode {
    public String code = "";
    public String description = "";
    /** A on account, Y payment on account, P/X cash, $ check, C/D credit, B debit, H/U/T/W online orders, O other. */
    public String tenderType = "";
    public String glAccount = "";
    public String altDescription = "";

    /**
     * Leaves every text field as an empty string rather than null.
     */
    public TenderCode() {
    }

    /** The last six arguments are accepted as callers pass them; nothing reads them. */
    public TenderCode(String code, String description, String tenderType, String glAccount, String altDescription,
            boolean unused1, double unused2, String unused3, String unused4, String unused5, String unused6) {
        // Stores the arguments as given, so a null passed here stays null despite the empty
        // defaults.
        this.code = code;
        this.description = description;
        this.tenderType = tenderType;
        this.glAccount = glAccount;
        this.altDescription = altDescription;
    }
}

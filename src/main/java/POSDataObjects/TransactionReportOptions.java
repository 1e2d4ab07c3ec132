package POSDataObjects;

import java.sql.Timestamp;
import java.util.Vector;

/** Filters for the transaction queries. */
public class TransactionReportOptions {
    public Timestamp fromDate;
    public Timestamp thruDate;
    /** Restricts to one till reset when set. */
    public Reset reset;
    public String userName = "";
    /** User ids (String). */
    public Vector employees = new Vector();
    public boolean includeOpenSales;
    /**
     * Both amounts default to 0; runReport fills them from fromAmount and toAmount, and an empty
     * value gives 0.
     */
    public double transactionFromAmount;
    public double transactionToAmount;
    /** 0 for any. */
    public long invoiceNumber;
}

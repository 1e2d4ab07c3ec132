package POSDataObjects;

import java.sql.Timestamp;

/** One recorded change of a field of a sale. */
public class DataChange {
    public String objectId = "";
    public String fieldChanged = "";
    public String changedFrom = "";
    public String changedTo = "";
    public String changedBy = "";
    /**
     * Null until set, unlike the string fields, which start empty.
     */
    public Timestamp dateChanged;
}

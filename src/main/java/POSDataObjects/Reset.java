package POSDataObjects;

import java.sql.Timestamp;

/** One till reset (Z): the period from start to end. */
public class Reset {
    public String till = "";
    /**
     * 0 means no reset; runReport answers "no such reset" for a lookup that returns 0.
     */
    public int sequence;
    public Timestamp start;
    public Timestamp end;
}

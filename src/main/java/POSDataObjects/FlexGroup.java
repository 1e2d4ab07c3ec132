package POSDataObjects;

import java.sql.Timestamp;

/** A flex group: a master item priced from one detail item of each sub-group. */
public class FlexGroup {
    public String masterItemId = "";
    public int numSubGroups;
    public Timestamp startDate;
    public Timestamp endDate;
    /** Minutes after midnight, inclusive. */
    public int fromMinutes;
    /**
     * Also minutes after midnight. For example, 11:30 to 14:00 is fromMinutes 690 and thruMinutes
     * 840.
     */
    public int thruMinutes;
    public boolean sunday;
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
}

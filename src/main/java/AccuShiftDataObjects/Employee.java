/*
 * Holds an employee's name and twenty pay-level names as public strings. Every field starts as an
 * empty string rather than null, and the class has no methods, so callers read and set the fields
 * directly.
 */
package AccuShiftDataObjects;

/** An AccuSHIFT employee with the names of pay levels 1 to 20. */
public class Employee {
    public String name = "";
    /**
     * The numeric suffix is the pay level's number, from payLevel1 for level 1 through payLevel20
     * for level 20.
     */
    public String payLevel1 = "";
    public String payLevel2 = "";
    public String payLevel3 = "";
    public String payLevel4 = "";
    public String payLevel5 = "";
    public String payLevel6 = "";
    public String payLevel7 = "";
    public String payLevel8 = "";
    public String payLevel9 = "";
    public String payLevel10 = "";
    public String payLevel11 = "";
    public String payLevel12 = "";
    public String payLevel13 = "";
    public String payLevel14 = "";
    public String payLevel15 = "";
    public String payLevel16 = "";
    public String payLevel17 = "";
    public String payLevel18 = "";
    public String payLevel19 = "";
    public String payLevel20 = "";
}

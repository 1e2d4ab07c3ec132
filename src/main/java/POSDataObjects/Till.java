/*
 * Holds a till's name, GL department and active flag.
 */
package POSDataObjects;

public class Till {
    public String name = "";
    public String glDepartment = "";
    public boolean active;
}

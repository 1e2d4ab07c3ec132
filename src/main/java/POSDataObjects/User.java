package POSDataObjects;

/** A POS user. Two users are equal when their ids are. */
public class User {
    public String id = "";
    public String password = "";
    /** Security level name, e.g. "ADMIN". */
    public String level = "";
    public String till = "";
    /** Rights bit mask; 0 or less when a login failed. */
    public int access;
    /** Server (agent) number in the accounting system, 0 for none. */
    public int serverId;
    public boolean isServer;
    public boolean isDriver;

    public User() {
    }

    /**
     * Stores the arguments as given. Access stays 0, which reads as a failed login.
     */
    public User(String id, String password, String level, int serverId, String till) {
        this.id = id;
        this.password = password;
        this.level = level;
        this.serverId = serverId;
        this.till = till;
    }

    @Override
    public boolean equals(Object other) {
        // String.valueOf turns a null id into the text "null", so equals and hashCode never throw
        // on it and stay consistent.
        return other instanceof User && String.valueOf(id).equals(String.valueOf(((User) other).id));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }
}

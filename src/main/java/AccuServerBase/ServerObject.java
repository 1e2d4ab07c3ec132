package AccuServerBase;

import java.util.Hashtable;

// A module named in AccuServer.cfg: the core creates it by class name and hands it the line's parameters.
public interface ServerObject {
    /**
     * parameters holds the attributes of the module's Module element; a restart creates a fresh
     * instance.
     */
    void initialize(ServerCore core, Hashtable parameters);

    void output(String output);
}

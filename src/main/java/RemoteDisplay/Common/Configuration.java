package RemoteDisplay.Common;

/** Configuration of the remote-display component. */
public class Configuration {
    /**
     * A compile-time constant is inlined into classes that read VERSION, so they must be rebuilt
     * when it changes.
     */
    public static final String VERSION = "1.0";

    public String getVersion() {
        return VERSION;
    }
}

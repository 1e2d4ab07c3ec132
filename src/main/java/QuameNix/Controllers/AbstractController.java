package QuameNix.Controllers;

import AccuServerBase.ServerCore;
import QuameNix.AccuServerWebServerNew;
import java.net.Socket;
import java.util.Hashtable;

/**
 * A web endpoint: answers one request on the socket it was built with. Parameters are kept URL-encoded.
 */
public abstract class AbstractController {
    protected AccuServerWebServerNew webServer;
    protected ServerCore core;
    protected Socket socket;
    protected String path;
    protected Hashtable parameters;

    /**
     * A controller serves one request; socket, path and parameters are fixed here, so a new
     * instance is built for each request.
     */
    public AbstractController(AccuServerWebServerNew webServer, ServerCore core, Socket socket, String path,
            Hashtable parameters) {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }

    /** True when the request carries a live session token; otherwise the rejection has been answered. */
    protected boolean sessionTokenValid() {
        // When this returns false, do not write to the socket again.
        return webServer.sessionTokenValid(socket, parameters);
    }
}

/*
 * Answers single-parameter lookups against the server configuration file, which is read again on
 * every call.
 */
package QuameNix.Controllers;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import QuameNix.AccuServerWebServerNew;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the server's configuration file, AccuServer.cfg.
 */
public class ServerConfigurationController extends AbstractController {

    public ServerConfigurationController(AccuServerWebServerNew webServer, ServerCore core, Socket socket, String path,
            Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    /** A parameter of a module line ("Settings" for the Settings line); null when absent. */
    public String getModuleParam(String module, String param) {
        String configXml = Utility.getXml(ServerCore.CONFIG_FILE);
        // Settings is an element of its own, so its parameters come from the table Utility fills
        // for that element and not from the Module list.
        if (module.equals("Settings")) {
            Hashtable<String, String> settings = new Hashtable<String, String>();
            Utility.getElement("Settings", configXml, settings);
            return settings.get(param);
        }
        Vector<Hashtable<String, String>> moduleParameters = new Vector<Hashtable<String, String>>();
        Vector<String> modules = Utility.getElementList("Module", configXml, moduleParameters);
        // Module names and parameter tables come back as parallel lists, so a name's index picks
        // its table; a missing module or parameter gives null.
        int index = modules.indexOf(module);
        return index < 0 ? null : moduleParameters.get(index).get(param);
    }
}

/*
 * General server logger shared through getInstance, which lazily builds one instance bound to a
 * ServerCore. The constructor attaches a rotating file handler to the java.util.logging logger
 * named accuServerLog and writes a startup entry. Unless setNoLog has been called, each log call
 * prefixes the text with the server version, the core's current thread count and a timestamp.
 */
package LorlaRia;

import AccuServerBase.ServerCore;

import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class AccuServerLogger {
    private Logger                  logger;
    private static AccuServerLogger thisInstance   = null;
    private static ServerCore       core    = null;
    private static String version = "";
    boolean noLog = false;

    public static AccuServerLogger getInstance(ServerCore core) {
        if(thisInstance == null) {
            thisInstance = new AccuServerLogger(core);
        }
        return thisInstance;
    }

    public AccuServerLogger(ServerCore core) {
        try {
            // The static core and version are read by every log call; constructing a second
            // instance replaces them.
            AccuServerLogger.core = core;
            version = core.getVersion();
            // Log all entries to the same XML file
            boolean append = true;
            logger = Logger.getLogger("accuServerLog");
            // Rotates across 2 files of at most 65536 bytes each. No formatter is set, so the
            // handler's default XML format wraps each record.
            FileHandler handler = new FileHandler("accuServerLog.xml", 65536, 2, append); // append = true

            logger.addHandler(handler);
            log("startup of logger");
        }
        catch (IOException e) {
            core.input("Log file not opened, entries go to the console: " + e);
        }
    }

    public void setNoLog() {
        noLog = true;
    }

    public void log(String text) {
        // setNoLog only turns logging off, and every later entry is dropped.
        if(noLog)
            return;

        Date now = new Date();
        StringBuilder msg = new StringBuilder();
        msg.append("\nVersion - " + version + " thread count " + core.getThreadCount() + "\n");
        msg.append(now.toString() + "\n");
        msg.append(text + "\n");

        logger.info(msg.toString());
    }
}

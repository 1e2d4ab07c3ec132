/*
 * Transaction logger shared through getInstance, which lazily creates one instance tied to a
 * ServerCore. The constructor attaches a single-file handler to the logger named
 * accuServerTransactionLog and writes a startup entry. Each later log call writes one line holding
 * a timestamp and the text, unless setNoLog has switched logging off.
 */
package LorlaRia;

import AccuServerBase.ServerCore;

import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class AccuServerTransactionLogger {
    private Logger                  logger;
    private static AccuServerTransactionLogger thisInstance   = null;
    private static ServerCore       core = null;
    private static String version = "";
    boolean noLog = false;

    public static AccuServerTransactionLogger getInstance(ServerCore core) {
        if(thisInstance == null) {
            thisInstance = new AccuServerTransactionLogger(core);
        }
        return thisInstance;
    }

    public AccuServerTransactionLogger(ServerCore core) {
        try {
            AccuServerTransactionLogger.core = core;
            version = core.getVersion();
            // Log all entries to the same XML file
            boolean append = true;
            logger = Logger.getLogger("accuServerTransactionLog");
            // With a count of 1 there is no backup generation, so once 65536 bytes are reached the
            // file starts over.
            FileHandler handler = new FileHandler("accuServerTransactionLog.xml", 65536, 1, append); // append = true
            // AuditTrailFormatter emits the message text alone, so each line reads "date - text"
            // with no XML wrapping.
            handler.setFormatter(new AuditTrailFormatter());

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
        if(noLog)
            return;

        Date now = new Date();
        StringBuilder msg = new StringBuilder();
        // Date.toString gives the JVM's default-zone time to the second.
        msg.append(now.toString() + " - ");
        msg.append(text + "\n");
        logger.info(msg.toString());
    }
}

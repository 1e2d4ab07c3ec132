package LorlaRia;

import AccuServerBase.ServerCore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * Same singleton pattern as the audit logger. It has no noLog switch and writes no startup entry.
 */
public class AccuServerDebugLogger {
    private Logger                  logger;
    private static AccuServerDebugLogger thisInstance   = null;
    private static ServerCore       core    = null;
    private static String version = "";
    SimpleDateFormat                dateFormat = null;

    public static AccuServerDebugLogger getInstance(ServerCore core) {
        if(thisInstance == null) {
            thisInstance = new AccuServerDebugLogger(core);
        }
        return thisInstance;
    }

    /**
     * Setup the logger with the log file location and rolling file pattern.
     */
    public AccuServerDebugLogger(ServerCore core) {
        try {
            AccuServerDebugLogger.core = core;
            version = core.getVersion();
            // Log all entries to the same XML file
            dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss.SSS");

            boolean append = true;
            logger = Logger.getLogger("accuPOSDebugLog");
            // Same limits as the audit log: 1,073,741,824 bytes per file and 200 rotating files.
            FileHandler handler = new FileHandler("accuServerDebugLog.xml", 1024*1024*1024, 200, append); // append = true
            handler.setFormatter(new DebugFormatter());

            logger.addHandler(handler);
        }
        catch (IOException e) {
            core.input("Log file not opened, entries go to the console: " + e);
        }
    }


    /**
     * Log a message to the log file.
     *
     * @param text
     */
    public void log(String text) {
        logDebug("Local", "AccuPOS.DebugLogger", text);
    }

    /**
     * Log a message to the log file
     *
     * @param from - not written to the log
     * @param who - not written to the log
     * @param what - message
     */
    public void logDebug(String from, String who, String what) {
        Date now = new Date();
        StringBuilder msg = new StringBuilder();

        // Only the time and the message are written
        msg.append(dateFormat.format(now) + "\t" + what + "\n");
        logger.info(msg.toString());
    }
}

package LorlaRia;

import AccuServerBase.ServerCore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * One shared audit log, created by getInstance on first use only. Constructing another instance
 * adds a second handler to the same named logger.
 */
public class AccuServerAuditTrailLogger {
    private Logger                  logger;
    private static AccuServerAuditTrailLogger thisInstance   = null;
    private static ServerCore       core    = null;
    private static String version = "";
    SimpleDateFormat                dateFormat = null;
    boolean noLog = false;

    public static AccuServerAuditTrailLogger getInstance(ServerCore core) {
        if(thisInstance == null) {
            thisInstance = new AccuServerAuditTrailLogger(core);
        }
        return thisInstance;
    }

    public void setNoLog() {
        noLog = true;
    }

    /**
     * Setup the logger with the log file location and rolling file pattern.
     */
    public AccuServerAuditTrailLogger(ServerCore core) {
        try {
            AccuServerAuditTrailLogger.core = core;
            version = core.getVersion();
            // Log all entries to the same XML file
            dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss");

            boolean append = true;
            logger = Logger.getLogger("accuServerAuditTrailLog");
            // Each file may reach 1024*1024*1024 = 1,073,741,824 bytes, and up to 200 files
            // rotate. With no %g in the pattern, the generation number is appended after a dot.
            FileHandler handler = new FileHandler("accuServerAuditTrailLog.xml", 1024*1024*1024, 200, append); // append = true
            handler.setFormatter(new AuditTrailFormatter());

            logger.addHandler(handler);
            log("startup of audit trail logger, AccuSERVER version " + core.getVersion());
        }
        catch (IOException e) {
            // If the file cannot open, the logger has no handler of its own, and records reach
            // only its parent handlers.
            core.input("Log file not opened, entries go to the console: " + e);
        }
    }

    /**
     * Log a message to the log file.
     *
     * @param text
     */
    public void log(String text) {
        logAuditTrail("Local", "AccuServer.AuditTrailLogger", text);
    }

    /**
     * Log a message to the log file
     *
     * @param from - origin of the entry
     * @param who - source of the entry
     * @param what - audit trail message
     */
    public void logAuditTrail(String from, String who, String what) {
        // Once set, noLog is never cleared, so nothing more is written by this instance.
        if(noLog)
            return;

        Date now = new Date();
        StringBuilder msg = new StringBuilder();

        // Tab-separated: time, module, origin, source and audit trail message
        msg.append(dateFormat.format(now) + "\t");
        // The time carries no year. The trailing newline is what separates entries, because
        // AuditTrailFormatter adds none.
        msg.append("AccuServer Audit Log\t" + from + "\t" + who + "\t" + what + "\n");
        logger.info(msg.toString());
    }
}

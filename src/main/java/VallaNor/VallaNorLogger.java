package VallaNor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class VallaNorLogger {
    private Logger                  logger;
    private String                  version;
    private static VallaNorLogger thisInstance   = null;

    /**
     * The first caller's version is kept; later calls return that instance and ignore their
     * argument.
     */
    public static VallaNorLogger getInstance(String version) {
        if(thisInstance == null) {
            thisInstance = new VallaNorLogger(version);
        }
        return thisInstance;
    }

    /**
     * Setup the logger with the log file location and rolling file pattern.
     */
    public VallaNorLogger(String xVersion) {
        version = xVersion;

        try {
            boolean append = true;
            // The logger is taken before the file is opened, so log() still works after an
            // IOException; entries then reach only the parent handlers.
            logger = Logger.getLogger("vallaNorAction");
            // Two files of up to 65536 bytes each. With no %g in the pattern, ".0" and ".1" are
            // appended to the name.
            FileHandler handler = new FileHandler("vallaNorExportLog.xml", 65536, 2, append); // append = true
            // The named logger is shared, so every instance adds one more handler to it.
            logger.addHandler(handler);

            log("starting version " + version);
        }
        catch (IOException e) {
            System.out.println("Log file not opened, entries go to the console: " + e);
        }
    }

    /**
     * Log a message to the log file.
     *
     * @param text
     */
    public void log(String text) {
        Date now = new Date();

        // The date is added on top of the timestamp the handler records.
        String msg = now.toString() + " " + text + "\n";
        logger.info(msg);
    }

    /**
     * Log an exception and its stack trace to the log file.
     *
     * @param ex
     */
    public void log(Exception ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        String stacktrace = sw.toString();

        Date now = new Date();

        String msg = now.toString() + " " + ex.toString() + "\n" + stacktrace + "\n";
        logger.info(msg);
    }

}

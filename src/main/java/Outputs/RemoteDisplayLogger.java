/*
 * Writes version-tagged, timestamped log entries for the remote display through one shared
 * java.util.logging logger backed by a rotating file. getInstance creates the instance on first
 * use, and the constructor opens the file handler and logs a startup line.
 */
package Outputs;

import RemoteDisplay.Common.Configuration;

import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class RemoteDisplayLogger {
    private Logger logger;

    private static RemoteDisplayLogger thisInstance = null;
    private static String version = "";

    public static RemoteDisplayLogger getInstance () {
        if (thisInstance == null)
            thisInstance = new RemoteDisplayLogger ();
        return thisInstance;
    }

//*********************************************************************************************************
    public RemoteDisplayLogger() {

        try {
            Configuration config = new Configuration ();
            version = config.getVersion ();
            boolean append = true;
            logger = Logger.getLogger("remoteDisplayLog");
            // Rotates across two files of at most 65536 bytes each and appends to existing ones;
            // FileHandler's default formatter writes XML records.
            FileHandler fh = new FileHandler("remoteDisplayLog.xml", 65536, 2, append);
            logger.addHandler(fh);
            this.log("startup of logger");
        } catch (IOException e) {
            // If the file cannot be opened, the logger is still assigned, so log calls keep
            // working through its parent handlers.
            System.out.println("Log file not opened, entries go to the console: " + e);
        }
    }
//*********************************************************************************************************
    public void log(String text) {

        Date date = new Date();

        StringBuilder msg = new StringBuilder ();

        msg.append ("\nVersion - " + version + "\n");
        msg.append (date.toString () + "\n");
        msg.append(text + "\n");
        logger.info(msg.toString ());
    }
//*********************************************************************************************************
}

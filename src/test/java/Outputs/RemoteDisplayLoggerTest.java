/*
 * Logs one line through the remote display logger singleton and expects the first log file to hold
 * the version header and that line.
 */
package Outputs;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.Utility;
import org.junit.jupiter.api.Test;

class RemoteDisplayLoggerTest {

    @Test
    void logWritesTheTextWithTheVersionLine() {
        // The nanoTime suffix keeps the text unique, so a match cannot come from an earlier run's
        // log.
        String text = "display 3 connected " + System.nanoTime();
        RemoteDisplayLogger.getInstance().log(text);
        String log = Utility.getXml("remoteDisplayLog.xml.0");
        assertTrue(log.contains("Version - 1.0\n") && log.contains(text), log);
    }
}

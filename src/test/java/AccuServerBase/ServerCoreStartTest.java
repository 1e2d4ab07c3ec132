/*
 * Checks how ServerCore starts from the config file at ServerCore.CONFIG_FILE, and what it sets up
 * as it does. The start helper writes the config, captures everything printed during startServer,
 * and returns that text, so tests can check both the core's state and its monitor messages. Tests
 * cover applied settings, loaded and skipped modules, a restart that re-reads the file, literal
 * and image lookups, and loggers whose files cannot be opened. Every test rewrites the same config
 * file, so each one writes its own config before starting.
 */
package AccuServerBase;

import static org.junit.jupiter.api.Assertions.*;

import LorlaRia.*;
import Outputs.RemoteDisplayLogger;
import Outputs.TimeClockPrinter;
import VallaNor.VallaNorLogger;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class ServerCoreStartTest {

    /**
     * Writes the config before startServer, because startup reads that file, and returns all text
     * printed during startup.
     */
    private String start(ServerCore core, String config) throws Exception {
        Utility.writeXml(ServerCore.CONFIG_FILE, config);
        PrintStream out = System.out;
        ByteArrayOutputStream monitor = new ByteArrayOutputStream();
        // Autoflush is on and UTF-8 is used both when printing and when reading the buffer, so
        // each line is in the buffer and non-ASCII text survives the round trip.
        System.setOut(new PrintStream(monitor, true, "UTF-8"));
        try {
            core.startServer();
        } finally {
            // Restoring System.out in finally keeps later output on the console even when
            // startServer throws.
            System.setOut(out);
        }
        return monitor.toString("UTF-8");
    }

    @Test
    void startAppliesSettingsStartsKnownModulesAndSkipsUnknownOnes() throws Exception {
        ServerCore core = new ServerCore();
        // The Printer value is unquoted and holds a space, and the assertions below expect "EPSON
        // TM-T88" whole. The first module has no Name and is expected to be reported and skipped,
        // not to stop startup.
        String monitor = start(core,
                "<Settings Country=IL DebugLog=false TipsTenderCode=TT1></Settings>\r\n"
                + "<Module Other=1>Security.UserSecurityHandler</Module>\r\n"
                + "<Module Name=Clock Printer=EPSON TM-T88 POSType=Server Template=clock.xml PageWidth=40>Outputs.TimeClockPrinter</Module>\r\n");

        assertEquals("IL", core.getCountry());
        assertEquals("TT1", core.getTipsTenderCode());
        assertTrue(monitor.contains("Setting Country = IL"), monitor);
        assertTrue(monitor.contains("Module Security.UserSecurityHandler is not in this build - skipped"), monitor);
        assertTrue(monitor.contains("Module Outputs.TimeClockPrinter started"), monitor);

        // Only the loaded module lands in core.modules, so index 0 is the TimeClockPrinter, with
        // its Name, Printer and POSType attributes applied.
        assertEquals(1, core.modules.size());
        TimeClockPrinter printer = (TimeClockPrinter) core.modules.get(0);
        assertEquals("Clock", printer.getName());
        assertEquals("EPSON TM-T88", printer.printerName);
        assertEquals("Server", printer.getPOSType());
        // The config sets nothing about login blocking, so the default must be false.
        assertFalse(core.isBlockLogin());
    }

    @Test
    void restartReadsTheConfigAgain() throws Exception {
        ServerCore core = new ServerCore();
        start(core, "<Settings Country=US></Settings>\r\n<Module Name=A>Outputs.TimeClockPrinter</Module>\r\n");
        // The second config has no Module lines, so an emptied module list after the restart shows
        // the file was read again and the old modules dropped.
        Utility.writeXml(ServerCore.CONFIG_FILE, "<Settings Country=IL></Settings>\r\n");
        core.restartAccuServer();

        assertEquals("IL", core.getCountry());
        assertTrue(core.modules.isEmpty());
    }

    @Test
    void literalsFallBackToTheKeyAndShippedImagesLoad() {
        ServerCore core = new ServerCore();
        // With no translation loaded, a literal comes back as its own key.
        assertEquals("Employee Clock In", core.getLiteral("Employee Clock In"));
        // Each name must resolve as a resource on the classpath; a null result fails with the
        // image name as the message.
        for (String image : new String[] {"Server-Config-BACK.jpg", "exit-rect-106-but.aci", "Yes.png"}) {
            assertNotNull(core.getImage(image), image);
        }
        assertNotNull(Utility.readImageFromJar("accupos-icon-server.png"));
    }

    @Test
    void aLoggerWhoseFileCannotBeOpenedStillTakesEntries() {
        ServerCore core = new ServerCore();
        // Calling each getInstance first makes the running loggers open their files, which the new
        // instances below then collide with.
        AccuServerLogger.getInstance(core);
        AccuServerTransactionLogger.getInstance(core);
        AccuServerDebugLogger.getInstance(core);
        AccuServerAuditTrailLogger.getInstance(core);
        RemoteDisplayLogger.getInstance();
        VallaNorLogger.getInstance("1.0");
        // The running loggers hold their files, so a second logger opens "<file>.1": a folder of that name blocks it.
        File[] blocked = {new File("accuServerLog.xml.0.1"), new File("accuServerTransactionLog.xml.1"), new File("accuServerDebugLog.xml.0.1"),
                new File("accuServerAuditTrailLog.xml.0.1"), new File("remoteDisplayLog.xml.0.1"), new File("vallaNorExportLog.xml.0.1")};
        for (File folder : blocked) {
            // mkdir returns false when a folder is left over from an earlier run; isDirectory
            // accepts that case.
            assertTrue(folder.mkdir() || folder.isDirectory(), folder.getName());
        }
        try {
            // Each new logger's path is a directory, yet constructing it and logging must not
            // throw.
            assertDoesNotThrow(() -> new AccuServerLogger(core).log("entry"));
            assertDoesNotThrow(() -> new AccuServerTransactionLogger(core).log("entry"));
            assertDoesNotThrow(() -> new AccuServerDebugLogger(core).log("entry"));
            assertDoesNotThrow(() -> new AccuServerAuditTrailLogger(core).log("entry"));
            assertDoesNotThrow(() -> new RemoteDisplayLogger().log("entry"));
            assertDoesNotThrow(() -> new VallaNorLogger("1.0").log("entry"));
        } finally {
            for (File folder : blocked) {
                // Deleting in finally keeps the empty folders from blocking later runs even when
                // an assertion fails.
                folder.delete();
            }
        }
    }
}

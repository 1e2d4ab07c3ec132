package AccuServerBase;

import static org.junit.jupiter.api.Assertions.*;

import Outputs.TimeClockPrinter;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class ServerCoreStartTest {

    private String start(ServerCore core, String config) throws Exception {
        Utility.writeXml(ServerCore.CONFIG_FILE, config);
        PrintStream out = System.out;
        ByteArrayOutputStream monitor = new ByteArrayOutputStream();
        System.setOut(new PrintStream(monitor, true, "UTF-8"));
        try {
            core.startServer();
        } finally {
            System.setOut(out);
        }
        return monitor.toString("UTF-8");
    }

    @Test
    void startAppliesSettingsStartsKnownModulesAndSkipsUnknownOnes() throws Exception {
        ServerCore core = new ServerCore();
        String monitor = start(core,
                "<Settings Country=IL DebugLog=false TipsTenderCode=TT1></Settings>\r\n"
                + "<Module Other=1>Security.UserSecurityHandler</Module>\r\n"
                + "<Module Name=Clock Printer=EPSON TM-T88 POSType=Server Template=clock.xml PageWidth=40>Outputs.TimeClockPrinter</Module>\r\n");

        assertEquals("IL", core.getCountry());
        assertEquals("TT1", core.getTipsTenderCode());
        assertTrue(monitor.contains("Setting Country = IL"), monitor);
        assertTrue(monitor.contains("Module Security.UserSecurityHandler is not in this build - skipped"), monitor);
        assertTrue(monitor.contains("Module Outputs.TimeClockPrinter started"), monitor);

        assertEquals(1, core.modules.size());
        TimeClockPrinter printer = (TimeClockPrinter) core.modules.get(0);
        assertEquals("Clock", printer.getName());
        assertEquals("EPSON TM-T88", printer.printerName);
        assertEquals("Server", printer.getPOSType());
        assertFalse(core.isBlockLogin());
    }

    @Test
    void restartReadsTheConfigAgain() throws Exception {
        ServerCore core = new ServerCore();
        start(core, "<Settings Country=US></Settings>\r\n<Module Name=A>Outputs.TimeClockPrinter</Module>\r\n");
        Utility.writeXml(ServerCore.CONFIG_FILE, "<Settings Country=IL></Settings>\r\n");
        core.restartAccuServer();

        assertEquals("IL", core.getCountry());
        assertTrue(core.modules.isEmpty());
    }

    @Test
    void literalsFallBackToTheKeyAndShippedImagesLoad() {
        ServerCore core = new ServerCore();
        assertEquals("Employee Clock In", core.getLiteral("Employee Clock In"));
        for (String image : new String[] {"Server-Config-BACK.jpg", "exit-rect-106-but.aci", "Yes.png"}) {
            assertNotNull(core.getImage(image), image);
        }
        assertNotNull(Utility.readImageFromJar("accupos-icon-server.png"));
    }
}

/*
 * Drives ServerConfigScreen, its printer editor EditPrinterSetupScreen and SetupDataReceiverScreen
 * through their Swing controls, against one ServerCore started once for the class. start writes a
 * config file, starts the server with its output silenced and inserts the users, item and VAT code
 * that the dialogs look up. Tests write a config, open a screen, answer its prompts and press its
 * buttons. The helpers run every component change on the event thread and queue any action that
 * opens a modal dialog, then poll with await until the expected window or state shows. Each test
 * ends by checking the config file that the screen wrote or left unchanged.
 */
package JalviNia;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import POSDataObjects.PrinterConfigSetup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import standins.SetupServerStandIn;

/**
 * The configuration dialogs driven as a user would (under Xvfb): the password prompt, the tabs, the printer editor,
 * Exit/Cancel and the restart offer, and the setup download from the setup server stand-in.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ConfigurationDialogsTest {
    /**
     * The database file; start deletes it so each run begins with a new database.
     */
    static final String DB = "dialogs-test.accdb";
    /**
     * One server core shared by every test; all screens open against it, and the setup download
     * restarts it.
     */
    static final ServerCore core = new ServerCore();
    /**
     * The web server's port, chosen in start; the setup test checks the restarted server still
     * listens on it.
     */
    static int webPort;
    /**
     * The database and web server module lines, reused in the configs tests write so the server
     * keeps these modules.
     */
    static String dataLine, webLine;

    @BeforeAll
    static void start() throws Exception {
        // Removes any database left by an earlier run so that the inserts below start from empty
        // tables.
        new File(DB).delete();
        // A socket on port 0 gets a free port and is closed at once, so the web server can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            webPort = free.getLocalPort();
        }
        dataLine = "<Module dbDriver=Standard MsAccessPath=" + DB + ">AccuServerDataAccess.POSDataAccess</Module>\r\n";
        webLine = "<Module Port=" + webPort + " Secure=false>QuameNix.AccuServerWebServer</Module>\r\n";
        // startServer starts from this config.
        Utility.writeXml(ServerCore.CONFIG_FILE, "<Settings Country=US></Settings>\r\n" + dataLine + webLine);
        PrintStream out = System.out;
        // Start-up output goes to a discarded buffer; the finally restores System.out even if the
        // start fails.
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            core.startServer();
        } finally {
            System.setOut(out);
        }
        // admin (1234) may open the settings and clerk (5678) is refused, as the first test
        // checks; TIP's sales account 4000 and VAT code V1 are values the tabs offer in their
        // boxes.
        for (String sql : new String[] {"INSERT INTO users (id, [password], access) VALUES ('admin', '1234', 65)",
                "INSERT INTO users (id, [password], access) VALUES ('clerk', '5678', 1)",
                "INSERT INTO items (code, salesAccount) VALUES ('TIP', '4000')",
                "INSERT INTO vatcodes (code, description, rate) VALUES ('V1', 'Standard', 17)"}) {
            core.getDatabaseConnection().createStatement().execute(sql);
        }
    }

    // Driving Swing: every change runs on the event thread; what opens a modal dialog is queued, and the test waits.

    static <T> T onEdt(Callable<T> call) throws Exception {
        // A one-slot array carries the result out of the lambda, which cannot assign a local
        // variable.
        Object[] result = new Object[1];
        // invokeAndWait blocks until the call has run on the event thread; it throws an Error when
        // called from that thread, so these helpers are for the test thread only.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                // Checked exceptions are wrapped, and invokeAndWait then hands them to the test as
                // an InvocationTargetException.
                throw new RuntimeException(e);
            }
        });
        // The cast is unchecked: a wrong T fails only where the caller uses the value.
        return (T) result[0];
    }

    /**
     * Runs an action on the event thread and waits for it to finish.
     */
    static void run(Runnable action) throws Exception {
        onEdt(() -> {
            action.run();
            return null;
        });
    }

    static <T> T await(Supplier<T> found) throws Exception {
        // 600 tries 50 ms apart give the 30 seconds named in the error; each check runs on the
        // event thread.
        for (int i = 0; i < 600; i++) {
            T value = onEdt(found::get);
            // Both null and FALSE mean not yet, so one helper can wait for a component to appear
            // or for a condition to become true; any other value, TRUE included, is returned.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("not seen in 30 s");
    }

    static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Depth-first over the whole tree below container; a match that is itself a container is
        // still searched, so nested matches come back too, in tree order.
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }

    /** The shown option pane whose message holds the text. */
    static JOptionPane pane(String text) throws Exception {
        // Searches every showing JDialog; wrapping the message in an array lets deepToString print
        // an Object[] message element by element, so text in any part of it matches.
        return await(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog)
                .flatMap(w -> find((Container) w, JOptionPane.class).stream())
                .filter(p -> Arrays.deepToString(new Object[] {p.getMessage()}).contains(text)).findFirst().orElse(null));
    }

    static void click(Container container, String text) throws Exception {
        // Takes the first button in tree order whose text equals text exactly; if there is none,
        // get throws and the test fails.
        AbstractButton button = onEdt(() -> find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText()))
                .findFirst().get());
        // Queued rather than run through invokeAndWait, because the click may open a modal dialog
        // whose event loop would keep invokeAndWait from returning.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** The image buttons of a screen, left to right: [Remove,] Cancel, Exit. */
    static void imageButton(Container screen, int fromRight) throws Exception {
        List<JButton> buttons = onEdt(() -> find(screen, JButton.class));
        // Only visible buttons with an icon count, sorted left to right; fromRight 0 is the
        // rightmost. With Remove, Cancel and Exit showing, fromRight 2 gives index 3 - 1 - 2 = 0,
        // which is Remove.
        buttons.removeIf(b -> b.getIcon() == null || !b.isVisible());
        buttons.sort(Comparator.comparingInt(Component::getX));
        JButton button = buttons.get(buttons.size() - 1 - fromRight);
        SwingUtilities.invokeLater(button::doClick);
    }

    static void type(JTextField field, String text) throws Exception {
        run(() -> {
            // Sets the text, then sends a key press so the field's key listeners run as they would
            // for typing; the address test relies on this to raise restartRequired.
            field.setText(text);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
        });
    }

    /** Opens the config screen and answers the password prompt. */
    static ServerConfigScreen openConfig(String config, String password) throws Exception {
        Utility.writeXml(ServerCore.CONFIG_FILE, config);
        // Built on the event thread; displayScreen is queued because it shows modal dialogs,
        // starting with the password prompt, and would block.
        ServerConfigScreen screen = onEdt(() -> new ServerConfigScreen(null, true, core));
        SwingUtilities.invokeLater(screen::displayScreen);
        // Waits for the prompt, then puts the password into its only password field.
        JOptionPane prompt = pane("Enter Password");
        run(() -> find(prompt, JPasswordField.class).get(0).setText(password));
        click(prompt, "OK");
        return screen;
    }

    static ServerConfigScreen openAsAdmin(String config) throws Exception {
        // 1234 is admin's password from start.
        ServerConfigScreen screen = openConfig(config, "1234");
        // Waits until the screen itself shows, after the prompt has closed.
        await(screen::isShowing);
        return screen;
    }

    /** Exit saves; the printers and the edits made here need the restart, which is declined. */
    static String exitAndDeclineRestart(ServerConfigScreen screen) throws Exception {
        // fromRight 0 is Exit.
        imageButton(screen, 0);
        // Declines the restart; the test waits for the screen to be disposed before reading the
        // file it saved.
        click(pane("Restart AccuServer?"), "Cancel");
        await(() -> !screen.isDisplayable());
        return Utility.getXml(ServerCore.CONFIG_FILE);
    }

    static List<String> lines(String config) {
        // Splits on CRLF or LF and strips the whitespace around each break, so line endings and
        // padding don't affect comparisons; "a \r\n b\r\n" gives [a, b].
        return Arrays.asList(config.trim().split("\\s*\\r?\\n\\s*"));
    }

    @Test
    void thePasswordPromptLetsOnlyAUserWithTheSettingsRightInAndCancelLeavesTheFile() throws Exception {
        String config = "<Settings Country=US></Settings>\r\n" + dataLine;
        // 0000 matches no user.
        openConfig(config, "0000");
        click(pane("Invalid User Login"), "OK");
        // clerk's password: a known user without the settings right.
        openConfig(config, "5678");
        click(pane("You do not have access to update Server Settings"), "OK");

        ServerConfigScreen screen = openAsAdmin(config);
        // The seven tabs in order; the printers test relies on Printers being index 3.
        assertEquals(List.of("Main Settings", "Database", "Server Options", "Printers", "Outputs", "Card Handler", "Optional"),
                onEdt(() -> { List<String> tabs = new ArrayList<String>();
                    for (int i = 0; i < screen.tabbedPane.getTabCount(); i++) tabs.add(screen.tabbedPane.getTitleAt(i));
                    return tabs; }));
        // An edit that Cancel must throw away.
        run(() -> screen.hasAd2POSServiceCheckBox.doClick());
        // fromRight 1 is Cancel.
        imageButton(screen, 1);
        await(() -> !screen.isDisplayable());
        // The file is exactly the config written before the screen opened.
        assertEquals(config, Utility.getXml(ServerCore.CONFIG_FILE));
    }

    @Test
    void aConfigLoadsIntoTheTabsAndExitSavesTheEditsAndOffersTheRestart() throws Exception {
        // A config that touches every tab, each module with its own attributes, to check that each
        // value loads into its control.
        String config = "<Settings Country=IL AutoUpdates=true DebugLog=false SetupServerUrl=http://127.0.0.1:9/setup></Settings>\r\n"
                + "<Module port=7000 secure=true>AlleLix.AccuServerSocketConnector</Module>\r\n"
                + "<Module>Security.UserSecurityHandler</Module>\r\n"
                + "<Module CarryOutTaxCode=V1>TorroRio.TorroRioOntario</Module>\r\n" + dataLine
                + "<Module Port=2150 Secure=false ShowGraphs=false SessionTimeout=20 DateFormat=dd/MM/yyyy DateTimeFormat=dd/MM/yyyy HH:mm>QuameNix.AccuServerWebServer</Module>\r\n"
                + "<Module EmailSubject=Your receipt EmailSignature=true PoweredByAccuPOS=true>Outputs.EmailReceipt</Module>\r\n"
                + "<Module ResId=R1 PosId=P1 Debug=false>DalneNia.CibusCardHandler</Module>\r\n"
                + "<Module UserName=pos1 UserPassword=secret ResId=R2 Vendor=V9 Debug=true>DalneNia.TenbisCardHandler</Module>\r\n"
                + "<Module Name=Clock Printer=EPSON POSType=PC Template=clock.xml>Outputs.TimeClockPrinter</Module>\r\n"
                + "<Module MerchantId=L1 Location=Main CompReason=Loyalty>CustomerHandlers.LoyaltyHandler</Module>\r\n";
        ServerConfigScreen s = openAsAdmin(config);
        // Control values in the order of the modules above; the tax calculator box shows
        // TorroRioOntario, the class name without its package.
        assertEquals(List.of("IL", true, "7000", true, "TorroRioOntario", "V1", "2150", false, "20", "dd/MM/yyyy",
                "Your receipt", true, "R1", true, "V9", true, true, "L1"),
                onEdt(() -> List.of(s.countryCodeBox.getSelectedItem(), s.autoUpdatesCheckBox.isSelected(), s.socketPortEdit.getText(),
                        s.secureLoginCheckBox.isSelected(), s.taxCalculatorTypeBox.getSelectedItem(), s.carryOutTaxCodeBox.getSelectedItem(),
                        s.webServerPortEdit.getText(), s.webServerShowGraphsCheckBox.isSelected(), s.webServerSessionTimeoutEdit.getText(),
                        s.dateFormatBox.getSelectedItem(), s.emailSubjectEdit.getText(), s.hasCibusCardHandlerCheckBox.isSelected(),
                        s.cibusResIdEdit.getText(), s.hasTenbisCardHandlerCheckBox.isSelected(), s.tenbisVendorEdit.getText(),
                        s.tenbisDebugCheckBox.isSelected(), s.hasLoyaltyHandlerCheckBox.isSelected(), s.loyaltyMerchantIdEdit.getText())));

        run(() -> {
            // Turns on the Ad2POS service with merchant M7, changes the Cibus POS ID and the
            // session timeout, and creates a tips tender with GL account 4000 through the tip
            // tender button.
            s.hasAd2POSServiceCheckBox.doClick();
            s.ad2MerchantIdEdit.setText("M7");
            s.cibusPosIdEdit.setText("P2");
            s.webServerSessionTimeoutEdit.setText("30");
            s.tipTenderButton.doClick();
            s.tipsGLAccountBox.setSelectedItem("4000");
        });
        // OK is looked up in the screen's own component tree and confirms the tips tender.
        click(s, "OK");
        // Waits for the new tender's label before exiting.
        await(() -> s.tipTenderCodeLabel.getText().equals("Tips Tender"));
        String saved = exitAndDeclineRestart(s);

        // The tender that the screen created is stored in the core with the chosen GL account.
        String tips = core.getTipsTenderCode();
        assertEquals("4000", core.getTenderCode(tips).glAccount);
        // Save rewrites every line: the settings gain defaults such as RemoveFoodService=false
        // plus the new TipsTenderCode, the database and web server lines gain their default
        // options, edited values replace old ones, the time clock printer line is dropped and the
        // newly enabled Ad2POS module is appended last.
        assertEquals(List.of("<Settings Country=IL AutoUpdates=true DebugLog=false SetupServerUrl=http://127.0.0.1:9/setup RemoveFoodService=false PrintReportsRTL=false TipsTenderCode=" + tips + "></Settings>",
                "<Module port=7000 secure=true>AlleLix.AccuServerSocketConnector</Module>",
                "<Module>Security.UserSecurityHandler</Module>",
                "<Module CarryOutTaxCode=V1>TorroRio.TorroRioOntario</Module>",
                "<Module dbDriver=Standard MsAccessPath=" + DB + " VerifyOrders=false ClearCustomersOnClosedSales=false>AccuServerDataAccess.POSDataAccess</Module>",
                "<Module Port=2150 Secure=false ShowGraphs=false SessionTimeout=30 DateFormat=dd/MM/yyyy DateTimeFormat=dd/MM/yyyy HH:mm TimeFormatDecimal=false>QuameNix.AccuServerWebServer</Module>",
                "<Module EmailSubject=Your receipt EmailSignature=true PoweredByAccuPOS=true>Outputs.EmailReceipt</Module>",
                "<Module ResId=R1 PosId=P2 Debug=false>DalneNia.CibusCardHandler</Module>",
                "<Module UserName=pos1 UserPassword=secret ResId=R2 Vendor=V9 Debug=true>DalneNia.TenbisCardHandler</Module>",
                "<Module MerchantId=L1 Location=Main CompReason=Loyalty>CustomerHandlers.LoyaltyHandler</Module>",
                "<Module MerchantId=M7>DataHandlers.Ad2POSWebServiceClient</Module>"), lines(saved));
    }

    @Test
    void printersAddedEditedAndRemovedAreExactlyThePrintersSaved() throws Exception {
        // Two order printers, Kitchen2 and Kitchen, and one shift printer, Office.
        ServerConfigScreen s = openAsAdmin("<Settings Country=US></Settings>\r\n" + dataLine
                + "<Module Name=Kitchen2 Printer=EPSON POSType=PC Template=k2.xml>Outputs.ClientOrderPrinter</Module>\r\n"
                + "<Module Name=Kitchen Printer=EPSON POSType=PC Template=kitchen.xml PageWidth=40 PoweredByAccuPOS=true>Outputs.ClientOrderPrinter</Module>\r\n"
                + "<Module Name=Office Printer=HP POSType=Server ServerTemplate=server.xml ReadResetTemplate=reset.xml>Outputs.ShiftReportPrinter</Module>\r\n");
        // Index 3 is the Printers tab.
        run(() -> s.tabbedPane.setSelectedIndex(3));

        // A new printer left with Cancel after a refused Exit adds nothing.
        click(s, "Add New Order Printer");
        // An editor with no POS name: Exit is refused with a message, Cancel then closes it, and
        // there are still two order printers.
        EditPrinterSetupScreen empty = editor();
        imageButton(empty, 0);
        click(pane("Printer POS Name must be defined."), "OK");
        imageButton(empty, 1);
        await(() -> !empty.isDisplayable());
        assertEquals(2, s.printerSetups.size());

        // Bar: a VAT order printer with its own template, a width of 42 and a first tip percentage
        // of 15.
        addPrinter(s, "Add New Order Printer", editor -> {
            editor.printerTypeBox.setSelectedItem("ClientOrderPrinterVat");
            editor.printerTemplateEdit.setText("bar.xml");
            editor.printWidthEdit.setText("42");
            editor.printLengthEdit.setText("6.5");
            editor.tipPercentagesEdit[0].setText("15");
            // The length set just before reads back empty, and the saved Bar line has no length
            // either.
            assertEquals("", editor.printLengthEdit.getText());
        }, "Bar", "Star");
        // Back: a second shift printer next to Office.
        addPrinter(s, "Add New Shift Printer", editor -> {
            editor.serverTemplateEdit.setText("server.xml");
            editor.resetTemplateEdit.setText("reset.xml");
        }, "Back", "Brother");
        // Waits for the editor's Exit to reach the shift list.
        await(() -> s.shiftPrinterSetups.size() == 2);

        // Row 1 is Kitchen.
        press(s.printerList, 1);
        EditPrinterSetupScreen kitchen = editor();
        // Entered through type so that the editor's key listeners see the change.
        type(kitchen.printerNameEdit, "EPSON TM-T20");
        imageButton(kitchen, 0);
        // The new name reaches the same row of printerSetups.
        await(() -> ((PrinterConfigSetup) s.printerSetups.get(1)).printerName.equals("EPSON TM-T20"));
        // Row 0 of the shift list is Office; fromRight 2 in its editor is Remove.
        press(s.shiftPrinterList, 0);
        imageButton(editor(), 2);
        await(() -> s.shiftPrinterSetups.size() == 1);

        String saved = exitAndDeclineRestart(s);
        Vector<Hashtable<String, String>> parameters = new Vector<Hashtable<String, String>>();
        // getElementList fills parameters in step with modules, so index i of both lists describes
        // the same Module line.
        Vector<String> modules = Utility.getElementList("Module", saved, parameters);
        List<String> printers = new ArrayList<String>();
        for (int i = 0; i < modules.size(); i++) {
            // Any module whose class name contains Printer is listed with its Name and Printer
            // attributes.
            if (modules.get(i).contains("Printer")) printers.add(modules.get(i) + " " + parameters.get(i).get("Name") + " " + parameters.get(i).get("Printer"));
        }
        // Kitchen2 is unchanged, Kitchen renamed, Bar added under its VAT class, Back added and
        // Office removed; the empty editor added nothing.
        assertEquals(List.of("Outputs.ClientOrderPrinter Kitchen2 EPSON", "Outputs.ClientOrderPrinter Kitchen EPSON TM-T20", "Outputs.ClientOrderPrinterVat Bar Star",
                "Outputs.ShiftReportPrinter Back Brother"), printers);
        // Bar's full saved line: fields left untouched are written with the editor's defaults.
        assertTrue(saved.contains("<Module Name=Bar Printer=Star POSType=PC Template=bar.xml SummarizeItems=false SummarizeTaxes=false PageWidth=42 TipPercent1=15 PoweredByAccuPOS=true>Outputs.ClientOrderPrinterVat</Module>"), saved);
    }

    @Test
    void anEditedAddressAsksForTheRestartAndAnEmptiedCarryOutTaxCodeBoxKeepsTheSavedCode() throws Exception {
        // A carry-out tax code and an exception email address.
        ServerConfigScreen s = openAsAdmin("<Settings Country=US></Settings>\r\n" + dataLine
                + "<Module CarryOutTaxCode=V1>TorroRio.TorroRioOntario</Module>\r\n<Module Email=a@x.com>Outputs.EmailException</Module>\r\n");
        // Layout check: the bottom of the database password field, y plus height, lies within the
        // SQL Express panel.
        assertTrue(onEdt(() -> s.databasePasswordEdit.getY() + s.databasePasswordEdit.getHeight() <= s.sqlExpressPanel.getHeight()));
        // Turning on the post-auth handler makes its email field usable.
        run(() -> s.hasCardPostAuthHandlerCheckBox.doClick());
        // For each address, the tab holding it (two levels above the field) is shown and
        // restartRequired is cleared; typing must then set it again.
        for (JTextField address : new JTextField[] {s.postAuthEmailEdit[0], s.emailExceptionsEdit[0]}) {
            run(() -> {
                s.tabbedPane.setSelectedComponent(address.getParent().getParent());
                s.restartRequired = false;
            });
            type(address, "ops@x.com");
            assertTrue(onEdt(() -> s.restartRequired));
        }
        run(() -> {
            // Switching to TorroRio and back to TorroRioOntario is how the test empties the
            // carry-out tax code box; the saved line must still carry V1.
            s.taxCalculatorTypeBox.setSelectedItem("TorroRio");
            s.taxCalculatorTypeBox.setSelectedItem("TorroRioOntario");
        });
        List<String> saved = lines(exitAndDeclineRestart(s));
        // Both lines must be present: V1 kept and the typed address saved.
        assertTrue(saved.contains("<Module CarryOutTaxCode=V1>TorroRio.TorroRioOntario</Module>") && saved.contains("<Module Email=ops@x.com>Outputs.EmailException</Module>"),
                saved.toString());
    }

    /** Add New ...: the editor opens, is filled and left with Exit. */
    static void addPrinter(ServerConfigScreen s, String button, Consumer<EditPrinterSetupScreen> fill, String posName, String printer)
            throws Exception {
        // Opens the editor with the named button, sets the POS name and printer and lets the test
        // fill in the rest in a single event-thread step, then presses Exit.
        click(s, button);
        EditPrinterSetupScreen editor = editor();
        run(() -> {
            editor.posPrinterNameEdit.setText(posName);
            editor.printerNameEdit.setText(printer);
            fill.accept(editor);
        });
        imageButton(editor, 0);
    }

    static EditPrinterSetupScreen editor() throws Exception {
        // The first showing editor window; await retries until one is up.
        return await(() -> (EditPrinterSetupScreen) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof EditPrinterSetupScreen && w.isShowing()).findFirst().orElse(null));
    }

    /** A press on a printer row opens its editor. */
    static void press(JList list, int row) {
        // Queued because the press opens the modal editor; the row is selected first, and the
        // press lands 5 pixels inside its cell so it hits that row.
        SwingUtilities.invokeLater(() -> {
            list.setSelectedIndex(row);
            java.awt.Rectangle cell = list.getCellBounds(row, row);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1, false));
        });
    }

    @Test
    void loadingNamesAfterTheirNineCharacterPrefixesAndATimeClockPrinterWithoutTheLicenceLosesNoModule() throws Exception {
        // Modules loaded by name: the plain TorroRio calculator, gift card, post-auth, eConduit,
        // the VallaNor integrator, a time clock printer and Como loyalty.
        String config = "<Settings Country=US></Settings>\r\n" + dataLine
                + "<Module CarryOutNontaxable=true>TorroRio.TorroRio</Module>\r\n"
                + "<Module>DalneNia.GiftCardHandler</Module>\r\n"
                + "<Module Email=ops@x.com>DalneNia.CardPostAuthProcessor</Module>\r\n"
                + "<Module Debug=true>DalneNia.EConduitCardHandler</Module>\r\n"
                + "<Module integrationPath=C:\\accupos>VallaNor.VallaNor</Module>\r\n"
                + "<Module Name=Clock Printer=EPSON POSType=PC Template=clock.xml>Outputs.TimeClockPrinter</Module>\r\n"
                + "<Module MerchantId=C1 Location=Main UsePoints=true>CustomerHandlers.ComoLoyaltyHandler</Module>\r\n";
        ServerConfigScreen s = openAsAdmin(config);
        // TorroRio loads as itself rather than as TorroRioOntario, and the plain card handler box
        // stays off because no DalneNia.CardHandler line is given.
        assertEquals(List.of("TorroRio", true, false, true, true, "ops@x.com", true, true, true, "C1", true),
                onEdt(() -> List.of(s.taxCalculatorTypeBox.getSelectedItem(), s.carryOutNotTaxableCheckBox.isSelected(),
                        s.hasCardHandlerCheckBox.isSelected(), s.hasGiftCardHandlerCheckBox.isSelected(),
                        s.hasCardPostAuthHandlerCheckBox.isSelected(), s.postAuthEmailEdit[0].getText(),
                        s.hasEConduitCardHandlerCheckBox.isSelected(), s.eConduitDebugCheckBox.isSelected(),
                        s.hasComoLoyaltyCheckBox.isSelected(), s.comoLoyaltyMerchantIdEdit.getText(), s.useComoPointsCheckBox.isSelected())));
        // Without the licence these parts are not built, so the fields stay null.
        assertNull(s.accuShiftPanel);
        assertNull(s.hasAccountingCheckBox);

        // Exit with no edits closes the screen without the restart offer that
        // exitAndDeclineRestart answers.
        imageButton(s, 0);
        await(() -> !s.isDisplayable());
        List<String> saved = lines(Utility.getXml(ServerCore.CONFIG_FILE));
        // Each kept module must appear on exactly one line; the trailing < matches the class name
        // exactly, so TorroRio.TorroRio< cannot match TorroRio.TorroRioOntario<.
        for (String kept : new String[] {"TorroRio.TorroRio<", "DalneNia.GiftCardHandler<", "DalneNia.CardPostAuthProcessor<",
                "DalneNia.EConduitCardHandler<", "CustomerHandlers.ComoLoyaltyHandler<"}) {
            assertEquals(1, saved.stream().filter(line -> line.contains(kept)).count(), kept + " in " + saved);
        }
        // The integrator and AccuShift's time clock are licence-gated: Save takes them out.
        assertFalse(saved.toString().contains("DalneNia.CardHandler<") || saved.toString().contains("VallaNor.")
                || saved.toString().contains("Outputs.TimeClockPrinter"), saved.toString());
    }

    // The setup download

    static final String DOWNLOADED = "<Settings Country=IL></Settings>\r\n";

    /** Opens the setup screen, says Yes, sends the serial number and password and returns the texts of the answer. */
    static SetupDataReceiverScreen setup(int port, String serialNumber, String password) throws Exception {
        // Points the setup URL at the given port on localhost and keeps the database and web
        // server lines.
        Utility.writeXml(ServerCore.CONFIG_FILE, "<Settings Country=US SetupServerUrl=http://127.0.0.1:" + port + "/setup></Settings>\r\n"
                + dataLine + webLine);
        // Built on the event thread and shown through a queued call; the test then waits for its
        // dialog.
        SetupDataReceiverScreen screen = onEdt(() -> new SetupDataReceiverScreen(core));
        SwingUtilities.invokeLater(screen::displayScreen);
        await(() -> screen.setupDataDialog != null && screen.setupDataDialog.isShowing());
        // Yes on the opening question.
        imageLabel(screen, 0);
        // The serial number and password fields exist only after Yes.
        await(() -> screen.serialNumberField != null);
        run(() -> {
            screen.serialNumberField.setText(serialNumber);
            screen.passwordField.setText(password);
        });
        // Accept sends the serial number and password.
        imageLabel(screen, 0);
        // Finished once neither the waiting text nor the form's Serial Number label is shown,
        // which means the answer is on screen.
        await(() -> !texts(screen).contains("Please wait ...") && !texts(screen).contains("Serial Number:"));
        return screen;
    }

    static List<String> texts(SetupDataReceiverScreen screen) {
        List<String> texts = new ArrayList<String>();
        // Only labels with non-empty text count; icon-only labels have none.
        for (JLabel label : find(screen.downloadPanel, JLabel.class)) {
            if (label.getText() != null && !label.getText().isEmpty()) texts.add(label.getText());
        }
        return texts;
    }

    /** Presses an image label of the setup screen: 0 is the right one (Yes, Accept, Okay). */
    static void imageLabel(SetupDataReceiverScreen screen, int fromRight) throws Exception {
        run(() -> {
            // Found and sorted on the event thread; labels without an icon are ignored and
            // fromRight 0 is the rightmost. The press itself is queued again because it can open a
            // modal dialog or restart the server.
            List<JLabel> labels = find(screen.downloadPanel, JLabel.class);
            labels.removeIf(label -> label.getIcon() == null);
            labels.sort(Comparator.comparingInt(Component::getX));
            JLabel label = labels.get(labels.size() - 1 - fromRight);
            SwingUtilities.invokeLater(() -> label.dispatchEvent(
                    new MouseEvent(label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
        });
    }

    @Test
    void theSetupDownloadSavesTheStoredConfigurationAndOffersTheRestart() throws Exception {
        SetupServerStandIn setupServer = new SetupServerStandIn();
        // Plain http on a free port.
        setupServer.start(0, false, ".");
        String downloaded = DOWNLOADED + dataLine + webLine;
        // The record the screen must fetch with serial S-1001 and password secret.
        setupServer.addRecord("S-1001", "secret", downloaded);
        try {
            SetupDataReceiverScreen screen = setup(setupServer.getPort(), "S-1001", "secret");
            // The first label text is the result.
            assertEquals("Import Successful!!!", texts(screen).get(0));
            // The password is entered in a masked field.
            assertTrue(screen.passwordField instanceof JPasswordField);
            // The downloaded text replaces the config file exactly.
            assertEquals(downloaded, Utility.getXml(ServerCore.CONFIG_FILE));

            // Okay restarts the server with the downloaded config.
            imageLabel(screen, 0);
            // Country IL comes only from the downloaded settings, so it shows the restart has
            // happened.
            await(() -> core.getCountry().equals("IL"));
            // The restarted web server listens on the same port; opening and closing a connection
            // proves it.
            assertEquals(webPort, core.getWebServer().getPort());
            new Socket("127.0.0.1", webPort).close();
            assertFalse(core.isRegistered());
        } finally {
            setupServer.stop();
        }
    }

    @Test
    void aWrongSerialNumberOrPasswordOrNoSetupServerShowsItsMessageAndKeepsTheConfig() throws Exception {
        SetupServerStandIn setupServer = new SetupServerStandIn();
        setupServer.start(0, false, ".");
        setupServer.addRecord("S-1001", "secret", DOWNLOADED);
        int port = setupServer.getPort();
        // Each case gives the serial, the password and the expected first label; the third uses
        // valid credentials, but the server is stopped first.
        String[][] cases = {{"S-9999", "secret", "NO SETUP DATA"}, {"S-1001", "wrong", "INCORRECT PASSWORD"}, {"S-1001", "secret", "FAILED"}};
        for (String[] attempt : cases) {
            // Stopping the server before the last case leaves nothing to connect to on that port.
            if (attempt[2].equals("FAILED")) setupServer.stop();
            // The config that setup writes, which every failure must leave unchanged.
            String before = "<Settings Country=US SetupServerUrl=http://127.0.0.1:" + port + "/setup></Settings>\r\n" + dataLine + webLine;
            SetupDataReceiverScreen screen = setup(port, attempt[0], attempt[1]);
            assertEquals(attempt[2], texts(screen).get(0));
            assertEquals(before, Utility.getXml(ServerCore.CONFIG_FILE));
            // Okay closes the dialog before the next attempt.
            imageLabel(screen, 0);
            await(() -> !screen.setupDataDialog.isShowing());
        }
        // The last failure leaves ConnectError as the core's setup message.
        assertEquals("ConnectError", core.getSetupDataMessage());
    }
}

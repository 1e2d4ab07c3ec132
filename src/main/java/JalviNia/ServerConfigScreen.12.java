package JalviNia;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import POSDataObjects.PrinterConfigSetup;
import POSDataObjects.TenderCode;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * <p>
 *	Server program configuration edit popup
 * </p>
 */
public class ServerConfigScreen extends javax.swing.JDialog {

    ServerCore core = null;
    BufferedImage backgroundImage = null;
    String configXml = "";
    boolean loadingData = false;
    boolean restartRequired = false;
    JPanel printersPanel = null;
    JLabel tipTenderCodeLabel = null;
    JComboBox tipsGLAccountBox = null;
    JButton tipTenderButton = null;
    JPanel tipsTenderPanel = null;
    boolean resetToCashTender = false;
    String tipsTenderCode = "";
    TenderCode currentTipsTender = null;
    JList printerList = null;
    Vector printerSetups = null;
    JList shiftPrinterList = null;
    Vector shiftPrinterSetups = null;
    Vector removePrinterList = null;

    /**
     *
     * @param module
     */
    private void addModuleLine(String module) {
        // Appends a new module element on its own line. Callers must avoid duplicates; nothing
        // here checks for an existing one.
        StringBuilder xml = new StringBuilder();
        xml.append(configXml);
        xml.append("\r\n<Module>");
        xml.append(module);
        xml.append("</Module>\r\n");
        configXml = xml.toString();
    }

    /**
     *
     * @param module
     * @param printerPOSName
     */
    private void addPrinterModuleLine(String module, String printerPOSName) {
        StringBuilder xml = new StringBuilder();
        xml.append(configXml);
        xml.append("\n<Module ");
        xml.append("Name=");
        // The name is written without quotes, matching how setParameterTag and
        // getPrinterModuleLine parse Name=value pairs.
        xml.append(printerPOSName);
        xml.append(">");
        xml.append(module);
        xml.append("</Module>");
        configXml = xml.toString();
    }

    /**
     *
     * @param module
     */
    public void removeModuleLine(String module) {
        // If the module is not found the line is "", and String.replace with an empty target
        // inserts "" between every character, leaving configXml unchanged.
        String moduleLine = getModuleLine(module);
        configXml = configXml.replace(moduleLine, "");
    }

    /**
     *
     * @param module
     * @param printerPOSName
     */
    public void removePrinterModuleLine(String module, String printerPOSName) {
        String moduleLine = getPrinterModuleLine(module, printerPOSName);
        configXml = configXml.replace(moduleLine, "");
    }

    /**
     *
     * @param module
     * @param parameter
     * @param value
     */
    private void editModuleLine(String module, String parameter, String value) {
        String moduleLine = getModuleLine(module);
        if (!moduleLine.isEmpty()) {
            setParameterTag(moduleLine, parameter, value);
        }
    }

    /**
     *
     * @param module
     * @param printerPOSName
     * @param parameter
     * @param value
     */
    private void editPrinterModuleLine(String module, String printerPOSName, String parameter, String value) {
        String moduleLine = getPrinterModuleLine(module, printerPOSName);
        if (!moduleLine.isEmpty()) {
            setParameterTag(moduleLine, parameter, value);
        }
    }

    /**
     *
     * @param moduleLine
     * @param parameter
     * @param value
     */
    private void setParameterTag(String moduleLine, String parameter, String value) {
        // Rewrites one attribute of a module line in configXml: replaces it, removes it when value
        // is empty, or adds it when absent. An empty parameter name leaves configXml unchanged.
        StringBuilder moduleString = new StringBuilder(moduleLine);
        if (!parameter.isEmpty()) {
            String oldParm = "";
            String newParm = "";
            // The parameter search matches the first "parameter=" anywhere in the line, so a name
            // that is a suffix of another (Width= inside PageWidth=) can match the longer one
            // first.
            int startPos = moduleLine.indexOf(parameter + "=");
            // endPos is the first '>' of the module line, which closes the opening tag, so the
            // search only covers the attributes and never the module body.
            int endPos = moduleLine.indexOf(">");

            if (startPos > -1) {
                String parameterLine = moduleLine.substring(startPos, endPos);
                // A value containing spaces splits into several pieces; pieces without '=' are
                // appended to oldParm so the whole value is replaced. Scanning stops at the next
                // piece that has '='.
                String[] pairs = parameterLine.split(" ");
                boolean foundParameter = false;
                for (int i = 0; i < pairs.length; i++) {
                    if (foundParameter && pairs[i].contains("=")) {
                        break;
                    }
                    else {
                        String[] thisPair = pairs[i].split("=");
                        if (!foundParameter && thisPair[0].compareToIgnoreCase(parameter) == 0) {
                            foundParameter = true;
                        }  // foundParameter
                        if (thisPair.length > 1) {
                            // oldParm is overwritten by every name=value piece before the match,
                            // so only the matched pair and its continuation pieces survive when
                            // the loop ends.
                            oldParm = thisPair[0].trim() + "=" + thisPair[1];
                        }  //if (thisPair.length > 1)
                        else {
                            oldParm = oldParm + " " + thisPair[0];
                        }
                    }
                }
                if (foundParameter) {
                    // With Name=Front Bar Printer=P1, oldParm becomes "Name=Front Bar" (14 chars),
                    // so endPos = startPos + 14 and only that span is replaced.
                    endPos = startPos + oldParm.length();
                }
            }  // startPos > -1

            if (startPos > -1 && endPos > startPos) {    // parameter and value to set were supplied in the line
                if (!value.isEmpty()) {
                    newParm = parameter + "=" + value;
                }
                else {
                    newParm = "";
                    // When removing a parameter, the leading space is taken too so no double space
                    // is left between attributes.
                    if (startPos > 0) {
                        if (moduleLine.substring(startPos - 1, startPos).compareTo(" ") == 0) {
                            startPos--;
                        }
                    }
                }
                moduleString.replace(startPos, endPos, newParm);
            }  // startPos > -1
            else {    // just add the new parameter here. new value not null
                if (value != null && !value.isEmpty()) {
                    int insertPos = moduleLine.indexOf(">");
                    newParm = " " + parameter + "=" + value;
                    moduleString.insert(insertPos, newParm);
                }
            }
            // Replaces every occurrence of the old line text in configXml, so two identical module
            // lines would both be changed.
            configXml = configXml.replace(moduleLine, moduleString.toString());

        }  // if (!parameter.isEmpty())

    }  // private void setParameterTag()

    /**
     *
     * @param module
     * @return
     */
    private String getModuleLine(String module) {

        String moduleLine = "";
        String startTag = "<";
        String bodyEndTag = ">";
        String endTag = "";
        int startPos = 0;
        int endPos = 0;
        int bodyEndPos = 0;

        if (module.compareToIgnoreCase("Settings") == 0) {
            endTag = "</Settings>";
        }
        else {
            // The body must end exactly in the module name, so a module whose name ends with
            // another's (Outputs.ClientOrderPrinterVat vs Outputs.ClientOrderPrinter) is only
            // matched by its own full name when the body equals it.
            endTag = module + "</Module>";
        }

        for (endPos = configXml.indexOf(endTag); endPos >= 0; endPos = configXml.indexOf(endTag, endPos + 1)) {
            // Walks back from the end tag to the '>' closing the opening tag, then to the '<'
            // starting it, so attributes between them are included.
            bodyEndPos = configXml.lastIndexOf(bodyEndTag, endPos);
            startPos = configXml.lastIndexOf(startTag, bodyEndPos);
            if (endPos > startPos) {
                moduleLine = configXml.substring(startPos, (endPos + endTag.length()));
            }  // if (endPos > startPos)
            // A match not starting with <Module or <Settings is discarded and the search continues
            // with the next end tag.
            if (moduleLine.startsWith("<Module") || moduleLine.startsWith("<Settings")) {
                break;
            }
            moduleLine = "";
        }

        return moduleLine;

    }  // private String getModuleLine(String module)

    /**
     *
     * @param module
     * @param printerPOSName
     * @return
     */
    private String getPrinterModuleLine(String module, String printerPOSName) {
        String moduleLine = "";
        String startTag = "<";
        String bodyEndTag = ">";
        String endTag = module + "</Module>";
        int startPos = 0;
        int endPos = 0;
        int bodyEndPos = 0;
        String printerNameParameter = "Name=" + printerPOSName;

        for (endPos = configXml.indexOf(endTag); endPos >= 0; endPos = configXml.indexOf(endTag, endPos + 1)) {
            bodyEndPos = configXml.lastIndexOf(bodyEndTag, endPos);
            startPos = configXml.lastIndexOf(startTag, bodyEndPos);
            if (endPos > startPos) {
                moduleLine = configXml.substring(startPos, (endPos + endTag.length()));
            }  // if (endPos > startPos)
            if (moduleLine.startsWith("<Module") && moduleLine.contains(printerNameParameter)) {
                break;
            }
            moduleLine = "";
        }

        return moduleLine;

    }  // private String getPrinterModuleLine(String module, String printerPOSName)

    /**
     * Only acts when a GL account is selected. It reuses the current tips tender code from core,
     * updating its GL account, or else creates a new "O" tender carrying that account.
     */
    private void setTipsTenderCode() {
        String tipsTenderGLAccount = (String) tipsGLAccountBox.getSelectedItem();
        if (tipsTenderGLAccount != null && !tipsTenderGLAccount.trim().isEmpty()) {
            String currentTipsTenderCode = core.getTipsTenderCode();
            if (!currentTipsTenderCode.isEmpty()) {
                currentTipsTender = core.getTenderCode(currentTipsTenderCode);
                currentTipsTender.glAccount = tipsTenderGLAccount;
                tipsTenderCode = currentTipsTenderCode;
            }  //if (!currentTipsTenderCode.isEmpty())
            else {
                tipsTenderCode = core.createTenderCode();
                currentTipsTender = new TenderCode(tipsTenderCode, core.getLiteral("Tips Tender"), "O", tipsTenderGLAccount, core.getLiteral("Tips Tender"), false, 0.0, "", "", "", "");
            }
            tipsTenderPanel.setVisible(false);
            tipTenderButton.setVisible(true);
            // A tips tender code is always set on both paths above, so the button switches to the
            // "reset back to cash" action.
            if (tipsTenderCode != null && !tipsTenderCode.isEmpty()) {
                resetToCashTender = true;
                tipTenderButton.setText(core.getLiteral("Reset Tips Tender Back to Cash"));
                tipTenderCodeLabel.setText(core.getLiteral("Tips Tender"));
            }  // if (!tipsTenderCode.isEmpty())
            else {
                tipTenderButton.setText(core.getLiteral("Set Tips Tender Other than Cash"));
                tipTenderCodeLabel.setText(core.getLiteral("Cash"));
            }
        }
    }  // private void setTipsTenderCode()

    /**
     * Rebuilds the order printer list from configXml. moduleParms is filled by getElementList in
     * step with modules, so index i in both refers to the same element.
     */
    private void setPrinterList() {
        printerSetups = new Vector();
        printerList.removeAll();
        if (configXml != null) {
            Vector moduleParms = new Vector();
            Vector modules = Utility.getElementList("Module", configXml, moduleParms);
            if (modules != null && !modules.isEmpty()) {
                int len = modules.size();
                for (int i = 0; i < len; i++) {
                    String thisModule = (String) modules.get(i);
                    // The second test is redundant because the first substring already matches the
                    // Vat name, but both printer types are picked up.
                    if (thisModule.contains("Outputs.ClientOrderPrinter") || thisModule.contains("Outputs.ClientOrderPrinterVat")) {
                        PrinterConfigSetup printerSetup = new PrinterConfigSetup();
                        // Drops the first 8 characters of the module name ("Outputs." is 8 long),
                        // so "Outputs.ClientOrderPrinter" gives "ClientOrderPrinter".
                        printerSetup.printerType = thisModule.substring(8);
                        Hashtable parameters = (Hashtable) moduleParms.get(i);
                        String name = (String) parameters.get("Name");
                        if (name != null && !name.isEmpty()) {
                            printerSetup.printerPOSName = name;
                        }
                        String printer = (String) parameters.get("Printer");
                        if (printer != null && !printer.isEmpty()) {
                            printerSetup.printerName = printer;
                        }
                        String posType = (String) parameters.get("POSType");
                        if (posType != null && !posType.isEmpty()) {
                            printerSetup.printerPOSType = posType;
                        }
                        String template = (String) parameters.get("Template");
                        if (template != null && !template.isEmpty()) {
                            printerSetup.printerReceiptTemplate = template;
                        }
                        String summarizeItems = (String) parameters.get("SummarizeItems");
                        if (summarizeItems != null && summarizeItems.equalsIgnoreCase("true")) {
                            printerSetup.printerSummarizeItems = true;
                        }
                        else {
                            printerSetup.printerSummarizeItems = false;
                        }
                        String summarizeTaxes = (String) parameters.get("SummarizeTaxes");
                        if (summarizeTaxes != null && summarizeTaxes.equalsIgnoreCase("true")) {
                            printerSetup.printerSummarizeTaxes = true;
                        }
                        else {
                            printerSetup.printerSummarizeTaxes = false;
                        }
                        String pageWidth = (String) parameters.get("PageWidth");
                        if (pageWidth != null && !pageWidth.isEmpty()) {
                            // Integer.valueOf throws NumberFormatException on a non-numeric value,
                            // which aborts the whole list rebuild.
                            printerSetup.printerPrintWidth = Integer.valueOf(pageWidth);
                        }
                        String pageLength = (String) parameters.get("PageLength");
                        if (pageLength != null && !pageLength.isEmpty()) {
                            printerSetup.printerPrintLength = Integer.valueOf(pageLength);
                        }
                        String adDelay = (String) parameters.get("AdDelay");
                        if (adDelay != null && !adDelay.isEmpty()) {
                            printerSetup.printerAdDelay = Integer.valueOf(adDelay);
                        }
                        // Reads TipPercent1 to TipPercent5 into slots 0 to 4; missing ones keep
                        // the default from PrinterConfigSetup.
                        for (int j = 0; j < 5; j++) {
                            String tipPercent = (String) parameters.get("TipPercent" + (j + 1));
                            if (tipPercent != null && tipPercent.length() > 0) {
                                printerSetup.printerTipPercentage[j] = tipPercent;
                            }  // if (tipPercent != null && tipPercent.length() > 0)
                        }  // for j
                        printerSetups.add(printerSetup);
                    }  // if thisModule.contains("Outputs.ClientOrderPrinter")
                }
            }  //if (modules != null && !modules.isEmpty())
        }  // if (configXml != null)
        printerList.setListData(printerSetups);
    }  // private setPrinterList()

    /**
     * Same as setPrinterList, but for shift report printers, which use server and read/reset
     * templates instead of tip settings.
     */
    private void setShiftPrinterList() {
        shiftPrinterSetups = new Vector();
        shiftPrinterList.removeAll();
        if (configXml != null) {
            Vector moduleParms = new Vector();
            Vector modules = Utility.getElementList("Module", configXml, moduleParms);
            if (modules != null && !modules.isEmpty()) {
                int len = modules.size();
                for (int i = 0; i < len; i++) {
                    String thisModule = (String) modules.get(i);
                    if (thisModule.contains("Outputs.ShiftReportPrinter") || thisModule.contains("Outputs.ShiftReportPrinterVat")) {
                        PrinterConfigSetup printerSetup = new PrinterConfigSetup();
                        printerSetup.printerType = thisModule.substring(8);
                        Hashtable parameters = (Hashtable) moduleParms.get(i);
                        String name = (String) parameters.get("Name");
                        if (name != null && !name.isEmpty()) {
                            printerSetup.printerPOSName = name;
                        }
                        String printer = (String) parameters.get("Printer");
                        if (printer != null && !printer.isEmpty()) {
                            printerSetup.printerName = printer;
                        }
                        String posType = (String) parameters.get("POSType");
                        if (posType != null && !posType.isEmpty()) {
                            printerSetup.printerPOSType = posType;
                        }
                        String serverTemplate = (String) parameters.get("ServerTemplate");
                        if (serverTemplate != null && !serverTemplate.isEmpty()) {
                            printerSetup.printerServerReportTemplate = serverTemplate;
                        }
                        String resetTemplate = (String) parameters.get("ReadResetTemplate");
                        if (resetTemplate != null && !resetTemplate.isEmpty()) {
                            printerSetup.printerResetReportTemplate = resetTemplate;
                        }
                        String pageWidth = (String) parameters.get("PageWidth");
                        if (pageWidth != null && !pageWidth.isEmpty()) {
                            printerSetup.printerPrintWidth = Integer.valueOf(pageWidth);
                        }
                        String pageLength = (String) parameters.get("PageLength");
                        if (pageLength != null && !pageLength.isEmpty()) {
                            printerSetup.printerPrintLength = Integer.valueOf(pageLength);
                        }
                        shiftPrinterSetups.add(printerSetup);
                    }  // if thisModule.contains("Outputs.ShiftReportPrinter")
                }

            }  //if (modules != null && !modules.isEmpty())
        }  // if (configXml != null)
        shiftPrinterList.setListData(shiftPrinterSetups);
    }  // private setShiftPrinterList()

    /**
     * Opens the printer editor modally for a new printer (null setup) or the selected one. Editing
     * assumes a row is selected; index -1 would throw.
     */
    private void editOrderPrinterSetup(boolean newPrinter) {
        int selectedPrinter = 0;
        PrinterConfigSetup printerSetup = null;
        if (!newPrinter) {
            selectedPrinter = printerList.getSelectedIndex();
            printerSetup = (PrinterConfigSetup) printerSetups.get(selectedPrinter);
        }
        EditPrinterSetupScreen editPrinterSetupScreen = new EditPrinterSetupScreen(null, true, core, printersPanel.getWidth(), printersPanel.getHeight());
        editPrinterSetupScreen.setPrinterConfigSetup(printerSetup);
        editPrinterSetupScreen.isOrderPrinter(true);
        editPrinterSetupScreen.displayScreen();
        printerSetup = editPrinterSetupScreen.getPrinterConfigSetup();
        // Removed printers are kept in removePrinterList so their module lines can be deleted from
        // the config later; removing from the list relies on the returned object being equal to
        // the stored one.
        if (printerSetup.changed && printerSetup.remove) {
            if (removePrinterList == null) {
                removePrinterList = new Vector();
            }
            removePrinterList.add(printerSetup);
            printerSetups.remove(printerSetup);
        }
        else if (!newPrinter) {
            // The returned setup replaces the old entry at the same index, so the list order is
            // kept.
            printerSetups.setElementAt(printerSetup, selectedPrinter);
        }
        else {
            printerSetups.add(printerSetup);
        }
        editPrinterSetupScreen.dispose();
        printerList.setListData(printerSetups);
    }  // private void editOrderPrinterSetup(boolean newPrinter)

    private void editShiftPrinterSetup(boolean newPrinter) {
        int selectedPrinter = 0;
        PrinterConfigSetup printerSetup = null;
        if (!newPrinter) {
            selectedPrinter = shiftPrinterList.getSelectedIndex();
            printerSetup = (PrinterConfigSetup) shiftPrinterSetups.get(selectedPrinter);
        }
        EditPrinterSetupScreen editPrinterSetupScreen = new EditPrinterSetupScreen(null, true, core, printersPanel.getWidth(), printersPanel.getHeight());
        editPrinterSetupScreen.setPrinterConfigSetup(printerSetup);
        editPrinterSetupScreen.isOrderPrinter(false);
        editPrinterSetupScreen.displayScreen();
        printerSetup = editPrinterSetupScreen.getPrinterConfigSetup();
        if (printerSetup.changed && printerSetup.remove) {
            if (removePrinterList == null) {
                removePrinterList = new Vector();
            }
            removePrinterList.add(printerSetup);
            shiftPrinterSetups.remove(printerSetup);
        }
        else if (!newPrinter) {
            shiftPrinterSetups.setElementAt(printerSetup, selectedPrinter);
        }
        else {
            shiftPrinterSetups.add(printerSetup);
        }
        editPrinterSetupScreen.dispose();
        shiftPrinterList.setListData(shiftPrinterSetups);
    }  // private void editShiftPrinterSetup(boolean newPrinter)

    private void exitScreen() {
        dispose();
    }  //private void exitScreen()

    private void showAccuShiftNote() {
        String noteTitle = core.getLiteral("Note");
        String noteText1 = core.getLiteral("If converting old generation AccuShift database to the New Generation AccuShift, the old AccuShift database driver and path must be defined.");
        String noteText2 = core.getLiteral("If starting with New Generation AccuShift initially, the AccuShift database driver and path will be the same as the main database values.");
        JOptionPane.showMessageDialog(this, (noteText1 + "\n\n" + noteText2 + "\n\n"), noteTitle, JOptionPane.INFORMATION_MESSAGE);
    }  //private void showAccuShiftNote()

    private javax.swing.JPanel mainPanel;

    class BackgroundPanel extends JPanel {

        Image backgroundImage = null;

        public BackgroundPanel(Image backgroundImage) {

            this.backgroundImage = backgroundImage;

        }  // public BackgroundPanel(Image backgroundImage)

        @Override
        public void paintComponent(Graphics g) {

            Rectangle area = getBounds();
            int imageWidth = backgroundImage.getWidth(this);
            int imageHeight = backgroundImage.getHeight(this);

            // draw background image scaled to the panel
            Graphics2D g2 = (Graphics2D) g;
            // Stretches the whole image over the panel bounds; the image size is read with this
            // panel as the observer, so it is -1 until the image has loaded.
            g2.drawImage(backgroundImage, 0, 0, area.width, area.height, 0, 0, Math.round(imageWidth), Math.round(imageHeight), this);

        }  // public void paintComponent(Graphics g)

    }  // class BackgroundPanel extends JPanel

    class MyFocusListener extends FocusAdapter {

        /**
         * Selects all the text on focus so typing replaces the old value.
         */
        public void focusGained(FocusEvent evt) {
            JTextComponent textField;
            textField = ((JTextComponent) evt.getSource());
            textField.requestFocus();
            textField.selectAll();
        }  // public void focusGained(FocusEvent evt)

    }  // class MyFocusListener extends FocusAdapter

    class MyKeyListener implements KeyListener {

        @Override
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // Any key pressed in a field marks that the server must restart for the change to
            // apply.
            restartRequired = true;
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

    }  // class MyKeyListener implements KeyListener

    class MyActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // Programmatic changes made while loadingData is true do not count as user edits.
            if (!loadingData) {
                restartRequired = true;
            }
        }  // public void actionPerformed(ActionEvent e)

    }  // class MyActionListener implements ActionListener

    private class MyListCellRenderer extends DefaultListCellRenderer {

        int panelWidth = 0;

        MyListCellRenderer(int panelWidth) {
            super();
            this.panelWidth = panelWidth;
        }  // MyListCellRenderer(int panelWidth)

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {

            Color background = null;
            PrinterConfigSetup printerSetup = (PrinterConfigSetup) value;
            // A new panel is built for every cell paint; the list's own selection colors are
            // replaced by yellow and white.
            PrinterSetupPanel printerPanel = new PrinterSetupPanel(printerSetup.printerType, printerSetup.printerPOSName, printerSetup.printerName, panelWidth);
            if (isSelected) {
                background = Color.yellow;
            }
            else {
                background = Color.white;
            }
            printerPanel.setBackground(background);

            return printerPanel;

        }  // getListCellRendererComponent(JList list, Object value,int index, boolean isSelected, boolean hasFocus )

    }  // class MyListCellRenderer extends DefaultListCellRenderer

    /**
     * Document that accepts only digits, up to limit characters in total.
     */
    public class JNumberFieldLimit extends PlainDocument {

        private int limit;

        JNumberFieldLimit(int limit) {
            super();
            this.limit = limit;
        }  // JNumberFieldLimit(int limit)

        @Override
        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
            if (str != null && !str.equals("")) {
                // Single typed characters must be digits. Longer strings such as pasted text skip
                // the digit check and are only limited by length.
                if (str.length() == 1 && !str.matches("[0-9]")) {
                    return;
                }
                else if ((getLength() + str.length()) <= limit) {
                    super.insertString(offset, str, attr);
                }
            }
        }  // insertString(int offset, String str, AttributeSet attr)

    }  // public class JNumberFieldLimit extends PlainDocument

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {

        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Runs with a null ServerCore, so any path that uses core will fail when launched
                // from here.
                ServerConfigScreen dialog = new ServerConfigScreen(new javax.swing.JFrame(), true, null);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }  // public static void main(String args[])

    private void initComponents() {

        mainPanel = new javax.swing.JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        // Undecorated and always on top, so the screen gives its own way to close, such as
        // exitScreen.
        setUndecorated(true);
        mainPanel.setPreferredSize(new java.awt.Dimension(0, 0));
        // Null layout: child components must be given explicit bounds.
        mainPanel.setLayout(null);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        pack();

    }  // private void initComponents()

}  // public class ServerConfigScreen extends javax.swing.JDialog

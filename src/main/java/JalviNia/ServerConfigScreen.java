/*
 * Shows a password-gated, tabbed dialog that edits the server's configuration text and writes it
 * back. The constructor reads the configuration into configXml. After login, displayScreen calls
 * loadFields, which builds every tab at absolute pixel positions derived from the background image
 * size, and then loadData, which fills the choice lists and sets the controls from the Settings
 * element and from each Module element. Listeners set restartRequired when the user changes
 * something, and loadingData stops the changes loadData makes itself from counting. On exit,
 * saveData rewrites configXml through string helpers that find, add, remove and edit module lines
 * and their attributes, passes the text to the core and offers a restart. Printer entries are kept
 * in separate vectors, edited in a child dialog and written back only when marked changed.
 */
package JalviNia;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import POSDataObjects.POSDataContainer;
import POSDataObjects.PrinterConfigSetup;
import POSDataObjects.TenderCode;
import POSDataObjects.User;
import POSDataObjects.ValueAddedTax;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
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

   /**
    * Content panel that paints the dialog's background image stretched over its whole area.
    * loadFields installs it as mainPanel with a null layout, so the tabbed pane and the Exit and
    * Cancel buttons sit on top of the image at fixed coordinates.
    */
   class BackgroundPanel extends JPanel {

      Image backgroundImage = null;

      public BackgroundPanel(Image backgroundImage) {
         this.backgroundImage = backgroundImage;
      }

      /**
       * Draws the whole source image, from 0,0 to its own width and height, into the rectangle
       * from 0,0 to the panel's width and height, so the image is scaled on both axes. For
       * example, a 900 by 700 image draws one to one on a 900 by 700 panel and at half size on a
       * 450 by 350 panel. Only the width and height of getBounds are used, so the panel's position
       * in its parent does not move the drawing. super.paintComponent is not called, so the image
       * alone forms the background.
       */
      @Override
      public void paintComponent(Graphics g) {
         Rectangle area = getBounds();
         int imageWidth = backgroundImage.getWidth(this);
         int imageHeight = backgroundImage.getHeight(this);
         Graphics2D g2 = (Graphics2D) g;
         g2.drawImage(backgroundImage, 0, 0, area.width, area.height, 0, 0, imageWidth,
                 imageHeight, this);
      }
   }
   /**
    * Supplies translated literals, images, license checks, login, tender and VAT data, and
    * receives the saved configuration and restart requests. Almost every method in this dialog
    * calls it.
    */
   ServerCore core = null;
   /**
    * Loaded once in the constructor. Its pixel size sets the dialog size and, through the tabbed
    * pane, the size of every tab, so loadFields needs this read to have succeeded.
    */
   BufferedImage backgroundImage = null;
   /**
    * The whole configuration file as one string. loadData, setPrinterList and setShiftPrinterList
    * only parse it. saveData and its helpers edit it by plain text search and replace, and the
    * result leaves the dialog only through core.updateAccuServerConfigFile. Cancel closes without
    * calling saveData, so none of the edits are written.
    */
   String configXml = "";
   /**
    * A dark one-pixel line with a 5-pixel left inset inside it, shared by every text field so the
    * text does not touch the border.
    */
   CompoundBorder editBorder = null;
   Font labelFont = null;
   Font titleFont = null;
   Font editFont = null;
   Font boldFont = null;
   /**
    * Shared field that several panel builders reassign and others read without setting it first.
    * The builders after loadSettingsPanel and loadDatabasePanel depend on it still holding
    * editFont metrics. That holds because every assignment in this class measures editFont,
    * whatever component it is taken from.
    */
   FontMetrics fontMetrics = null;
   JTabbedPane tabbedPane = null;
   /**
    * True only while loadData runs. Combo boxes fire action and item events when their selection
    * is set in code, and when the first item is added to an empty combo, so listeners test this
    * flag to keep the initial load from setting restartRequired.
    */
   boolean loadingData = false;
   /**
    * Set by user edits through the key, action and item listeners, and by saveData when printer
    * entries are rewritten. If it is true at the end of saveData, the user is asked whether to
    * restart the server.
    */
   boolean restartRequired = false;
   // Settings Panel
   JPanel settingsPanel = null;
   // Database Panel
   JPanel databasePanel = null;
   // Server Options Panel
   JPanel serverOptionsPanel = null;
   // Printers Panel
   JPanel printersPanel = null;
   // Outputs Panel
   JPanel outputsPanel = null;
   // Card Handler Panel
   JPanel cardHandlerPanel = null;
   // Optional Panel
   JPanel optionalPanel = null;
   // AccuShift Panel
   JPanel accuShiftPanel = null;
   // Settings Panel fields
   JComboBox countryCodeBox = null;
   JCheckBox autoUpdatesCheckBox = null;
   JCheckBox debugLogCheckBox = null;
   JCheckBox removeFoodServiceCheckBox = null;
   JCheckBox secureLoginCheckBox = null;
   JCheckBox rightToLeftCheckBox = null;
   JCheckBox poweredByAccuPOSCheckBox = null;
   JLabel tipTenderCodeLabel = null;
   JComboBox tipsGLAccountBox = null;
   JButton tipTenderButton = null;
   JPanel tipsTenderPanel = null;
   /**
    * Mode of tipTenderButton. True means the tips tender is currently not cash and the button
    * resets it to cash. False means the button opens tipsTenderPanel so a GL account can be
    * chosen.
    */
   boolean resetToCashTender = false;
   /**
    * Code that saveData writes as the Settings TipsTenderCode attribute and passes to
    * core.setTipsTenderCode. An empty value (cash) makes setParameterTag delete the attribute.
    */
   String tipsTenderCode = "";
   /**
    * Tender created or modified by setTipsTenderCode. saveData passes it to core.updateTenderCode
    * before writing the code. It stays null while OK has not been pressed in this session.
    */
   TenderCode currentTipsTender = null;
   JTextField socketPortEdit = null;
   JComboBox taxCalculatorTypeBox = null;
   JCheckBox carryOutNotTaxableCheckBox = null;
   JLabel carryOutTaxCodeLabel = null;
   JComboBox carryOutTaxCodeBox = null;
   JLabel maximumTaxableAmountLabel = null;
   JTextField maximumTaxableAmountEdit = null;
   // Database Panel fields
   JComboBox databaseDriverBox = null;
   JTextField databasePathEdit = null;
   JTextField backupPathEdit = null;
   JTextField msAccessPathEdit = null;
   JPanel sqlExpressPanel = null;
   JTextField databaseNameEdit = null;
   JTextField databaseUserEdit = null;
   JTextField databasePasswordEdit = null;
   JTextField databaseHostEdit = null;
   JCheckBox verifyOrdersCheckBox = null;
   JCheckBox clearClosedSalesCustomersCheckBox = null;
   JCheckBox hasCloudDatabaseCheckBox = null;
   JCheckBox oneConnectionCheckBox = null;
   // Server Options Panel fields
   JTextField webServerPortEdit = null;
   JCheckBox webServerSecureCheckBox = null;
   JCheckBox webServerTimeDecimalCheckBox = null;
   JCheckBox webServerShowGraphsCheckBox = null;
   JTextField webServerSessionTimeoutEdit = null;
   JComboBox dateFormatBox = null;
   JComboBox dateTimeFormatBox = null;
   JCheckBox hasNetReportServerCheckBox = null;
   JTextField reportCompanyIdEdit = null;
   JTextField reportStationIdEdit = null;
   JCheckBox hasAd2POSServiceCheckBox = null;
   JTextField ad2MerchantIdEdit = null;
   JCheckBox hasRegionalServersCheckBox = null;
   JCheckBox regionalServerSecureCheckBox = null;
   JTextField regionalServerSyncIntervalEdit = null;
   JCheckBox hasRemoteDisplayCheckBox = null;
   JCheckBox showRemoteDisplayCheckBox = null;
   JTextField remoteDisplayHostEdit = null;
   JCheckBox hasIntegratedRemoteDisplayCheckBox = null;
   JCheckBox logIntegratedRemoteDisplayCheckBox = null;
   JTextField emailSubjectEdit = null;
   JCheckBox emailSignatureCheckBox = null;
   JCheckBox emailExceptionsCheckBox = null;
   /**
    * Five address fields. loadData fills them from the semicolon-separated Email parameter of the
    * exception module, and saveData joins the non-blank ones back together with semicolons.
    */
   JTextField[] emailExceptionsEdit = null;
   JPanel emailExceptionsPanel = null;
   // Card Handler Panel Fields
   JCheckBox hasCardHandlerCheckBox = null;
   JCheckBox hasGiftCardHandlerCheckBox = null;
   JCheckBox hasCardPostAuthHandlerCheckBox = null;
   JPanel postAuthEmailPanel = null;
   /**
    * Same five-field scheme as emailExceptionsEdit, used for the post-auth processor's Email
    * parameter.
    */
   JTextField[] postAuthEmailEdit = null;
   JCheckBox hasCibusCardHandlerCheckBox = null;
   JTextField cibusResIdEdit = null;
   JTextField cibusPosIdEdit = null;
   JCheckBox cibusDebugCheckBox = null;
   JCheckBox hasTenbisCardHandlerCheckBox = null;
   JTextField tenbisUserNameEdit = null;
   JTextField tenbisUserPasswordEdit = null;
   JTextField tenbisResIdEdit = null;
   JTextField tenbisVendorEdit = null;
   JCheckBox tenbisDebugCheckBox = null;
   JCheckBox hasEConduitCardHandlerCheckBox = null;
   JCheckBox eConduitDebugCheckBox = null;
   // Optional Panel fields
   JCheckBox hasAccountingCheckBox = null;
   JComboBox integratorTypeBox = null;
   JLabel integratorPathLabel = null;
   JTextField integratorPathEdit = null;
   JCheckBox updateItemPricesCheckBox = null;
   JCheckBox skipItemsover20CheckBox = null;
   JCheckBox summarizeCashSalesCheckBox = null;
   JCheckBox updateItemTypesCheckBox = null;
   JCheckBox useAutomatedTaxCheckBox = null;
   JCheckBox hasLoyaltyHandlerCheckBox = null;
   JTextField loyaltyMerchantIdEdit = null;
   JTextField loyaltyLocationEdit = null;
   JTextField loyaltyCompReasonEdit = null;
   JCheckBox hasComoLoyaltyCheckBox = null;
   JTextField comoLoyaltyMerchantIdEdit = null;
   JTextField comoLoyaltyLocationEdit = null;
   JCheckBox useComoCreditsCheckBox = null;
   JCheckBox useComoPointsCheckBox = null;
   // AccuShift Panel fields
   JCheckBox hasAccuShiftCheckBox = null;
   JCheckBox accuShiftNGCheckBox = null;
   JComboBox accuShiftDriverBox = null;
   JPanel accuShiftPathPanel = null;
   JTextField accuShiftPathEdit = null;
   JTextField clockPOSPrinterNameEdit = null;
   JTextField clockPrinterNameEdit = null;
   JComboBox clockPrinterPOSTypeBox = null;
   JTextField clockPrinterTemplateEdit = null;
   JTextField clockPrintWidthEdit = null;
   JTextField clockPrintLengthEdit = null;
   JList printerList = null;
   /**
    * Order printers parsed from configXml by setPrinterList, one PrinterConfigSetup for each
    * order-printer module. printerList displays this vector, and editOrderPrinterSetup replaces,
    * appends or removes its elements.
    */
   Vector printerSetups = null;
   JList shiftPrinterList = null;
   /**
    * Shift report printers, filled by setShiftPrinterList and edited through editShiftPrinterSetup
    * in the same way as printerSetups.
    */
   Vector shiftPrinterSetups = null;
   /**
    * Printer setups the user removed in the edit dialog, created on the first removal. saveData
    * deletes the module line of each entry that has both changed and remove set.
    */
   Vector removePrinterList = null;
   /**
    * Value written as PoweredByAccuPOS on the email receipt module and on every order printer that
    * saveData rewrites. loadData takes it from the email receipt module, and a missing parameter
    * gives true.
    */
   boolean showPoweredByAccuPOS = true;
   /**
    * Becomes true once the user clicks the powered-by checkbox. saveData then rewrites every order
    * printer, not only the changed ones, so that all of them carry the new flag.
    */
   boolean poweredByAccuPOSChanged = false;
   /**
    * Module names that follow the VallaNor. prefix, in the same order as the three entries
    * loadData adds to integratorTypeBox (standard first, then the second and third integrators).
    * loadData maps a module name to a combo index through this array, and saveData maps the index
    * back, so the two lists must keep the same order and length.
    */
   static final String[] integratorValues = {"VallaNor", "AccuServerQBOIntegrator",
           "AccuServerSageLiveIntegrator"};
   /**
    * initComponents assigns a plain placeholder panel here. loadFields then reassigns the field to
    * the BackgroundPanel that holds every tab and button.
    */
   private JPanel mainPanel;

   /**
    * The dialog is owned by a new hidden JFrame, and the parent argument is not used.
    * initComponents runs before core is stored, and none of its steps use core. Construction loads
    * the background image and the configuration text but builds no tabs; that waits for
    * displayScreen after a successful login.
    */
   public ServerConfigScreen(Frame parent, boolean modal, ServerCore core) {
      super(new JFrame(), modal);
      initComponents();
      this.core = core;
      try {
         // If reading fails, the error goes to core.raiseException and backgroundImage stays null.
         // The same image is also used as the window icon.
         byte[] imageBytes = core.getImage("Server-Config-BACK.jpg");
         this.backgroundImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
         this.setIconImage(this.backgroundImage);
      } catch (Exception ex) {
         core.raiseException(ex);
      }
      // Read once here. All later parsing and editing works on this copy, so later changes to the
      // file by anything else are not seen by this dialog.
      configXml = Utility.getXml("AccuServer.cfg");
   }

   /**
    * Asks for a password, logs in through the core, and opens the editor only for a user whose
    * access mask contains the settings bit. A cancelled or closed prompt returns silently. A
    * failed login, or a valid login without the bit, shows a message and returns.
    */
   public void displayScreen() {
      // validate user access
      final JPasswordField pwdField = new JPasswordField();
      JOptionPane optionPane = new JOptionPane();
      // Everything shown to the user goes through core.getLiteral, keyed by these English phrases.
      // The window listener below requests focus for the password field when the prompt opens, so
      // typing goes straight into it.
      optionPane.setMessage(new Object[]{core.getLiteral("Enter Password"), pwdField});
      optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
      optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
      optionPane.setInitialValue(pwdField);
      JDialog dialog = optionPane.createDialog(this, core.getLiteral("User Access"));
      dialog.addWindowListener(new WindowAdapter() {

         @Override
         public void windowOpened(WindowEvent e) {
            pwdField.requestFocusInWindow();
         }
      });
      dialog.setVisible(true);
      // getValue returns the chosen option as an Integer: OK_OPTION is 0 and CANCEL_OPTION is 2.
      Integer result = (Integer) optionPane.getValue();
      // the value is null when the dialog is closed without choosing an option
      if (result != null && result == JOptionPane.OK_OPTION) {
         String userPwd = new String(pwdField.getPassword());
         // Only the password is passed. The three empty strings fill the other login arguments.
         // The access value of the returned user decides both validity (above zero) and permission
         // (the bit tested below).
         User user = core.login(userPwd, "", "", "");
         if (user.access > 0) {
            // Settings permission is bit value 64 (binary 1000000) of the access mask. For
            // example, access 65 has the bit and opens the editor, while access 63 lacks it and
            // gets the warning, although both are valid logins.
            int settingsAccessFlag = 64;
            if ((settingsAccessFlag & user.access) == 0) {
               JOptionPane.showMessageDialog(this, core.getLiteral("You do not have access to update Server Settings"),
                       core.getLiteral("User Access"), JOptionPane.WARNING_MESSAGE);
            } else {
               // loadFields must come first because loadData fills and selects the controls it
               // creates. The dialog is then centred on the screen, kept above other windows and
               // shown.
               loadFields();
               loadData();
               toFront();
               setLocationRelativeTo(null);
               setAlwaysOnTop(true);
               setVisible(true);
            }
         } else {
            // invalid user
            JOptionPane.showMessageDialog(this, core.getLiteral("Invalid User Login"),
                    core.getLiteral("User Access"), JOptionPane.ERROR_MESSAGE);
         }
      }
   }

   /**
    * Builds the whole form in this order: fonts and border, the background panel sized to the
    * image, the tabbed pane, the contents of each tab, and finally the Exit and Cancel buttons.
    * Every position is either a fixed pixel value or a fraction of the image or tab size, so the
    * layout scales with the background image.
    */
   private void loadFields() {
      labelFont = new Font("Arial", Font.BOLD, 16);
      titleFont = new Font("Arial", Font.BOLD, 20);
      editFont = new Font("Arial", Font.BOLD, 12);
      boldFont = new Font("Arial", Font.BOLD, 12);
      editBorder = new CompoundBorder(new LineBorder(Color.darkGray, 1), new EmptyBorder(0, 5, 0, 0));
      // The dialog takes exactly the image's pixel size. The window is undecorated (see
      // initComponents), so there is no frame to add to it.
      int width = backgroundImage.getWidth(this);
      int height = backgroundImage.getHeight(this);
      setSize(new Dimension(width, height));
      mainPanel = new BackgroundPanel(backgroundImage);
      mainPanel.setBounds(0, 0, width, height);
      mainPanel.setBorder(new LineBorder(Color.blue, 2));
      // Null layout: every child here and on each tab is placed with setBounds, so nothing moves
      // when the window is resized or the text changes.
      mainPanel.setLayout(null);
      add(mainPanel);
      // create tabbed pane
      tabbedPane = new JTabbedPane();
      // The tab area is inset 25 pixels at each side, starts at 12.5% of the height and is 80%
      // high. For a 1000 by 800 image that gives x 25, y 100, width 950 and height 640. Every load
      // method reads these bounds through getWidth and getHeight, so they must be set before any
      // of those methods runs.
      tabbedPane.setBounds(25, (int) (height * 0.125), width - 50, (int) (height * 0.80));
      tabbedPane.setFont(labelFont);
      mainPanel.add(tabbedPane);
      // create main settings panel
      settingsPanel = new JPanel();
      // Tab titles are fixed English strings. The labels inside the tabs go through getLiteral.
      tabbedPane.addTab("Main Settings", settingsPanel);
      settingsPanel.setOpaque(true);
      settingsPanel.setLayout(null);
      // create database panel
      databasePanel = new JPanel();
      tabbedPane.addTab("Database", databasePanel);
      databasePanel.setOpaque(true);
      databasePanel.setLayout(null);
      // create the server options panel
      serverOptionsPanel = new JPanel();
      tabbedPane.addTab("Server Options", serverOptionsPanel);
      serverOptionsPanel.setOpaque(true);
      serverOptionsPanel.setLayout(null);
      // create the printers panel
      printersPanel = new JPanel();
      tabbedPane.addTab("Printers", printersPanel);
      printersPanel.setOpaque(true);
      printersPanel.setLayout(null);
      // create the outputs panel
      outputsPanel = new JPanel();
      tabbedPane.addTab("Outputs", outputsPanel);
      outputsPanel.setOpaque(true);
      outputsPanel.setLayout(null);
      // create the card handler panel
      cardHandlerPanel = new JPanel();
      tabbedPane.addTab("Card Handler", cardHandlerPanel);
      cardHandlerPanel.setOpaque(true);
      cardHandlerPanel.setLayout(null);
      // create the optional panel
      optionalPanel = new JPanel();
      tabbedPane.addTab("Optional", optionalPanel);
      optionalPanel.setOpaque(true);
      optionalPanel.setLayout(null);
      // load the forms
      loadSettingsPanel();
      loadDatabasePanel();
      loadServerOptionsPanel();
      loadPrinterPanel();
      loadOutputsPanel();
      loadCardHandlerPanel();
      loadOptionalPanel();
      // The shift-database tab exists only with this license. Without it, accuShiftPanel and all
      // its controls stay null, and loadData and saveData get past them through the same license
      // test or through null checks.
      if (core.hasLicenseFor("AccuSHIFT")) {
         // create the AccuShift panel
         accuShiftPanel = new JPanel();
         tabbedPane.addTab("AccuShift", accuShiftPanel);
         accuShiftPanel.setOpaque(true);
         accuShiftPanel.setLayout(null);
         loadAccuShiftPanel();
      }
      // add the exit button, which saves before closing
      ImageIcon buttonImage = new ImageIcon(core.getImage("exit-rect-106-but.aci"));
      JButton exitButton = new JButton(buttonImage);
      mainPanel.add(exitButton);
      exitButton.setEnabled(true);
      // Both buttons are 106 by 20 pixels and sit at 95% of the image height: Exit at 85% and
      // Cancel at 70% of the width, that is x 850 and x 700 for a 1000-wide image.
      exitButton.setBounds((int) (width * 0.85), (int) (height * 0.95), 106, 20);
      exitButton.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent evt) {
            saveData();
            exitScreen();
         }
      });
      // add the cancel button
      buttonImage = new ImageIcon(core.getImage("cancel-button-106x20.aci"));
      JButton cancelButton = new JButton(buttonImage);
      mainPanel.add(cancelButton);
      cancelButton.setEnabled(true);
      cancelButton.setBounds((int) (width * 0.70), (int) (height * 0.95), 106, 20);
      cancelButton.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent evt) {
            exitScreen();
         }
      });
      // Components were added to a window that is already sized, so layout is invalidated and the
      // window repainted.
      invalidate();
      repaint();
   }

	/**
	 * Selects the whole text when a field gains focus, so typing replaces the old value instead of
	 * adding to it.
	 */
	class MyFocusListener extends FocusAdapter
	{
		public void focusGained(FocusEvent evt)
		{
			JTextComponent textField = (JTextComponent)evt.getSource();
			textField.requestFocus();
			textField.selectAll();
		}
	}

	/**
	 * Marks a restart as needed on any key press in a text field, including Tab and arrow keys,
	 * and without testing loadingData. That test is not needed here because loadData sets field
	 * text with setText, which fires no key events.
	 */
	class MyKeyListener implements KeyListener {

		public void keyTyped(KeyEvent e) {
		}
		
		public void keyPressed(KeyEvent e) {
			restartRequired = true;
		}

		public void keyReleased(KeyEvent e) {
		}
	}

	/**
	 * Attached to combo boxes and checkboxes. A JComboBox fires actionPerformed when its selection
	 * is set in code, so events during loadData are ignored. Checkbox setSelected fires no action
	 * event at all, so for checkboxes only user clicks get here.
	 */
	class MyActionListener implements ActionListener {		
		public void actionPerformed(ActionEvent e) {
			if (!loadingData)
				restartRequired = true;
		}	
	}

	// Document that accepts only digits, up to a fixed number of characters
	public class JNumberFieldLimit extends PlainDocument {
	  	/**
	  	 * Maximum number of characters the whole document may hold.
	  	 */
	  	private int limit;
	
	  	JNumberFieldLimit(int limit) {
	  		super();
	  		this.limit = limit;
	  	}

		/**
		 * Null and empty inserts are dropped. A single character is accepted only if it is a
		 * digit, which covers normal typing. Longer strings, from a paste or setText, are checked
		 * only against the limit. With limit 7, typing 1234567 fills the field and an eighth digit
		 * is refused because 7 + 1 > 7. A pasted 12345678 is refused whole rather than cut down.
		 */
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
	  		if(str == null || str.equals("")) return;
	
	  		if(str.length() == 1 && !str.matches("[0-9]")) return;
	
	  		if(getLength() + str.length() <= limit) super.insertString(offset, str, attr);
		}
	}	

	// Lays out the settings tab: general options, tips tender, socket and tax calculator controls
	private void loadSettingsPanel() {
		// Every offset is a fraction of the tab size, truncated to an int. For a 950 by 640 tab,
		// the title sits at x 23, y 32. Rows then start at x 47 and step down 48 pixels (7.5%),
		// and the columns fall at 35%, 55% and 75% of the width, which is 332, 522 and 712.
		int labelWidth = 0 , panelWidth = tabbedPane.getWidth(), panelHeight = tabbedPane.getHeight();
		
		int xOffset = (int) (panelWidth * 0.025d), yOffset = (int) (panelHeight * 0.05d);
		
		JLabel sectionLabel = new JLabel();
        settingsPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Settings Options"));
        sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // Section titles run from their x to the right edge of the tab, 25 pixels high in
        // titleFont. Rows below them are indented from 2.5% to 5%.
        sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);
		xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);
		
		JLabel label = new JLabel();
        settingsPanel.add(label);
		label.setText(core.getLiteral("Country Code:"));
        label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		// fontMetrics is taken here for editFont and used to size the checkboxes that follow. Each
		// checkbox gets its text width plus 20 pixels for the check icon and the gap.
		fontMetrics = label.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        
        countryCodeBox = new JComboBox();
        settingsPanel.add(countryCodeBox);
        countryCodeBox.setFont(editFont);
        countryCodeBox.setBorder(null);
        // The combo starts 5 pixels after the measured label and is a fixed 50 pixels wide, sized
        // for the two-letter codes loadData adds.
        countryCodeBox.setBounds(xOffset + labelWidth + 5, yOffset, 50, 20);
        countryCodeBox.addActionListener(new MyActionListener());
		
		xOffset = (int) (panelWidth * 0.35d);
        
        autoUpdatesCheckBox = new JCheckBox();
		autoUpdatesCheckBox.setContentAreaFilled(false);
		autoUpdatesCheckBox.setText(core.getLiteral("Auto Updates"));
		autoUpdatesCheckBox.setFont(editFont);
		autoUpdatesCheckBox.setBorder(null);
        autoUpdatesCheckBox.setForeground(Color.gray);
        int boxWidth = fontMetrics.stringWidth(autoUpdatesCheckBox.getText()) + 20;
        autoUpdatesCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(autoUpdatesCheckBox);
        autoUpdatesCheckBox.addActionListener(new MyActionListener());

        xOffset = (int) (panelWidth * 0.55d);
        
        // No restart listener is attached to this checkbox, to the food-service one or to
        // rightToLeftCheckBox. saveData writes all three and also passes them straight to the
        // core's setters.
        debugLogCheckBox = new JCheckBox();
        debugLogCheckBox.setContentAreaFilled(false);
        debugLogCheckBox.setText(core.getLiteral("Debug Log"));
        debugLogCheckBox.setFont(editFont);
        debugLogCheckBox.setBorder(null);
        debugLogCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(debugLogCheckBox.getText()) + 20;
        debugLogCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(debugLogCheckBox);

        xOffset = (int) (panelWidth * 0.75d);
        
        removeFoodServiceCheckBox = new JCheckBox();
        removeFoodServiceCheckBox.setContentAreaFilled(false);
        removeFoodServiceCheckBox.setText(core.getLiteral("Remove FoodService"));
        removeFoodServiceCheckBox.setFont(editFont);
        removeFoodServiceCheckBox.setBorder(null);
        removeFoodServiceCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(removeFoodServiceCheckBox.getText()) + 20;
        removeFoodServiceCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(removeFoodServiceCheckBox);

        // The next row goes back to the 5% column and drops a further 7.5% of the height.
        xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);
        
        secureLoginCheckBox = new JCheckBox();
		secureLoginCheckBox.setContentAreaFilled(false);
		secureLoginCheckBox.setText(core.getLiteral("Has Secure Login"));
		secureLoginCheckBox.setFont(editFont);
		secureLoginCheckBox.setBorder(null);
        secureLoginCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(secureLoginCheckBox.getText()) + 20;
        secureLoginCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(secureLoginCheckBox);
        secureLoginCheckBox.addActionListener(new MyActionListener());

        xOffset = (int) (panelWidth * 0.35d);
        label = new JLabel();
        settingsPanel.add(label);
		label.setText(core.getLiteral("Tips Tender Code:"));
        label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
        fontMetrics = label.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        
        // The tender description starts 5 pixels after its label, on the same row.
        xOffset += labelWidth + 5;
        
        tipTenderCodeLabel = new JLabel();
        settingsPanel.add(tipTenderCodeLabel);
        // The label shows Cash when no tips tender code is configured. Otherwise it shows the
        // description of that tender, fetched from the core. The button below is set from the same
        // code, so label, button and resetToCashTender agree from the start.
        tipsTenderCode = core.getTipsTenderCode();
        if(tipsTenderCode == null || tipsTenderCode.isEmpty())
        	tipTenderCodeLabel.setText(core.getLiteral("Cash"));
        else {
        	TenderCode tenderCode = core.getTenderCode(tipsTenderCode);
        	tipTenderCodeLabel.setText(tenderCode.description);
        }
        tipTenderCodeLabel.setForeground(Color.gray);
        tipTenderCodeLabel.setFont(editFont);
        tipTenderCodeLabel.setVerticalAlignment(SwingConstants.CENTER);
        fontMetrics = tipTenderCodeLabel.getFontMetrics(editFont);
        // The description gets a fixed 15% of the tab width instead of its measured width, so its
        // text can change between Cash and a tender name without moving the button at 60%.
        labelWidth = (int) (panelWidth * 0.15d);
        tipTenderCodeLabel.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset = (int) (panelWidth * 0.6d);
        
        // Text and mode follow the stored code. No code gives the set-other-than-cash action. A
        // code gives the reset action and sets resetToCashTender.
        tipTenderButton = new JButton();
        if(tipsTenderCode == null || tipsTenderCode.isEmpty())
        	tipTenderButton.setText(core.getLiteral("Set Tips Tender Other than Cash"));
        else {
        	resetToCashTender = true;
        	tipTenderButton.setText(core.getLiteral("Reset Tips Tender Back to Cash"));
        }
        settingsPanel.add(tipTenderButton);
        tipTenderButton.setBorder(new LineBorder(Color.darkGray, 1));
        tipTenderButton.setForeground(Color.black);
        tipTenderButton.setFont(editFont);
        tipTenderButton.setVerticalAlignment(SwingConstants.CENTER);
        fontMetrics = tipTenderButton.getFontMetrics(editFont);
        // The button is 30% of the tab width, for example 285 pixels on a 950-wide tab, and 25
        // pixels high.
        int buttonWidth = (int) (panelWidth * 0.3d);
        tipTenderButton.setBounds(xOffset, yOffset, buttonWidth, 25);
        // In set mode the button hides itself and shows tipsTenderPanel in its place. In reset
        // mode it clears tipsTenderCode and returns to set mode without opening the panel. Only
        // the field and the texts change here; nothing reaches the configuration until saveData
        // runs.
        tipTenderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if(!resetToCashTender) {
					tipTenderButton.setVisible(false);
					tipsTenderPanel.setVisible(true);
				}
				else {
					tipsTenderCode = "";
					tipTenderButton.setText(core.getLiteral("Set Tips Tender Other than Cash"));
		        	tipTenderCodeLabel.setText(core.getLiteral("Cash"));
		        	resetToCashTender = false;
				}
			}
		});
        
        // The panel is drawn at the button's x and 10 pixels above it, 37.5% of the tab wide and
        // 20% high, so while it is visible it covers the button's place. It starts hidden, and the
        // button handlers swap the two.
        tipsTenderPanel = new JPanel();
        tipsTenderPanel.setLayout(null);
		Border grayline = BorderFactory.createLineBorder(Color.gray);
        TitledBorder title = BorderFactory.createTitledBorder(grayline, "Tender GL Account");
        title.setTitleJustification(TitledBorder.CENTER);
        title.setTitleFont(editFont);
        title.setTitleColor(Color.gray);
        tipsTenderPanel.setBorder(title);
        boxWidth = (int) (panelWidth * 0.375d); 
        
        int boxHeight = (int) (panelHeight * 0.2d);
        tipsTenderPanel.setBounds(xOffset, yOffset - 10, boxWidth, boxHeight);
        settingsPanel.add(tipsTenderPanel);
        tipsTenderPanel.setVisible(false);

        label = new JLabel();
        tipsTenderPanel.add(label);
		label.setText(core.getLiteral("Select or define a new GL Account and press OK"));
        label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setBounds(0, 20, boxWidth, 20);
        
        // Editable, so the user can type a GL account that is not among the sales accounts
        // loadData lists. setTipsTenderCode reads whatever getSelectedItem returns.
        tipsGLAccountBox = new JComboBox();
        tipsTenderPanel.add(tipsGLAccountBox);
        tipsGLAccountBox.setFont(editFont);
        tipsGLAccountBox.setEditable(true);
        tipsGLAccountBox.setBorder(null);
        // Positions inside the panel are fractions of the panel. The combo spans 15% to 85% of its
        // width at 40% of its height. The OK and Cancel buttons, each 20% wide, sit at 25% and 60%
        // across and 67.5% down.
        tipsGLAccountBox.setBounds((int) (boxWidth * 0.15d), (int) (boxHeight * 0.4d), (int) (boxWidth * 0.7d), 20);

        JButton okButton = new JButton(core.getLiteral("OK"));
        tipsTenderPanel.add(okButton);
        okButton.setBorder(new LineBorder(Color.darkGray, 1));
        okButton.setForeground(Color.black);
        okButton.setFont(editFont);
        okButton.setVerticalAlignment(SwingConstants.CENTER);
        buttonWidth = (int) (boxWidth * 0.2d);
        okButton.setBounds((int) (boxWidth * 0.25d), (int) (boxHeight * 0.675d), buttonWidth, 25);
        // OK hands over to setTipsTenderCode, which hides the panel only when a non-blank account
        // is selected. Pressing OK with nothing chosen therefore leaves the panel open.
        okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setTipsTenderCode();
			}
		});

        JButton cancelButton = new JButton(core.getLiteral("Cancel"));
        tipsTenderPanel.add(cancelButton);
        cancelButton.setBorder(new LineBorder(Color.darkGray, 1));
        cancelButton.setForeground(Color.black);
        cancelButton.setFont(editFont);
        cancelButton.setVerticalAlignment(SwingConstants.CENTER);
        buttonWidth = (int) (boxWidth * 0.2d);
        cancelButton.setBounds((int) (boxWidth * 0.6d), (int) (boxHeight * 0.675d), buttonWidth, 25);
        // Cancel only swaps the panel back to the button. No tender state is changed.
        cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				tipsTenderPanel.setVisible(false); 
		        tipTenderButton.setVisible(true);
			}
		});

		// The right-to-left row returns to the 5% column under the secure-login row.
		xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);
		
        rightToLeftCheckBox = new JCheckBox();
        rightToLeftCheckBox.setContentAreaFilled(false);
        rightToLeftCheckBox.setText(core.getLiteral("Print Reports Right to Left"));
        rightToLeftCheckBox.setFont(editFont);
        rightToLeftCheckBox.setBorder(null);
        rightToLeftCheckBox.setForeground(Color.gray);
        // fontMetrics now holds the button's metrics, measured for the same editFont, so the
        // checkbox width comes out as it would with the label's metrics.
        boxWidth = fontMetrics.stringWidth(rightToLeftCheckBox.getText()) + 20;
        rightToLeftCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(rightToLeftCheckBox);

        xOffset = (int) (panelWidth * 0.025d);
        // A 15% step, twice the 7.5% row step, leaves a gap before the next section title.
        yOffset += (int) (panelHeight * 0.15d);

		sectionLabel = new JLabel();
        settingsPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Socket Settings Options"));
        sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);
		xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);
		
		label = new JLabel();
        settingsPanel.add(label);
		label.setText(core.getLiteral("Socket Port:"));
        label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		fontMetrics = label.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        // Moving xOffset past the label makes the field start 5 pixels after it.
        xOffset += labelWidth + 5;
        
		// A plain text field with no digit filter. saveData writes its trimmed text as the socket
		// connector's port parameter.
		socketPortEdit = new JTextField();
        socketPortEdit.setHorizontalAlignment(JTextField.LEFT);
        settingsPanel.add(socketPortEdit);
        socketPortEdit.setFont(editFont);
        socketPortEdit.setBorder(editBorder);
        // The port field is 10% of the tab width, for example 95 pixels on a 950-wide tab.
        boxWidth = (int) (panelWidth * 0.1d);
        socketPortEdit.setBounds(xOffset, yOffset, boxWidth, 20);
        socketPortEdit.addKeyListener(new MyKeyListener());
        socketPortEdit.addFocusListener(new MyFocusListener());

		xOffset = (int) (panelWidth * 0.025d);
        yOffset += (int) (panelHeight * 0.15d);

		sectionLabel = new JLabel();
        settingsPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Tax Calculator Options"));
        sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);
		xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);

        label = new JLabel();
        settingsPanel.add(label);
		label.setText(core.getLiteral("Tax Calculator Type:"));
        label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		fontMetrics = label.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset, yOffset, labelWidth, 20);
        xOffset += labelWidth + 5;
        
        taxCalculatorTypeBox = new JComboBox();
        settingsPanel.add(taxCalculatorTypeBox);
        taxCalculatorTypeBox.setFont(editFont);
        taxCalculatorTypeBox.setBorder(null);
        // A fixed 270 pixels wide, not a fraction of the tab.
        taxCalculatorTypeBox.setBounds(xOffset, yOffset, 270, 20);
        // Shows the controls that fit the chosen calculator. TorroRio, TorroRioWithAlternates and
        // TorroRioWithMaximum get the carry-out-not-taxable checkbox and hide the tax code combo,
        // clearing its selection. TorroRioWithMaximum also shows the maximum amount field. Every
        // other calculator gets the tax code combo and hides the checkbox and the amount field.
        // Item events come twice per change (deselect, then select), but each run reads the
        // current selection, so both give the same result.
        taxCalculatorTypeBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The carry out controls are created after this listener is added
				if(carryOutNotTaxableCheckBox == null || carryOutTaxCodeLabel == null || carryOutTaxCodeBox == null) return;
				
		        if(!loadingData)
		    		restartRequired = true;
		        
		        // The first addItem in loadData selects TorroRio and runs this listener, so the
		        // visibility rules apply before any saved calculator is selected.
		        String taxCalculator = (String) taxCalculatorTypeBox.getSelectedItem();
	        	if(taxCalculator.equals("TorroRio") || taxCalculator.equals("TorroRioWithAlternates") || taxCalculator.equals("TorroRioWithMaximum")) {
		        	carryOutNotTaxableCheckBox.setVisible(true);
		        	carryOutTaxCodeLabel.setVisible(false);
		        	carryOutTaxCodeBox.setVisible(false);
		        	// With the selection cleared, switching later to a calculator that shows the
		        	// combo starts with no tax code. saveData reads the combo only while it is
		        	// visible.
		        	carryOutTaxCodeBox.setSelectedIndex(-1);
		        	if(taxCalculator.equals("TorroRioWithMaximum")) {
		        		maximumTaxableAmountLabel.setVisible(true);
		        		maximumTaxableAmountEdit.setVisible(true);
		        	}
		        	else {
		        		maximumTaxableAmountLabel.setVisible(false);
		        		maximumTaxableAmountEdit.setVisible(false);
		        	}
		        }
		        else {
		        	carryOutNotTaxableCheckBox.setVisible(false);
		        	carryOutTaxCodeLabel.setVisible(true);
		        	carryOutTaxCodeBox.setVisible(true);
		        	maximumTaxableAmountLabel.setVisible(false);
		        	maximumTaxableAmountEdit.setVisible(false);
		        }
			}
		});

		// The checkbox shares the calculator's row, at 57.5% of the width.
		xOffset = (int) (panelWidth * 0.575d);
		
        carryOutNotTaxableCheckBox = new JCheckBox();
        carryOutNotTaxableCheckBox.setContentAreaFilled(false);
        carryOutNotTaxableCheckBox.setText(core.getLiteral("Carry Out Not Taxable"));
        carryOutNotTaxableCheckBox.setFont(editFont);
        carryOutNotTaxableCheckBox.setBorder(null);
        carryOutNotTaxableCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(carryOutNotTaxableCheckBox.getText()) + 20;
        carryOutNotTaxableCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        settingsPanel.add(carryOutNotTaxableCheckBox);
        carryOutNotTaxableCheckBox.addActionListener(new MyActionListener());

        xOffset = (int) (panelWidth * 0.05d);
        yOffset += (int) (panelHeight * 0.075d);

        // The tax code label and combo, and the maximum amount label and field, all start at 5% on
        // this same row. They never show together, because the calculator listener makes at most
        // one of the two pairs visible.
        carryOutTaxCodeLabel = new JLabel();
        settingsPanel.add(carryOutTaxCodeLabel);
        carryOutTaxCodeLabel.setText(core.getLiteral("Carry Out Tax Code:"));
        carryOutTaxCodeLabel.setForeground(Color.gray);
        carryOutTaxCodeLabel.setFont(editFont);
        carryOutTaxCodeLabel.setVerticalAlignment(SwingConstants.CENTER);
        carryOutTaxCodeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		fontMetrics = carryOutTaxCodeLabel.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(carryOutTaxCodeLabel.getText());
        carryOutTaxCodeLabel.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset += labelWidth + 5;
        
        carryOutTaxCodeBox = new JComboBox();
        settingsPanel.add(carryOutTaxCodeBox);
        carryOutTaxCodeBox.setFont(editFont);
        carryOutTaxCodeBox.setBorder(null);
        // The tax code combo is a fixed 50 pixels wide.
        carryOutTaxCodeBox.setBounds(xOffset, yOffset, 50, 20);
        carryOutTaxCodeBox.addActionListener(new MyActionListener());

		// The maximum amount controls reuse the row and the x position of the tax code controls
		// just placed.
		xOffset = (int) (panelWidth * 0.05d);

        maximumTaxableAmountLabel = new JLabel();
        settingsPanel.add(maximumTaxableAmountLabel);
        maximumTaxableAmountLabel.setText(core.getLiteral("Max Taxable Amount:"));
        maximumTaxableAmountLabel.setForeground(Color.gray);
        maximumTaxableAmountLabel.setFont(editFont);
        maximumTaxableAmountLabel.setVerticalAlignment(SwingConstants.CENTER);
        maximumTaxableAmountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		fontMetrics = maximumTaxableAmountLabel.getFontMetrics(editFont);
        labelWidth = fontMetrics.stringWidth(maximumTaxableAmountLabel.getText());
        maximumTaxableAmountLabel.setBounds(xOffset, yOffset, labelWidth, 20);
        
        xOffset += labelWidth + 5;
        
        maximumTaxableAmountEdit = new JTextField();
        // At most seven digits can be typed, so the largest amount that can be entered is 9999999,
        // with no decimal point or minus sign.
        maximumTaxableAmountEdit.setDocument(new JNumberFieldLimit(7));
        maximumTaxableAmountEdit.setHorizontalAlignment(JTextField.LEFT);
        settingsPanel.add(maximumTaxableAmountEdit);
        maximumTaxableAmountEdit.setFont(editFont);
        maximumTaxableAmountEdit.setBorder(editBorder);
        boxWidth = (int) (panelWidth * 0.1d);
        maximumTaxableAmountEdit.setBounds(xOffset, yOffset, boxWidth, 20);
        maximumTaxableAmountEdit.addKeyListener(new MyKeyListener());
        maximumTaxableAmountEdit.addFocusListener(new MyFocusListener());
	}

	private void loadDatabasePanel()
	{
		// Same fractional layout as the settings tab, with short local names: w and h are the tab
		// size, x and y the running position, xw a measured label width and bw a box width.
		int w = tabbedPane.getWidth();
		int h = tabbedPane.getHeight();
		int x = (int)(w * .025);
		int y = (int)(h * .05);
		JPanel panel = null;
		JLabel label = null;
		
		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("Database Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBounds(x, y, w - x, 25);
		
		x = (int)(w * .05);
		y += (int)(h * .075);
		
		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("Database Driver:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		// Stored in the shared field. The rest of this method, and the builders after it, use
		// these editFont metrics.
		this.fontMetrics = label.getFontMetrics(editFont);
		int xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y, xw, 20);
				
		// edit fields of the main section line up after the driver label
		int x2 = x + xw + 5;
		// The column x2 is computed once, from the driver label. For example, a 100-pixel driver
		// label at x 47 puts every field on the main rows at x 152.
		this.databaseDriverBox = new JComboBox();
		databasePanel.add(databaseDriverBox);
		databaseDriverBox.setFont(editFont);
		databaseDriverBox.setBorder(null);
		databaseDriverBox.setBounds(x2, y, 120, 20);
		// Shows sqlExpressPanel only while its driver is selected. The null test skips events that
		// come before the panel is built below. Once the panel exists, the first addItem in
		// loadData selects the first driver and fires this listener with loadingData true, which
		// hides the panel without marking a restart.
		databaseDriverBox.addItemListener
		(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent evt)
				{
					if (sqlExpressPanel != null)
					{
						if (!loadingData)
							ServerConfigScreen.this.restartRequired = true;

						// the SQL Express options only apply to that driver
						if (databaseDriverBox.getSelectedItem().equals("SQLExpress"))
							sqlExpressPanel.setVisible(true);
						else
							sqlExpressPanel.setVisible(false);
					}
				}
			}
		);
		
		// Each main row returns to the 5% column and steps down 7.5% of the height.
		x = (int)(w * .05);
		y += (int)(h * .075);
		
		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("Database Path:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		// The metrics from the driver label are reused, since every label here uses editFont.
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y, xw, 20);
		
		JTextField textField = new JTextField();
		this.databasePathEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		databasePanel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		// Path fields are 30% of the tab width, for example 285 pixels on a 950-wide tab.
		int bw = (int)(w * .3);
		textField.setBounds(x2, y, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		x = (int)(w * .05);
		y += (int)(h * .075);
		
		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("Backup Path:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y, xw, 20);
		
		textField = new JTextField();
		this.backupPathEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		databasePanel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(x2, y, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		// x is not reset, because it still holds the 5% column from the previous row.
		y += (int)(h * .075);
		
		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("MsAccess Path:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y, xw, 20);
		
		textField = new JTextField();
		this.msAccessPathEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		databasePanel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(x2, y, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		// The SQL Express box sits in the right half, starting at the height of the driver row and
		// spanning 45% of the width, e.g. 337 for a 750-wide pane. It is 150 pixels high: its four
		// rows below are placed at fixed pixels, the last ending at 140.
		x = (int)(w * .5);
		y = (int)(h * .11);
		
		// The panel is kept in sqlExpressPanel so that the driver listener and loadData can show
		// or hide it as a whole.
		panel = new JPanel();
		this.sqlExpressPanel = panel;
		panel.setLayout(null);
		Border grayline = BorderFactory.createLineBorder(Color.gray);
		TitledBorder title = BorderFactory.createTitledBorder
		(
			grayline, 
			"SQL Express Options"
		);
		title.setTitleJustification(TitledBorder.CENTER);
		title.setTitleFont(editFont);
		title.setTitleColor(Color.gray);
		panel.setBorder(title);
		// The box itself takes 45% of the width, and bw is then reset to 30% for the fields inside
		// it, for example 225 pixels on a 750-wide tab.
		bw = (int)(w * .45);
		int bh = 150;
		panel.setBounds(x, y, bw, bh);
		databasePanel.add(panel);

		// Coordinates from here on are relative to the box, not the tab.
		x = 10;
		y = 30;
		bw = (int)(w * .3);
		
		label = new JLabel();
		panel.add(label);
		label.setText(core.getLiteral("Host:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y, xw, 20);

		label = new JLabel();
		panel.add(label);
		label.setText(core.getLiteral("DB Name:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y + 30, xw, 20);

		label = new JLabel();
		panel.add(label);
		label.setText(core.getLiteral("User:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y + 60, xw, 20);
		// Each label is exactly as wide as its own text. xw2 is overwritten after the Password
		// label, so all four fields start 5 pixels after that label, at 10 plus its width,
		// whatever the other labels measure.
		int xw2 = x + xw + 5;

		label = new JLabel();
		panel.add(label);
		label.setText(core.getLiteral("Password:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.RIGHT);
		xw = this.fontMetrics.stringWidth(label.getText());
		label.setBounds(x, y + 90, xw, 20);
		xw2 = x + xw + 5;

		textField = new JTextField();
		this.databaseHostEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		panel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(xw2, y, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		textField = new JTextField();
		this.databaseNameEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		panel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(xw2, y + 30, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		textField = new JTextField();
		this.databaseUserEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		panel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(xw2, y + 60, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		textField = new JTextField();
		this.databasePasswordEdit = textField;
		textField.setHorizontalAlignment(JTextField.LEFT);
		panel.add(textField);
		textField.setFont(editFont);
		textField.setBorder(this.editBorder);
		textField.setBounds(xw2, y + 90, bw, 20);
		textField.addKeyListener(new MyKeyListener());
		textField.addFocusListener(new MyFocusListener());

		// Rows continue below the box at 42.5% of the height. For h 640, the box spans y 70 to 220
		// and this row starts at 272.
		x = (int)(w * .05);
		y = (int)(h * .425);

		JCheckBox checkBox = new JCheckBox();
		this.verifyOrdersCheckBox = checkBox;
		checkBox.setContentAreaFilled(false);
		checkBox.setText(core.getLiteral("Verify Orders"));
		checkBox.setFont(editFont);
		checkBox.setBorder(null);
		checkBox.setForeground(Color.gray);
		// Checkbox width is the measured text plus 20 pixels, as on the settings tab, with the
		// second column at 35%.
		bw = this.fontMetrics.stringWidth(checkBox.getText()) + 20;
		checkBox.setBounds(x, y, bw, 20);
		databasePanel.add(checkBox);
		checkBox.addActionListener(new MyActionListener());

		x = (int)(w * .35);

		checkBox = new JCheckBox();
		this.clearClosedSalesCustomersCheckBox = checkBox;
		checkBox.setContentAreaFilled(false);
		checkBox.setText(core.getLiteral("Clear Customers On Closed Sales"));
		checkBox.setFont(editFont);
		checkBox.setBorder(null);
		checkBox.setForeground(Color.gray);
		bw = this.fontMetrics.stringWidth(checkBox.getText()) + 20;
		checkBox.setBounds(x, y, bw, 20);
		databasePanel.add(checkBox);
		checkBox.addActionListener(new MyActionListener());

		// A 15% step separates the cloud section title from the options row above it.
		x = (int)(w * .025);
		y += (int)(h * .15);

		label = new JLabel();
		databasePanel.add(label);
		label.setText(core.getLiteral("Cloud Database Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBounds(x, y, w - x, 25);
		
		x = (int)(w * .05);
		y += (int)(h * .075);
		
		checkBox = new JCheckBox();
		this.hasCloudDatabaseCheckBox = checkBox;
		checkBox.setContentAreaFilled(false);
		checkBox.setText(core.getLiteral("Has Cloud Database"));
		checkBox.setFont(editFont);
		checkBox.setBorder(null);
		checkBox.setForeground(Color.gray);
		bw = this.fontMetrics.stringWidth(checkBox.getText()) + 20;
		checkBox.setBounds(x, y, bw, 20);
		databasePanel.add(checkBox);
		checkBox.addActionListener(new MyActionListener());

		x = (int)(w * .35);

		checkBox = new JCheckBox();
		this.oneConnectionCheckBox = checkBox;
		checkBox.setContentAreaFilled(false);
		checkBox.setText(core.getLiteral("Use One Connection"));
		checkBox.setFont(editFont);
		checkBox.setBorder(null);
		checkBox.setForeground(Color.gray);
		bw = this.fontMetrics.stringWidth(checkBox.getText()) + 20;
		checkBox.setBounds(x, y, bw, 20);
		databasePanel.add(checkBox);
		checkBox.addActionListener(new MyActionListener());
	}

	/**
	 * Builds four sections (web server, net report server, service client, regional servers) with
	 * the same fractional layout. Text is measured with the fontMetrics left by the earlier
	 * builders until it is taken again for the date-format label, which is the same editFont
	 * measurement.
	 */
	private void loadServerOptionsPanel() {
		int verticalPos, horizontalPos, formWidth, formHeight, editWidth, editHeight;
		JLabel label = null;
		int labelWidth;

		formWidth = tabbedPane.getWidth();
		formHeight = tabbedPane.getHeight();
		
		horizontalPos = (int)(formWidth * 0.025);
		verticalPos = (int)(formHeight * 0.05);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Web Server Management Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBounds(horizontalPos, verticalPos, formWidth - horizontalPos, 25);
		verticalPos += (int)(formHeight * 0.075);
		horizontalPos = (int)(formWidth * 0.05);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Port:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		webServerPortEdit = new JTextField();
		webServerPortEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(webServerPortEdit);
		webServerPortEdit.setFont(editFont);
		webServerPortEdit.setBorder(editBorder);
		// The port and session-timeout fields are each 5% of the tab width, for example 47 pixels
		// on a 950-wide tab.
		editWidth = (int)(formWidth * 0.05);
		webServerPortEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		webServerPortEdit.addKeyListener(new MyKeyListener());
		webServerPortEdit.addFocusListener(new MyFocusListener());
		
		// On the port row the three checkboxes sit at 25%, 50% and 75% of the width.
		horizontalPos = (int)(formWidth * 0.25);
		
		webServerSecureCheckBox = new JCheckBox();
		webServerSecureCheckBox.setContentAreaFilled(false);
		webServerSecureCheckBox.setText(core.getLiteral("Secure"));
		webServerSecureCheckBox.setFont(editFont);
		webServerSecureCheckBox.setBorder(null);
		webServerSecureCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(webServerSecureCheckBox.getText()) + 20;
		webServerSecureCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(webServerSecureCheckBox);
		webServerSecureCheckBox.addActionListener(new MyActionListener());

		horizontalPos = (int)(formWidth * 0.5);
		
		webServerTimeDecimalCheckBox = new JCheckBox();
		webServerTimeDecimalCheckBox.setContentAreaFilled(false);
		webServerTimeDecimalCheckBox.setText(core.getLiteral("Time Format Decimal"));
		webServerTimeDecimalCheckBox.setFont(editFont);
		webServerTimeDecimalCheckBox.setBorder(null);
		webServerTimeDecimalCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(webServerTimeDecimalCheckBox.getText()) + 20;
		webServerTimeDecimalCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(webServerTimeDecimalCheckBox);
		webServerTimeDecimalCheckBox.addActionListener(new MyActionListener());

		horizontalPos = (int)(formWidth * 0.75);
		
		webServerShowGraphsCheckBox = new JCheckBox();
		webServerShowGraphsCheckBox.setContentAreaFilled(false);
		webServerShowGraphsCheckBox.setText(core.getLiteral("Show Graphs"));
		webServerShowGraphsCheckBox.setFont(editFont);
		webServerShowGraphsCheckBox.setBorder(null);
		webServerShowGraphsCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(webServerShowGraphsCheckBox.getText()) + 20;
		webServerShowGraphsCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(webServerShowGraphsCheckBox);
		webServerShowGraphsCheckBox.addActionListener(new MyActionListener());

		horizontalPos = (int)(formWidth * 0.05);
		verticalPos += (int)(formHeight * 0.075);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Session Timeout (min):"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		webServerSessionTimeoutEdit = new JTextField();
		webServerSessionTimeoutEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(webServerSessionTimeoutEdit);
		webServerSessionTimeoutEdit.setFont(editFont);
		webServerSessionTimeoutEdit.setBorder(editBorder);
		editWidth = (int)(formWidth * 0.05);
		webServerSessionTimeoutEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		webServerSessionTimeoutEdit.addKeyListener(new MyKeyListener());
		webServerSessionTimeoutEdit.addFocusListener(new MyFocusListener());
		
		// The date format label and combo share the timeout row, at 35%. The date-time pair
		// follows at 65%.
		horizontalPos = (int)(formWidth * 0.35);
		
		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Date Format:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		fontMetrics = label.getFontMetrics(editFont);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		dateFormatBox = new JComboBox();
		serverOptionsPanel.add(dateFormatBox);
		dateFormatBox.setFont(editFont);
		dateFormatBox.setBorder(null);
		// Fixed widths of 120 and 160 pixels; the date-time combo is wider for its longer
		// patterns.
		dateFormatBox.setBounds(horizontalPos, verticalPos, 120, 20);
		dateFormatBox.addActionListener(new MyActionListener());

		horizontalPos = (int)(formWidth * 0.65);
		
		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Date/Time Format:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		fontMetrics = label.getFontMetrics(editFont);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		dateTimeFormatBox = new JComboBox();
		serverOptionsPanel.add(dateTimeFormatBox);
		dateTimeFormatBox.setFont(editFont);
		dateTimeFormatBox.setBorder(null);
		dateTimeFormatBox.setBounds(horizontalPos, verticalPos, 160, 20);
		dateTimeFormatBox.addActionListener(new MyActionListener());
		
		horizontalPos = (int)(formWidth * 0.025);
		// Sections on this tab are separated by 12.5% of the height, not by the 15% used on the
		// settings tab.
		verticalPos += (int)(formHeight * 0.125);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Net Report Server Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBounds(horizontalPos, verticalPos, formWidth - horizontalPos, 25);
		horizontalPos = (int)(formWidth * 0.05);
		verticalPos += (int)(formHeight * 0.075);
		
		hasNetReportServerCheckBox = new JCheckBox();
		hasNetReportServerCheckBox.setContentAreaFilled(false);
		hasNetReportServerCheckBox.setText(core.getLiteral("Has Net Report Server"));
		hasNetReportServerCheckBox.setFont(editFont);
		hasNetReportServerCheckBox.setBorder(null);
		hasNetReportServerCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(hasNetReportServerCheckBox.getText()) + 20;
		hasNetReportServerCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(hasNetReportServerCheckBox);
		hasNetReportServerCheckBox.addActionListener(new MyActionListener());

		verticalPos += (int)(formHeight * 0.075);
		
		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Company ID:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		reportCompanyIdEdit = new JTextField();
		reportCompanyIdEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(reportCompanyIdEdit);
		reportCompanyIdEdit.setFont(editFont);
		reportCompanyIdEdit.setBorder(editBorder);
		// Company and station ID fields share one width, 25% of the tab.
		editWidth = (int)(formWidth * 0.25);
		reportCompanyIdEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		reportCompanyIdEdit.addKeyListener(new MyKeyListener());
		reportCompanyIdEdit.addFocusListener(new MyFocusListener());

		horizontalPos = (int)(formWidth * 0.5);
		
		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Station ID:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		reportStationIdEdit = new JTextField();
		reportStationIdEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(reportStationIdEdit);
		reportStationIdEdit.setFont(editFont);
		reportStationIdEdit.setBorder(editBorder);
		reportStationIdEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		reportStationIdEdit.addKeyListener(new MyKeyListener());
		reportStationIdEdit.addFocusListener(new MyFocusListener());
		
		horizontalPos = (int)(formWidth * 0.025);
		verticalPos += (int)(formHeight * 0.125);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("AD2 POS Service Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBounds(horizontalPos, verticalPos, formWidth - horizontalPos, 25);
		horizontalPos = (int)(formWidth * 0.05);
		verticalPos += (int)(formHeight * 0.075);
		
		hasAd2POSServiceCheckBox = new JCheckBox();
		hasAd2POSServiceCheckBox.setContentAreaFilled(false);
		hasAd2POSServiceCheckBox.setText(core.getLiteral("Has AD2 POS Service"));
		hasAd2POSServiceCheckBox.setFont(editFont);
		hasAd2POSServiceCheckBox.setBorder(null);
		hasAd2POSServiceCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(hasAd2POSServiceCheckBox.getText()) + 20;
		hasAd2POSServiceCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(hasAd2POSServiceCheckBox);
		hasAd2POSServiceCheckBox.addActionListener(new MyActionListener());

		horizontalPos = (int)(formWidth * 0.35);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Merchant ID:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		ad2MerchantIdEdit = new JTextField();
		ad2MerchantIdEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(ad2MerchantIdEdit);
		ad2MerchantIdEdit.setFont(editFont);
		ad2MerchantIdEdit.setBorder(editBorder);
		// The merchant field is 15% of the tab width.
		editWidth = (int)(formWidth * 0.15);
		ad2MerchantIdEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		ad2MerchantIdEdit.addKeyListener(new MyKeyListener());
		ad2MerchantIdEdit.addFocusListener(new MyFocusListener());

		horizontalPos = (int)(formWidth * 0.025);
		verticalPos += (int)(formHeight * 0.125);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Regional Servers Options"));
		label.setForeground(Color.gray);
		label.setFont(titleFont);
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBounds(horizontalPos, verticalPos, formWidth - horizontalPos, 25);
		horizontalPos = (int)(formWidth * 0.05);
		verticalPos += (int)(formHeight * 0.075);
		
		hasRegionalServersCheckBox = new JCheckBox();
		hasRegionalServersCheckBox.setContentAreaFilled(false);
		hasRegionalServersCheckBox.setText(core.getLiteral("Has Regional Servers"));
		hasRegionalServersCheckBox.setFont(editFont);
		hasRegionalServersCheckBox.setBorder(null);
		hasRegionalServersCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(hasRegionalServersCheckBox.getText()) + 20;
		hasRegionalServersCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(hasRegionalServersCheckBox);
		hasRegionalServersCheckBox.addActionListener(new MyActionListener());

		horizontalPos = (int)(formWidth * 0.35);
		
		regionalServerSecureCheckBox = new JCheckBox();
		regionalServerSecureCheckBox.setContentAreaFilled(false);
		regionalServerSecureCheckBox.setText(core.getLiteral("Secure"));
		regionalServerSecureCheckBox.setFont(editFont);
		regionalServerSecureCheckBox.setBorder(null);
		regionalServerSecureCheckBox.setForeground(Color.gray);
		labelWidth = fontMetrics.stringWidth(regionalServerSecureCheckBox.getText()) + 20;
		regionalServerSecureCheckBox.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		serverOptionsPanel.add(regionalServerSecureCheckBox);
		regionalServerSecureCheckBox.addActionListener(new MyActionListener());
		
		horizontalPos = (int)(formWidth * 0.55);

		label = new JLabel();
		serverOptionsPanel.add(label);
		label.setText(core.getLiteral("Sync Interval:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(horizontalPos, verticalPos, labelWidth, 20);
		horizontalPos += labelWidth + 5;
		editHeight = 20;

		regionalServerSyncIntervalEdit = new JTextField();
		regionalServerSyncIntervalEdit.setHorizontalAlignment(JTextField.LEFT);
		serverOptionsPanel.add(regionalServerSyncIntervalEdit);
		regionalServerSyncIntervalEdit.setFont(editFont);
		regionalServerSyncIntervalEdit.setBorder(editBorder);
		editWidth = (int)(formWidth * 0.05);
		regionalServerSyncIntervalEdit.setBounds(horizontalPos, verticalPos, editWidth, editHeight);
		regionalServerSyncIntervalEdit.addKeyListener(new MyKeyListener());
		regionalServerSyncIntervalEdit.addFocusListener(new MyFocusListener());
	}

  /**
   * Renders each list entry as a new PrinterSetupPanel built from the entry's type, POS name and
   * printer name at the given width. It is painted yellow when selected and white otherwise. A
   * fresh panel is built on every call, so the renderer keeps no state for a row; index and focus
   * are not used.
   */
  private class MyListCellRenderer extends DefaultListCellRenderer {
    int panelWidth = 0;

    MyListCellRenderer(int panelWidth) {
      this.panelWidth = panelWidth;
    }

    @Override
    public Component getListCellRendererComponent(JList list,
      Object value, int index, boolean isSelected, boolean hasFocus) {
      Color background = null;

      //each list element is drawn as a printer setup panel
      PrinterConfigSetup printerSetup = (PrinterConfigSetup) value;

      // The list data must hold PrinterConfigSetup objects; any other value fails the cast above.
      PrinterSetupPanel printerPanel = new PrinterSetupPanel
      (printerSetup.printerType,
        printerSetup.printerPOSName, printerSetup.printerName, panelWidth);

      if (isSelected) {
        background = Color.yellow;
      } else {
        background = Color.white;
      }

      printerPanel.setBackground(background);

      return printerPanel;
    }

  } //end MyListCellRenderer class

  //load printer section info
  private void loadPrinterPanel() {
    // Builds two sections of the same shape: order printers at the top and shift printers from 50%
    // of the height. Each has an add button, a header strip and a scrollable list, and each list
    // is filled from configXml at the end of its section.
    int panelWidth = tabbedPane.getWidth();
    int panelHeight = tabbedPane.getHeight();

    int xOffset = (int) (panelWidth * .025);
    // This tab starts at 2.5% of the height, half the top margin of the settings tab.
    int yOffset = (int) (panelHeight * .025);

    JLabel sectionLabel = new JLabel();
    sectionLabel = new JLabel();
    printersPanel.add(sectionLabel);

    sectionLabel.setText(core.getLiteral("Order Printer Options"));
    sectionLabel.setForeground(Color.gray);
    sectionLabel.setFont(titleFont);
    sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
    sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

    xOffset = (int) (panelWidth * .05);
    yOffset += (int) (panelHeight * .075);
    JButton newPrinterButton = new JButton("Add New Order Printer");
    printersPanel.add(newPrinterButton);
    newPrinterButton.setEnabled(true);
    newPrinterButton.setBounds(xOffset, yOffset, (int) (panelWidth * .2), 25);
    newPrinterButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        // true means a new printer, so the editor starts without a setup.
        editOrderPrinterSetup(true);
      }
    });

    xOffset = (int) (panelWidth * .35);
    poweredByAccuPOSCheckBox = new JCheckBox();
    poweredByAccuPOSCheckBox.setContentAreaFilled(false);
    poweredByAccuPOSCheckBox.setText(core.getLiteral("Show Powered By AccuPOS"));
    poweredByAccuPOSCheckBox.setFont(editFont);
    poweredByAccuPOSCheckBox.setBorder(null);
    poweredByAccuPOSCheckBox.setForeground(Color.black);
    // Measured with the fontMetrics left by the earlier builders, because this method takes its
    // own only further down.
    int boxWidth = fontMetrics.stringWidth(poweredByAccuPOSCheckBox.getText()) + 20;
    poweredByAccuPOSCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
    printersPanel.add(poweredByAccuPOSCheckBox);
    // Besides marking a restart, this updates showPoweredByAccuPOS and sets
    // poweredByAccuPOSChanged, which makes saveData rewrite every order printer line and the email
    // receipt line with the new value. loadData sets this checkbox with setSelected, which fires
    // no action event, so loading leaves the changed flag false.
    poweredByAccuPOSCheckBox.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        if (!loadingData) {
          restartRequired = true;
        }

        showPoweredByAccuPOS = poweredByAccuPOSCheckBox.isSelected();
        poweredByAccuPOSChanged = true;
      }
    });

    xOffset = (int) (panelWidth * .05);
    // The header strip sits 5% of the height below the button row. It is 30 pixels high and 90% of
    // the tab wide.
    yOffset += (int) (panelHeight * .05);
    // Header columns inside the strip: type at 10 pixels, POS name at 25% of the tab width plus
    // 10, printer name at 50% plus 10. The edit hint is placed so that its right edge ends at
    // 87.5% of the tab width.
    JPanel headerPanel = new JPanel();
    headerPanel.setLayout(null);
    headerPanel.setBackground(Color.DARK_GRAY);
    headerPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), 30);
    headerPanel.setBorder(new LineBorder(Color.BLACK, 1));
    printersPanel.add(headerPanel);

    //these go in the header panel
    JLabel label = new JLabel();
    headerPanel.add(label);
    label.setText(core.getLiteral("Printer Type"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    int labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(10, 0, labelWidth, 25);

    xOffset = (int) (panelWidth * .25);

    label = new JLabel();
    headerPanel.add(label);
    label.setText(core.getLiteral("POS Printer Name"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset + 10, 0, labelWidth, 25);

    xOffset = (int) (panelWidth * .5);

    label = new JLabel();
    headerPanel.add(label);
    label.setText(core.getLiteral("Printer Name"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset + 10, 0, labelWidth, 25);


    label = new JLabel();
    headerPanel.add(label);
    label.setText(core.getLiteral("(click on a printer below to edit)"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds((int) (panelWidth * .875) - labelWidth, 0, labelWidth, 25);

    //panel for printer list
    xOffset = (int) (panelWidth * .05);
    yOffset += (int) (panelHeight * .05);
    // The list sits in the NORTH of a BorderLayout panel, so it keeps its preferred height at the
    // top and the grey panel fills the space below it. The scroll pane wraps this panel and shows
    // a vertical bar only when the content is taller than the visible 25% of the tab.
    JPanel borderPanel = new JPanel();
    borderPanel.setLayout(new BorderLayout());
    borderPanel.setBackground(Color.LIGHT_GRAY);
    borderPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), (int) (panelHeight * .25));

    printerList = new JList();
    borderPanel.add(printerList, BorderLayout.NORTH);
    printerList.setFont(editFont);
    printerList.setBackground(Color.LIGHT_GRAY);
    printerList.setForeground(Color.BLACK);
    printerList.setSelectionBackground(Color.yellow);
    // Row width is borderPanel's width, already set by setBounds above, minus 20: 855 - 20 = 835
    // on a 950-wide tab. This call must come after setBounds, or getWidth would still return 0.
    printerList.setCellRenderer(new MyListCellRenderer(borderPanel.getWidth() - 20));

    // Any mouse press on the list opens the editor for the list's selected index.
    printerList.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mousePressed(java.awt.event.MouseEvent evt) {
        editOrderPrinterSetup(false);
      }
    });

    JScrollPane scrollPanel = new JScrollPane(borderPanel);
    scrollPanel.setVerticalScrollBarPolicy
    (ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    printersPanel.add(scrollPanel);
    scrollPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), (int) (panelHeight * .25));

    // Parses the order printers from configXml into printerSetups and shows them. printerList must
    // already exist.
    setPrinterList();

    //shift printer section
    xOffset = (int) (panelWidth * .025);
    // The shift section is placed at a fixed 50% of the height, not stacked below the order
    // section.
    yOffset = (int) (panelHeight * .5);

    sectionLabel = new JLabel();
    sectionLabel = new JLabel();
    printersPanel.add(sectionLabel);

    sectionLabel.setText(core.getLiteral("Shift Printer Options"));
    sectionLabel.setForeground(Color.gray);
    sectionLabel.setFont(titleFont);
    sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
    sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

    xOffset = (int) (panelWidth * .05);
    yOffset += (int) (panelHeight * .075);
    JButton newShiftPrinterButton = new JButton("Add New Shift Printer");
    printersPanel.add(newShiftPrinterButton);
    newShiftPrinterButton.setEnabled(true);
    newShiftPrinterButton.setBounds(xOffset, yOffset, (int) (panelWidth * .2), 25);
    newShiftPrinterButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        editShiftPrinterSetup(true);
      }
    });

    //shift header panel
    xOffset = (int) (panelWidth * .05);
    yOffset += (int) (panelHeight * .05);
    JPanel shiftHeaderPanel = new JPanel();
    shiftHeaderPanel.setLayout(null);
    shiftHeaderPanel.setBackground(Color.darkGray);
    shiftHeaderPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), 30);
    shiftHeaderPanel.setBorder(new LineBorder(Color.BLACK, 1));
    printersPanel.add(shiftHeaderPanel);

    //these go in the header panel
    label = new JLabel();
    shiftHeaderPanel.add(label);
    label.setText(core.getLiteral("Printer Type"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(10, 0, labelWidth, 25);

    xOffset = (int) (panelWidth * .25);

    label = new JLabel();
    shiftHeaderPanel.add(label);
    label.setText(core.getLiteral("POS Printer Name"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset + 10, 0, labelWidth, 25);

    xOffset = (int) (panelWidth * .5);

    label = new JLabel();
    shiftHeaderPanel.add(label);
    label.setText(core.getLiteral("Printer Name"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset + 10, 0, labelWidth, 25);


    label = new JLabel();
    shiftHeaderPanel.add(label);
    label.setText(core.getLiteral("(click on a printer below to edit)"));
    label.setForeground(Color.white);
    label.setFont(editFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setVerticalAlignment(SwingConstants.BOTTOM);
    fontMetrics = label.getFontMetrics(editFont);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds((int) (panelWidth * .875) - labelWidth, 0, labelWidth, 25);

    //panel for shift printer list
    xOffset = (int) (panelWidth * .05);
    yOffset += (int) (panelHeight * .05);
    JPanel shiftBorderPanel = new JPanel();
    shiftBorderPanel.setLayout(new BorderLayout());
    shiftBorderPanel.setBackground(Color.LIGHT_GRAY);
    shiftBorderPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), (int) (panelHeight * .25));

    shiftPrinterList = new JList();
    shiftBorderPanel.add(shiftPrinterList, BorderLayout.NORTH);
    shiftPrinterList.setFont(editFont);
    shiftPrinterList.setBackground(Color.LIGHT_GRAY);
    shiftPrinterList.setForeground(Color.BLACK);
    shiftPrinterList.setSelectionBackground(Color.yellow);
    // Same width rule as the order list: the shift border panel's width after setBounds, minus 20.
    shiftPrinterList.setCellRenderer(new MyListCellRenderer(shiftBorderPanel.getWidth() - 20));

    shiftPrinterList.addMouseListener(new java.awt.event.MouseAdapter() {
      @Override
      public void mousePressed(java.awt.event.MouseEvent evt) {
        editShiftPrinterSetup(false);
      }
    });

    JScrollPane shiftScrollPanel = new JScrollPane(shiftBorderPanel);
    shiftScrollPanel.setVerticalScrollBarPolicy
    (ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    printersPanel.add(shiftScrollPanel);
    shiftScrollPanel.setBounds(xOffset, yOffset, (int) (panelWidth * .9), (int) (panelHeight * .25));

    // Parses the shift printers from configXml into shiftPrinterSetups and shows them.
    setShiftPrinterList();

  } //end loadPrinterPanel method

   /**
    * The two remote-display sections exist only with the license, and yOffset then continues below
    * them, so the email sections start lower when licensed and at the top otherwise. Without the
    * license, the three remote-display checkboxes and the host field stay null, and saveData copes
    * with that through null tests and the same license check.
    */
   private void loadOutputsPanel() {
      JLabel label;
      int boxWidth;
      int labelWidth;

      int panelWidth = tabbedPane.getWidth();
      int panelHeight = tabbedPane.getHeight();

      int xOffset = (int)(panelWidth*0.025);
      int yOffset = (int)(panelHeight*0.025);

      if (core.hasLicenseFor("RemoteDisplay")) {
         // Remote Display Options
         JLabel sectionLabel = new JLabel();

         sectionLabel = new JLabel();
         outputsPanel.add(sectionLabel);
         sectionLabel.setText(core.getLiteral("Remote Display Options"));
         sectionLabel.setForeground(Color.gray);
         sectionLabel.setFont(titleFont);
         sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
         sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

         // In the remote-display sections, a row sits 5% below its title and the next section
         // 12.5% below the row.
         xOffset = (int)(panelWidth*0.05);
         yOffset += (int)(panelHeight*0.05);
         hasRemoteDisplayCheckBox = new JCheckBox();
         hasRemoteDisplayCheckBox.setContentAreaFilled(false);
         hasRemoteDisplayCheckBox.setText(core.getLiteral("Has Remote Display"));
         hasRemoteDisplayCheckBox.setFont(editFont);
         hasRemoteDisplayCheckBox.setBorder(null);
         hasRemoteDisplayCheckBox.setForeground(Color.gray);
         boxWidth = fontMetrics.stringWidth(hasRemoteDisplayCheckBox.getText()) + 20;
         hasRemoteDisplayCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
         outputsPanel.add(hasRemoteDisplayCheckBox);
         hasRemoteDisplayCheckBox.addActionListener(new MyActionListener());
         // The two remote-display options exclude each other: ticking this one clears the
         // integrated one, and the integrated box's listener does the reverse. setSelected fires
         // no action event, so neither listener triggers the other.
         hasRemoteDisplayCheckBox.addActionListener(new ActionListener(){
               @Override
               public void actionPerformed(ActionEvent evt) {
                  if (! loadingData) {
                     restartRequired = true;
                  }
                  if ((hasIntegratedRemoteDisplayCheckBox != null) && hasRemoteDisplayCheckBox.isSelected()) {
                     hasIntegratedRemoteDisplayCheckBox.setSelected(false);
                  }
               }
            });

         xOffset = (int)(panelWidth*0.35);
         showRemoteDisplayCheckBox = new JCheckBox();
         showRemoteDisplayCheckBox.setContentAreaFilled(false);
         showRemoteDisplayCheckBox.setText(core.getLiteral("Show Remote Display"));
         showRemoteDisplayCheckBox.setFont(editFont);
         showRemoteDisplayCheckBox.setBorder(null);
         showRemoteDisplayCheckBox.setForeground(Color.gray);
         boxWidth = fontMetrics.stringWidth(showRemoteDisplayCheckBox.getText()) + 20;
         showRemoteDisplayCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
         outputsPanel.add(showRemoteDisplayCheckBox);
         showRemoteDisplayCheckBox.addActionListener(new MyActionListener());

         xOffset = (int)(panelWidth*0.55);
         label = new JLabel();
         outputsPanel.add(label);
         label.setText(core.getLiteral("Host:"));
         label.setForeground(Color.gray);
         label.setFont(editFont);
         label.setVerticalAlignment(SwingConstants.CENTER);
         label.setHorizontalAlignment(SwingConstants.RIGHT);
         labelWidth = fontMetrics.stringWidth(label.getText());
         label.setBounds(xOffset, yOffset, labelWidth, 20);
         xOffset += labelWidth + 5;

         remoteDisplayHostEdit = new JTextField();
         remoteDisplayHostEdit.setHorizontalAlignment(SwingConstants.LEFT);
         outputsPanel.add(remoteDisplayHostEdit);
         remoteDisplayHostEdit.setFont(editFont);
         remoteDisplayHostEdit.setBorder(editBorder);
         // The host field is 25% of the tab width and starts 5 pixels after its label, which sits
         // at 55%.
         boxWidth = (int)(panelWidth*0.25);
         remoteDisplayHostEdit.setBounds(xOffset, yOffset, boxWidth, 20);
         remoteDisplayHostEdit.addKeyListener(new MyKeyListener());
         remoteDisplayHostEdit.addFocusListener(new MyFocusListener());

         // Integrated Remote Display Options
         xOffset = (int)(panelWidth*0.025);
         yOffset += (int)(panelHeight*0.125);

         sectionLabel = new JLabel();
         outputsPanel.add(sectionLabel);
         sectionLabel.setText(core.getLiteral("Integrated Remote Display Options"));
         sectionLabel.setForeground(Color.gray);
         sectionLabel.setFont(titleFont);
         sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
         sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

         xOffset = (int)(panelWidth*0.05);
         yOffset += (int)(panelHeight*0.05);
         hasIntegratedRemoteDisplayCheckBox = new JCheckBox();
         hasIntegratedRemoteDisplayCheckBox.setContentAreaFilled(false);
         hasIntegratedRemoteDisplayCheckBox.setText(core.getLiteral("Has Integrated Remote Display"));
         hasIntegratedRemoteDisplayCheckBox.setFont(editFont);
         hasIntegratedRemoteDisplayCheckBox.setBorder(null);
         hasIntegratedRemoteDisplayCheckBox.setForeground(Color.gray);
         boxWidth = fontMetrics.stringWidth(hasIntegratedRemoteDisplayCheckBox.getText()) + 20;
         hasIntegratedRemoteDisplayCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
         outputsPanel.add(hasIntegratedRemoteDisplayCheckBox);
         hasIntegratedRemoteDisplayCheckBox.addActionListener(new MyActionListener());
         // Counterpart of the plain remote-display listener. The null test covers the case where
         // the other box was never created.
         hasIntegratedRemoteDisplayCheckBox.addActionListener(new ActionListener(){
               @Override
               public void actionPerformed(ActionEvent evt) {
                  if (! loadingData) {
                     restartRequired = true;
                  }
                  if ((hasRemoteDisplayCheckBox != null) && hasIntegratedRemoteDisplayCheckBox.isSelected()) {
                     hasRemoteDisplayCheckBox.setSelected(false);
                  }
               }
            });

         xOffset = (int)(panelWidth*0.35);
         logIntegratedRemoteDisplayCheckBox = new JCheckBox();
         logIntegratedRemoteDisplayCheckBox.setContentAreaFilled(false);
         logIntegratedRemoteDisplayCheckBox.setText(core.getLiteral("Log Remote Display Data"));
         logIntegratedRemoteDisplayCheckBox.setFont(editFont);
         logIntegratedRemoteDisplayCheckBox.setBorder(null);
         logIntegratedRemoteDisplayCheckBox.setForeground(Color.gray);
         boxWidth = fontMetrics.stringWidth(logIntegratedRemoteDisplayCheckBox.getText()) + 20;
         logIntegratedRemoteDisplayCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
         outputsPanel.add(logIntegratedRemoteDisplayCheckBox);
         logIntegratedRemoteDisplayCheckBox.addActionListener(new MyActionListener());

         // Steps past the integrated section so the email sections start below it.
         yOffset += (int)(panelHeight*0.125);
      }

      // Email Receipt Options
      xOffset = (int)(panelWidth*0.025);

      // From here on the layout is the same whether or not the remote-display sections were built;
      // only the starting yOffset differs.
      JLabel sectionLabel = new JLabel();
      outputsPanel.add(sectionLabel);
      sectionLabel.setText(core.getLiteral("Email Receipt Options"));
      sectionLabel.setForeground(Color.gray);
      sectionLabel.setFont(titleFont);
      sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
      sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

      xOffset = (int)(panelWidth*0.05);
      yOffset += (int)(panelHeight*0.075);

      label = new JLabel();
      outputsPanel.add(label);
      label.setText(core.getLiteral("Email Receipt Subject Line:"));
      label.setForeground(Color.gray);
      label.setFont(editFont);
      label.setVerticalAlignment(SwingConstants.CENTER);
      label.setHorizontalAlignment(SwingConstants.RIGHT);
      labelWidth = fontMetrics.stringWidth(label.getText());
      label.setBounds(xOffset, yOffset, labelWidth, 20);
      xOffset += labelWidth + 5;

      emailSubjectEdit = new JTextField();
      emailSubjectEdit.setHorizontalAlignment(SwingConstants.LEFT);
      outputsPanel.add(emailSubjectEdit);
      emailSubjectEdit.setFont(editFont);
      emailSubjectEdit.setBorder(editBorder);
      boxWidth = (int)(panelWidth*0.25);
      emailSubjectEdit.setBounds(xOffset, yOffset, boxWidth, 20);
      emailSubjectEdit.addKeyListener(new MyKeyListener());
      emailSubjectEdit.addFocusListener(new MyFocusListener());

      xOffset = (int)(panelWidth*0.55);
      emailSignatureCheckBox = new JCheckBox();
      emailSignatureCheckBox.setContentAreaFilled(false);
      emailSignatureCheckBox.setText(core.getLiteral("Email Signature"));
      emailSignatureCheckBox.setFont(editFont);
      emailSignatureCheckBox.setBorder(null);
      emailSignatureCheckBox.setForeground(Color.gray);
      boxWidth = fontMetrics.stringWidth(emailSignatureCheckBox.getText()) + 20;
      emailSignatureCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
      outputsPanel.add(emailSignatureCheckBox);
      emailSignatureCheckBox.addActionListener(new MyActionListener());

      // Email Exception Options
      xOffset = (int)(panelWidth*0.025);
      yOffset += (int)(panelHeight*0.125);

      sectionLabel = new JLabel();
      outputsPanel.add(sectionLabel);
      sectionLabel.setText(core.getLiteral("Email Exception Options"));
      sectionLabel.setForeground(Color.gray);
      sectionLabel.setFont(titleFont);
      sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
      sectionLabel.setBounds(xOffset, yOffset, panelWidth - xOffset, 25);

      xOffset = (int)(panelWidth*0.05);
      yOffset += (int)(panelHeight*0.075);
      emailExceptionsCheckBox = new JCheckBox();
      emailExceptionsCheckBox.setContentAreaFilled(false);
      emailExceptionsCheckBox.setText(core.getLiteral("Email Exceptions"));
      emailExceptionsCheckBox.setFont(editFont);
      emailExceptionsCheckBox.setBorder(null);
      emailExceptionsCheckBox.setForeground(Color.gray);
      boxWidth = fontMetrics.stringWidth(emailExceptionsCheckBox.getText()) + 20;
      emailExceptionsCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
      outputsPanel.add(emailExceptionsCheckBox);
      // Shows or hides the address panel with the checkbox. Item events also fire on setSelected,
      // so loadData's selection drives the panel too. The null test guards against the panel not
      // yet existing, since it is created just below.
      emailExceptionsCheckBox.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
               if (emailExceptionsPanel != null) {
                  if (! loadingData) {
                     restartRequired = true;
                  }
                  if (emailExceptionsCheckBox.isSelected()) {
                     emailExceptionsPanel.setVisible(true);
                  }
                  else {
                     emailExceptionsPanel.setVisible(false);
                  }
               }
            }
         });

      xOffset = (int)(panelWidth*0.35);
      emailExceptionsPanel = new JPanel();
      emailExceptionsPanel.setLayout(null);
      Border grayline = BorderFactory.createLineBorder(Color.gray);
      TitledBorder title = BorderFactory.createTitledBorder(grayline, "Email Exception Addresses");
      title.setTitleJustification(TitledBorder.CENTER);
      title.setTitleFont(editFont);
      title.setTitleColor(Color.gray);
      emailExceptionsPanel.setBorder(title);
      // The address box is 50% of the tab wide and 30% high, starting at 35% across, level with
      // the checkbox row.
      boxWidth = (int)(panelWidth * 0.5);
      int boxHeight = (int)(panelHeight * 0.30);
      emailExceptionsPanel.setBounds(xOffset, yOffset, boxWidth, boxHeight);
      outputsPanel.add(emailExceptionsPanel);

      // Five rows, each with a label from 1: to 5: at x 10 and a field at x 25, 30 pixels apart
      // starting at y 30.
      emailExceptionsEdit = new JTextField[] {new JTextField(), new JTextField(), new JTextField(), new JTextField(), new JTextField()};
      for (int i = 0; i < 5; ++i) {
         JLabel emailLabel = new JLabel();
         emailExceptionsPanel.add(emailLabel);
         emailLabel.setText(""+(i+1)+":");
         emailLabel.setForeground(Color.gray);
         emailLabel.setFont(editFont);
         emailLabel.setHorizontalAlignment(SwingConstants.LEFT);
         // Row i sits at (i+1)*30, so the first row is at y 30 and the fifth at y 150.
         emailLabel.setBounds(10, (i+1)*30, 10, 25);

         emailExceptionsEdit[i].setHorizontalAlignment(SwingConstants.LEFT);
         emailExceptionsEdit[i].setFont(editFont);
         emailExceptionsEdit[i].setBorder(editBorder);
         boxWidth = (int)(panelWidth*0.45);
         emailExceptionsEdit[i].setBounds(25, (i+1)*30, boxWidth, 20);
         emailExceptionsPanel.add(emailExceptionsEdit[i]);
         // Editing an address sets restartRequired, like the other edit fields.
         emailExceptionsEdit[i].addKeyListener(new MyKeyListener());
         emailExceptionsEdit[i].addFocusListener(new MyFocusListener());
      }
   }

	/**
	 * Lays out the three general handler checkboxes with the post-auth address box beside them,
	 * then one section per named card handler at fixed fractions of the height.
	 */
	private void loadCardHandlerPanel() {
		int panelWidth = tabbedPane.getWidth();
		int panelHeight = tabbedPane.getHeight();
		
		int xOffset = (int)(panelWidth*0.025);
		int yOffset = (int)(panelHeight*0.025);
		JLabel sectionLabel = new JLabel();
		cardHandlerPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Card Handler Options"));
		sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		sectionLabel.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);
		
		xOffset = (int)(panelWidth*0.05);
		yOffset += (int)(panelHeight*0.075);
		hasCardHandlerCheckBox = new JCheckBox();
		hasCardHandlerCheckBox.setContentAreaFilled(false);
		hasCardHandlerCheckBox.setText(core.getLiteral("Has Card Handler"));
		hasCardHandlerCheckBox.setFont(editFont);
		hasCardHandlerCheckBox.setBorder(null);
		hasCardHandlerCheckBox.setForeground(Color.gray);
	    int boxWidth = fontMetrics.stringWidth(hasCardHandlerCheckBox.getText())+20;
		hasCardHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasCardHandlerCheckBox);
		hasCardHandlerCheckBox.addActionListener(new MyActionListener());

		yOffset += (int)(panelHeight*0.075);
		hasGiftCardHandlerCheckBox = new JCheckBox();
		hasGiftCardHandlerCheckBox.setContentAreaFilled(false);
		hasGiftCardHandlerCheckBox.setText(core.getLiteral("Has Gift Card Handler"));
		hasGiftCardHandlerCheckBox.setFont(editFont);
		hasGiftCardHandlerCheckBox.setBorder(null);
		hasGiftCardHandlerCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(hasGiftCardHandlerCheckBox.getText())+20;
		hasGiftCardHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasGiftCardHandlerCheckBox);
		hasGiftCardHandlerCheckBox.addActionListener(new MyActionListener());

		yOffset += (int)(panelHeight*0.075);
		hasCardPostAuthHandlerCheckBox = new JCheckBox();
		hasCardPostAuthHandlerCheckBox.setContentAreaFilled(false);
		hasCardPostAuthHandlerCheckBox.setText(core.getLiteral("Has Card Post Auth Handler"));
		hasCardPostAuthHandlerCheckBox.setFont(editFont);
		hasCardPostAuthHandlerCheckBox.setBorder(null);
		hasCardPostAuthHandlerCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(hasCardPostAuthHandlerCheckBox.getText())+20;
		hasCardPostAuthHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasCardPostAuthHandlerCheckBox);
		
		// Shows the address panel only while post-auth handling is ticked. The panel starts
		// hidden, and loadData also shows it directly when the module is present.
		hasCardPostAuthHandlerCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (postAuthEmailPanel != null) {
					if (!loadingData)
						restartRequired = true;
					if (hasCardPostAuthHandlerCheckBox.isSelected())
						postAuthEmailPanel.setVisible(true);
					else
						postAuthEmailPanel.setVisible(false);
				}
			}
		});
		
		xOffset = (int)(panelWidth*0.35);
		// The address panel starts at 5% of the height, next to the checkbox column rather than
		// below it, and covers 50% by 30% of the tab.
		yOffset = (int)(panelHeight*0.05);
		postAuthEmailPanel = new JPanel();
		postAuthEmailPanel.setLayout(null);
		Border grayline = BorderFactory.createLineBorder(Color.gray);
		TitledBorder title = javax.swing.BorderFactory.createTitledBorder(grayline, "Post Auth Email Addresses");
		title.setTitleJustification(TitledBorder.CENTER);
		title.setTitleFont(editFont);
		title.setTitleColor(Color.gray);
		postAuthEmailPanel.setBorder(title);
		boxWidth = (int)(panelWidth*0.5);
		int boxHeight = (int)(panelHeight*0.3);
		postAuthEmailPanel.setBounds(xOffset, yOffset, boxWidth, boxHeight);
		// Hidden until the checkbox is ticked by the user or by loadData.
		postAuthEmailPanel.setVisible(false);
		cardHandlerPanel.add(postAuthEmailPanel);
		postAuthEmailEdit = new JTextField[] {
				new JTextField(),
				new JTextField(),
				new JTextField(),
				new JTextField(),
				new JTextField()
		};
		for (int i=0; i<5; i++) {		
			JLabel emailLabel = new JLabel();
			postAuthEmailPanel.add(emailLabel);
			emailLabel.setText(""+(i+1)+":");
			emailLabel.setForeground(Color.gray);
			emailLabel.setFont(editFont);
			emailLabel.setHorizontalAlignment(SwingConstants.LEFT);
			emailLabel.setBounds(10, (i+1)*30, 10, 25);
			postAuthEmailEdit[i].setHorizontalAlignment(SwingConstants.LEFT);
			postAuthEmailEdit[i].setFont(editFont);
			postAuthEmailEdit[i].setBorder(editBorder);
		    boxWidth = (int)(panelWidth*0.45);
			postAuthEmailEdit[i].setBounds(25, (i+1)*30, boxWidth, 20);
			postAuthEmailPanel.add(postAuthEmailEdit[i]);
			postAuthEmailEdit[i].addKeyListener(new MyKeyListener());
			postAuthEmailEdit[i].addFocusListener(new MyFocusListener());
		}		
		
		xOffset = (int)(panelWidth*0.025);
		// The next section starts at a fixed 37.5% of the height, just below the address panel,
		// which ends at 35% (5% + 30%).
		yOffset = (int)(panelHeight*0.375);
		sectionLabel = new JLabel();
		cardHandlerPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Cibus Card Handler Options"));
		sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		sectionLabel.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);
		
		xOffset = (int)(panelWidth*0.05);
		yOffset += (int)(panelHeight*0.075);
		hasCibusCardHandlerCheckBox = new JCheckBox();
		hasCibusCardHandlerCheckBox.setContentAreaFilled(false);
		hasCibusCardHandlerCheckBox.setText(core.getLiteral("Has Cibus Card Handler"));
		hasCibusCardHandlerCheckBox.setFont(editFont);
		hasCibusCardHandlerCheckBox.setBorder(null);
		hasCibusCardHandlerCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(hasCibusCardHandlerCheckBox.getText())+20;
		hasCibusCardHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasCibusCardHandlerCheckBox);
		hasCibusCardHandlerCheckBox.addActionListener(new MyActionListener());

		// Handler rows put a label at 27.5% and at 60% of the width, with 20%-wide fields after
		// them and a debug checkbox near the right edge.
		xOffset = (int)(panelWidth*0.275);
		JLabel label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("Restaurant Id:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		int labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		xOffset += labelWidth+5;
		cibusResIdEdit = new JTextField();
		cibusResIdEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(cibusResIdEdit);
		cibusResIdEdit.setFont(editFont);
		cibusResIdEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		cibusResIdEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		cibusResIdEdit.addKeyListener(new MyKeyListener());
		cibusResIdEdit.addFocusListener(new MyFocusListener());

		xOffset = (int)(panelWidth*0.6);
		label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("Device Id:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		xOffset += labelWidth+5;
		cibusPosIdEdit = new JTextField();
		cibusPosIdEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(cibusPosIdEdit);
		cibusPosIdEdit.setFont(editFont);
		cibusPosIdEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		cibusPosIdEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		cibusPosIdEdit.addKeyListener(new MyKeyListener());
		cibusPosIdEdit.addFocusListener(new MyFocusListener());

		xOffset = (int)(panelWidth*0.9);
		cibusDebugCheckBox = new JCheckBox();
		cibusDebugCheckBox.setContentAreaFilled(false);
		cibusDebugCheckBox.setText(core.getLiteral("Debug"));
		cibusDebugCheckBox.setFont(editFont);
		cibusDebugCheckBox.setBorder(null);
		cibusDebugCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(cibusDebugCheckBox.getText())+20;
		cibusDebugCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(cibusDebugCheckBox);
		cibusDebugCheckBox.addActionListener(new MyActionListener());

		xOffset = (int)(panelWidth*0.025);
		// Handler sections are 10% of the height apart, measured from the previous row.
		yOffset += (int)(panelHeight*0.1);
		sectionLabel = new JLabel();
		cardHandlerPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("Tenbis Card Handler Options"));
		sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		sectionLabel.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);
		
		xOffset = (int)(panelWidth*0.05);
		yOffset += (int)(panelHeight*0.075);
		hasTenbisCardHandlerCheckBox = new JCheckBox();
		hasTenbisCardHandlerCheckBox.setContentAreaFilled(false);
		hasTenbisCardHandlerCheckBox.setText(core.getLiteral("Has Tenbis Card Handler"));
		hasTenbisCardHandlerCheckBox.setFont(editFont);
		hasTenbisCardHandlerCheckBox.setBorder(null);
		hasTenbisCardHandlerCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(hasTenbisCardHandlerCheckBox.getText())+20;
		hasTenbisCardHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasTenbisCardHandlerCheckBox);
		hasTenbisCardHandlerCheckBox.addActionListener(new MyActionListener());

		xOffset = (int)(panelWidth*0.275);
		label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("User Name:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		xOffset += labelWidth+5;
		tenbisUserNameEdit = new JTextField();
		tenbisUserNameEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(tenbisUserNameEdit);
		tenbisUserNameEdit.setFont(editFont);
		tenbisUserNameEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		tenbisUserNameEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		tenbisUserNameEdit.addKeyListener(new MyKeyListener());
		tenbisUserNameEdit.addFocusListener(new MyFocusListener());

		xOffset = (int)(panelWidth*0.6);
		label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("User Password:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		xOffset += labelWidth+5;
		tenbisUserPasswordEdit = new JTextField();
		tenbisUserPasswordEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(tenbisUserPasswordEdit);
		tenbisUserPasswordEdit.setFont(editFont);
		tenbisUserPasswordEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		tenbisUserPasswordEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		tenbisUserPasswordEdit.addKeyListener(new MyKeyListener());
		tenbisUserPasswordEdit.addFocusListener(new MyFocusListener());

		// Second row of this handler: restaurant ID at 5% and vendor at 40%, with the debug box at
		// 72.5%.
		xOffset = (int)(panelWidth*0.05);
		yOffset += (int)(panelHeight*0.075);
		label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("Restaurant Id:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		xOffset += labelWidth+5;
		tenbisResIdEdit = new JTextField();
		tenbisResIdEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(tenbisResIdEdit);
		tenbisResIdEdit.setFont(editFont);
		tenbisResIdEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		tenbisResIdEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		tenbisResIdEdit.addKeyListener(new MyKeyListener());
		tenbisResIdEdit.addFocusListener(new MyFocusListener());

		xOffset = (int)(panelWidth*0.4);
		label = new JLabel();
		cardHandlerPanel.add(label);
		label.setText(core.getLiteral("Vendor:"));
		label.setForeground(Color.gray);
		label.setFont(editFont);
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		labelWidth = fontMetrics.stringWidth(label.getText());
		label.setBounds(xOffset, yOffset, labelWidth, 20);
		xOffset += labelWidth+5;
		tenbisVendorEdit = new JTextField();
		tenbisVendorEdit.setHorizontalAlignment(SwingConstants.LEFT);
		cardHandlerPanel.add(tenbisVendorEdit);
		tenbisVendorEdit.setFont(editFont);
		tenbisVendorEdit.setBorder(editBorder);
	    boxWidth = (int)(panelWidth*0.20);
		tenbisVendorEdit.setBounds(xOffset, yOffset, boxWidth, 20);
		tenbisVendorEdit.addKeyListener(new MyKeyListener());
		tenbisVendorEdit.addFocusListener(new MyFocusListener());

		xOffset = (int)(panelWidth*0.725);
		tenbisDebugCheckBox = new JCheckBox();
		tenbisDebugCheckBox.setContentAreaFilled(false);
		tenbisDebugCheckBox.setText(core.getLiteral("Debug"));
		tenbisDebugCheckBox.setFont(editFont);
		tenbisDebugCheckBox.setBorder(null);
		tenbisDebugCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(tenbisDebugCheckBox.getText())+20;
		tenbisDebugCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(tenbisDebugCheckBox);
		tenbisDebugCheckBox.addActionListener(new MyActionListener());

		xOffset = (int)(panelWidth*0.025);
		yOffset += (int)(panelHeight*0.1);
		sectionLabel = new JLabel();
		cardHandlerPanel.add(sectionLabel);
		sectionLabel.setText(core.getLiteral("EConduit Card Handler Options"));
		sectionLabel.setForeground(Color.gray);
		sectionLabel.setFont(titleFont);
		sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		sectionLabel.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);
		
		xOffset = (int)(panelWidth*0.05);
		yOffset += (int)(panelHeight*0.075);
		hasEConduitCardHandlerCheckBox = new JCheckBox();
		hasEConduitCardHandlerCheckBox.setContentAreaFilled(false);
		hasEConduitCardHandlerCheckBox.setText(core.getLiteral("Has EConduit Card Handler"));
		hasEConduitCardHandlerCheckBox.setFont(editFont);
		hasEConduitCardHandlerCheckBox.setBorder(null);
		hasEConduitCardHandlerCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(hasEConduitCardHandlerCheckBox.getText())+20;
		hasEConduitCardHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(hasEConduitCardHandlerCheckBox);
		hasEConduitCardHandlerCheckBox.addActionListener(new MyActionListener());

		xOffset = (int)(panelWidth*0.35);
		eConduitDebugCheckBox = new JCheckBox();
		eConduitDebugCheckBox.setContentAreaFilled(false);
		eConduitDebugCheckBox.setText(core.getLiteral("Debug"));
		eConduitDebugCheckBox.setFont(editFont);
		eConduitDebugCheckBox.setBorder(null);
		eConduitDebugCheckBox.setForeground(Color.gray);
	    boxWidth = fontMetrics.stringWidth(eConduitDebugCheckBox.getText())+20;
		eConduitDebugCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
		cardHandlerPanel.add(eConduitDebugCheckBox);
		eConduitDebugCheckBox.addActionListener(new MyActionListener());
	}

    /**
     * The integrator section is built only with the accounting license, and the loyalty sections
     * follow at the running yOffset, so they move up when it is missing. Without the license, the
     * integrator controls stay null; the integrator listener and saveData test for that.
     */
    private void loadOptionalPanel() {
        int panelWidth = tabbedPane.getWidth();
        int panelHeight = tabbedPane.getHeight();
        int xOffset = (int)(panelWidth * 0.025);
        int yOffset = (int)(panelHeight * 0.05);
        if (core.hasLicenseFor("AccountingIntegration")) {
            JLabel sectionLabel = new JLabel();
            sectionLabel = new JLabel();
            optionalPanel.add(sectionLabel);
            sectionLabel.setText(core.getLiteral("Integrator Options"));
            sectionLabel.setForeground(Color.gray);
            sectionLabel.setFont(titleFont);
            sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
            sectionLabel.setBounds(xOffset,yOffset,panelWidth-xOffset,25);

            xOffset = (int)(panelWidth * 0.05);
            yOffset += (int)(panelHeight * 0.075);
            hasAccountingCheckBox = new JCheckBox();
            hasAccountingCheckBox.setContentAreaFilled(false);
            hasAccountingCheckBox.setText(core.getLiteral("Has Accounting"));
            hasAccountingCheckBox.setFont(editFont);
            hasAccountingCheckBox.setBorder(null);
            hasAccountingCheckBox.setForeground(Color.gray);
            // Measured with the fontMetrics from earlier builders until it is taken again for the
            // integrator label below.
            int boxWidth = fontMetrics.stringWidth(hasAccountingCheckBox.getText()) + 20;
            hasAccountingCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
            optionalPanel.add(hasAccountingCheckBox);
            hasAccountingCheckBox.addActionListener(new MyActionListener());

            xOffset = (int)(panelWidth * 0.25);
            JLabel label = new JLabel();
            optionalPanel.add(label);
            label.setText(core.getLiteral("Integrator Type:"));
            label.setForeground(Color.gray);
            label.setFont(editFont);
            label.setVerticalAlignment(SwingConstants.CENTER);
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            fontMetrics = label.getFontMetrics(editFont);
            int labelWidth = fontMetrics.stringWidth(label.getText());
            label.setBounds(xOffset,yOffset,labelWidth,20);
            xOffset +=  (labelWidth + 5);
            integratorTypeBox = new JComboBox<String>();
            optionalPanel.add(integratorTypeBox);
            integratorTypeBox.setFont(editFont);
            integratorTypeBox.setBorder(null);
            boxWidth = (int)(panelWidth * 0.25);
            integratorTypeBox.setBounds(xOffset,yOffset,boxWidth,20);
            integratorTypeBox.addActionListener(new MyActionListener());
            // Shows the options that fit the chosen integrator, matched on the combo's display
            // text. The third entry hides the four extra options and the path. The second shows
            // summarize, item types and automated tax, and hides skip-items and the path. Any
            // other entry shows skip-items, summarize and the path. The null tests are there
            // because these controls are created after this listener.
            integratorTypeBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!loadingData)
                        restartRequired = true;
                    String integratorType = (String) integratorTypeBox.getSelectedItem();
                    if (integratorType.equalsIgnoreCase("Sage Live")) {
                        if (skipItemsover20CheckBox != null)
                            skipItemsover20CheckBox.setVisible(false);
                        if (summarizeCashSalesCheckBox != null)
                            summarizeCashSalesCheckBox.setVisible(false);
                        if (updateItemTypesCheckBox != null)
                            updateItemTypesCheckBox.setVisible(false);
                        if (useAutomatedTaxCheckBox != null)
                            useAutomatedTaxCheckBox.setVisible(false);
                        if (integratorPathLabel != null)
                            integratorPathLabel.setVisible(false);
                        if (integratorPathEdit != null)
                            integratorPathEdit.setVisible(false);
                    }
                    else if (integratorType.equalsIgnoreCase("QuickBooks Online")) {
                        if (skipItemsover20CheckBox != null)
                            skipItemsover20CheckBox.setVisible(false);
                        if (summarizeCashSalesCheckBox != null)
                            summarizeCashSalesCheckBox.setVisible(true);
                        if (updateItemTypesCheckBox != null)
                            updateItemTypesCheckBox.setVisible(true);
                        if (useAutomatedTaxCheckBox != null)
                            useAutomatedTaxCheckBox.setVisible(true);
                        if (integratorPathLabel != null)
                            integratorPathLabel.setVisible(false);
                        if (integratorPathEdit != null)
                            integratorPathEdit.setVisible(false);
                    }
                    else {
                        if (skipItemsover20CheckBox != null)
                            skipItemsover20CheckBox.setVisible(true);
                        if (summarizeCashSalesCheckBox != null)
                            summarizeCashSalesCheckBox.setVisible(true);
                        if (updateItemTypesCheckBox != null)
                            updateItemTypesCheckBox.setVisible(false);
                        if (useAutomatedTaxCheckBox != null)
                            useAutomatedTaxCheckBox.setVisible(false);
                        if (integratorPathLabel != null)
                            integratorPathLabel.setVisible(true);
                        if (integratorPathEdit != null)
                            integratorPathEdit.setVisible(true);
                    }
                }
            });

            xOffset = (int)(panelWidth * 0.65);
            // This box sits on the integrator row at 65%. Its caption is the negative form, so
            // loadData ticks it when UpdateItemTypes is not true, and saveData writes the opposite
            // of its state.
            updateItemTypesCheckBox = new JCheckBox();
            updateItemTypesCheckBox.setContentAreaFilled(false);
            updateItemTypesCheckBox.setText(core.getLiteral("Do Not Update Item Types"));
            updateItemTypesCheckBox.setFont(editFont);
            updateItemTypesCheckBox.setBorder(null);
            updateItemTypesCheckBox.setForeground(Color.gray);
            boxWidth = fontMetrics.stringWidth(updateItemTypesCheckBox.getText()) + 20;
            updateItemTypesCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
            optionalPanel.add(updateItemTypesCheckBox);
            updateItemTypesCheckBox.addActionListener(new MyActionListener());

            xOffset = (int)(panelWidth * 0.05);
            yOffset += (int)(panelHeight * 0.075);
            updateItemPricesCheckBox = new JCheckBox();
            updateItemPricesCheckBox.setContentAreaFilled(false);
            updateItemPricesCheckBox.setText(core.getLiteral("Update Item Prices"));
            updateItemPricesCheckBox.setFont(editFont);
            updateItemPricesCheckBox.setBorder(null);
            updateItemPricesCheckBox.setForeground(Color.gray);
            boxWidth = fontMetrics.stringWidth(updateItemPricesCheckBox.getText()) + 20;
            updateItemPricesCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
            optionalPanel.add(updateItemPricesCheckBox);
            updateItemPricesCheckBox.addActionListener(new MyActionListener());

            xOffset = (int)(panelWidth * 0.35);
            summarizeCashSalesCheckBox = new JCheckBox();
            summarizeCashSalesCheckBox.setContentAreaFilled(false);
            summarizeCashSalesCheckBox.setText(core.getLiteral("Summarize All Cash Sales"));
            summarizeCashSalesCheckBox.setFont(editFont);
            summarizeCashSalesCheckBox.setBorder(null);
            summarizeCashSalesCheckBox.setForeground(Color.gray);
            boxWidth = fontMetrics.stringWidth(summarizeCashSalesCheckBox.getText()) + 20;
            summarizeCashSalesCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
            optionalPanel.add(summarizeCashSalesCheckBox);
            summarizeCashSalesCheckBox.addActionListener(new MyActionListener());

            xOffset = (int)(panelWidth * 0.65);
            useAutomatedTaxCheckBox = new JCheckBox();
            useAutomatedTaxCheckBox.setContentAreaFilled(false);
            useAutomatedTaxCheckBox.setText(core.getLiteral("Use Automated Tax"));
            useAutomatedTaxCheckBox.setFont(editFont);
            useAutomatedTaxCheckBox.setBorder(null);
            useAutomatedTaxCheckBox.setForeground(Color.gray);
            boxWidth = fontMetrics.stringWidth(useAutomatedTaxCheckBox.getText()) + 20;
            useAutomatedTaxCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
            optionalPanel.add(useAutomatedTaxCheckBox);
            useAutomatedTaxCheckBox.addActionListener(new MyActionListener());

            // skipItemsover20CheckBox takes the same 65% slot on the same row as
            // useAutomatedTaxCheckBox. The integrator listener never shows both at once.
            xOffset = (int)(panelWidth * 0.65);
            skipItemsover20CheckBox = new JCheckBox();
            skipItemsover20CheckBox.setContentAreaFilled(false);
            skipItemsover20CheckBox.setText(core.getLiteral("Skip Items over 20"));
            skipItemsover20CheckBox.setFont(editFont);
            skipItemsover20CheckBox.setBorder(null);
            skipItemsover20CheckBox.setForeground(Color.gray);
            boxWidth = fontMetrics.stringWidth(skipItemsover20CheckBox.getText()) + 20;
            skipItemsover20CheckBox.setBounds(xOffset,yOffset,boxWidth,20);
            optionalPanel.add(skipItemsover20CheckBox);
            skipItemsover20CheckBox.addActionListener(new MyActionListener());

            xOffset = (int)(panelWidth * 0.05);
            yOffset += (int)(panelHeight * 0.075);
            integratorPathLabel = new JLabel();
            optionalPanel.add(integratorPathLabel);
            integratorPathLabel.setText(core.getLiteral("Path:"));
            integratorPathLabel.setForeground(Color.gray);
            integratorPathLabel.setFont(editFont);
            integratorPathLabel.setVerticalAlignment(SwingConstants.CENTER);
            integratorPathLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            labelWidth = fontMetrics.stringWidth(integratorPathLabel.getText());
            integratorPathLabel.setBounds(xOffset,yOffset,labelWidth,20);
            xOffset +=  (labelWidth + 5);
            integratorPathEdit = new JTextField();
            integratorPathEdit.setHorizontalAlignment(SwingConstants.LEFT);
            optionalPanel.add(integratorPathEdit);
            integratorPathEdit.setFont(editFont);
            integratorPathEdit.setBorder(editBorder);
            boxWidth = (int)(panelWidth * 0.25);
            integratorPathEdit.setBounds(xOffset,yOffset,boxWidth,20);
            integratorPathEdit.addKeyListener(new MyKeyListener());
            integratorPathEdit.addFocusListener(new MyFocusListener());
            // Default path shown until loadData finds an integration path parameter. saveData
            // writes whatever the field then holds.
            integratorPathEdit.setText("C:\\accupos");

            // A 15% step leaves room before the loyalty section.
            yOffset += (int)(panelHeight * 0.15);
        }

        xOffset = (int)(panelWidth * 0.025);
        JLabel sectionLabel = new JLabel();
        sectionLabel = new JLabel();
        optionalPanel.add(sectionLabel);
        sectionLabel.setText(core.getLiteral("Loyalty Handler Options"));
        sectionLabel.setForeground(Color.gray);
        sectionLabel.setFont(titleFont);
        sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sectionLabel.setBounds(xOffset,yOffset,panelWidth-xOffset,25);

        xOffset = (int)(panelWidth * 0.05);
        yOffset += (int)(panelHeight * 0.075);
        hasLoyaltyHandlerCheckBox = new JCheckBox();
        hasLoyaltyHandlerCheckBox.setContentAreaFilled(false);
        hasLoyaltyHandlerCheckBox.setText(core.getLiteral("Has Loyalty Handler"));
        hasLoyaltyHandlerCheckBox.setFont(editFont);
        hasLoyaltyHandlerCheckBox.setBorder(null);
        hasLoyaltyHandlerCheckBox.setForeground(Color.gray);
        // boxWidth keeps this checkbox's measured width, and the merchant ID field below uses that
        // same width rather than a fraction of the tab.
        int boxWidth = fontMetrics.stringWidth(hasLoyaltyHandlerCheckBox.getText()) + 20;
        hasLoyaltyHandlerCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        optionalPanel.add(hasLoyaltyHandlerCheckBox);
        hasLoyaltyHandlerCheckBox.addActionListener(new MyActionListener());

        xOffset = (int)(panelWidth * 0.5);
        JLabel label = new JLabel();
        optionalPanel.add(label);
        label.setText(core.getLiteral("Merchant ID:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        int labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset,yOffset,labelWidth,20);
        xOffset +=  (labelWidth + 5);
        loyaltyMerchantIdEdit = new JTextField();
        loyaltyMerchantIdEdit.setHorizontalAlignment(SwingConstants.LEFT);
        optionalPanel.add(loyaltyMerchantIdEdit);
        loyaltyMerchantIdEdit.setFont(editFont);
        loyaltyMerchantIdEdit.setBorder(editBorder);
        loyaltyMerchantIdEdit.setBounds(xOffset,yOffset,boxWidth,20);
        loyaltyMerchantIdEdit.addKeyListener(new MyKeyListener());
        loyaltyMerchantIdEdit.addFocusListener(new MyFocusListener());

        xOffset = (int)(panelWidth * 0.05);
        yOffset += (int)(panelHeight * 0.075);
        label = new JLabel();
        optionalPanel.add(label);
        label.setText(core.getLiteral("Location:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset,yOffset,labelWidth,20);
        xOffset +=  (labelWidth + 5);
        loyaltyLocationEdit = new JTextField();
        loyaltyLocationEdit.setHorizontalAlignment(SwingConstants.LEFT);
        optionalPanel.add(loyaltyLocationEdit);
        loyaltyLocationEdit.setFont(editFont);
        loyaltyLocationEdit.setBorder(editBorder);
        // The location and comp reason fields are 25% of the tab width.
        boxWidth = (int)(panelWidth * 0.25);
        loyaltyLocationEdit.setBounds(xOffset,yOffset,boxWidth,20);
        loyaltyLocationEdit.addKeyListener(new MyKeyListener());
        loyaltyLocationEdit.addFocusListener(new MyFocusListener());

        xOffset = (int)(panelWidth * 0.5);
        label = new JLabel();
        optionalPanel.add(label);
        label.setText(core.getLiteral("Comp Reason:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset,yOffset,labelWidth,20);
        xOffset +=  (labelWidth + 5);
        loyaltyCompReasonEdit = new JTextField();
        loyaltyCompReasonEdit.setHorizontalAlignment(SwingConstants.LEFT);
        optionalPanel.add(loyaltyCompReasonEdit);
        loyaltyCompReasonEdit.setFont(editFont);
        loyaltyCompReasonEdit.setBorder(editBorder);
        loyaltyCompReasonEdit.setBounds(xOffset,yOffset,boxWidth,20);
        loyaltyCompReasonEdit.addKeyListener(new MyKeyListener());
        loyaltyCompReasonEdit.addFocusListener(new MyFocusListener());

        xOffset = (int)(panelWidth * 0.025);
        yOffset += (int)(panelHeight * 0.15);
        sectionLabel = new JLabel();
        sectionLabel = new JLabel();
        optionalPanel.add(sectionLabel);
        sectionLabel.setText(core.getLiteral("Como Loyalty Handler Options"));
        sectionLabel.setForeground(Color.gray);
        sectionLabel.setFont(titleFont);
        sectionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sectionLabel.setBounds(xOffset,yOffset,panelWidth-xOffset,25);

        xOffset = (int)(panelWidth * 0.05);
        yOffset += (int)(panelHeight * 0.075);
        hasComoLoyaltyCheckBox = new JCheckBox();
        hasComoLoyaltyCheckBox.setContentAreaFilled(false);
        hasComoLoyaltyCheckBox.setText(core.getLiteral("Has Como Loyalty Handler"));
        hasComoLoyaltyCheckBox.setFont(editFont);
        hasComoLoyaltyCheckBox.setBorder(null);
        hasComoLoyaltyCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(hasComoLoyaltyCheckBox.getText()) + 20;
        hasComoLoyaltyCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
        optionalPanel.add(hasComoLoyaltyCheckBox);
        hasComoLoyaltyCheckBox.addActionListener(new MyActionListener());

        xOffset = (int)(panelWidth * 0.5);
        label = new JLabel();
        optionalPanel.add(label);
        label.setText(core.getLiteral("Merchant ID:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset,yOffset,labelWidth,20);
        xOffset +=  (labelWidth + 5);
        comoLoyaltyMerchantIdEdit = new JTextField();
        comoLoyaltyMerchantIdEdit.setHorizontalAlignment(SwingConstants.LEFT);
        optionalPanel.add(comoLoyaltyMerchantIdEdit);
        comoLoyaltyMerchantIdEdit.setFont(editFont);
        comoLoyaltyMerchantIdEdit.setBorder(editBorder);
        // Like the first loyalty section, this merchant field takes the measured width of the
        // checkbox before it.
        comoLoyaltyMerchantIdEdit.setBounds(xOffset,yOffset,boxWidth,20);
        comoLoyaltyMerchantIdEdit.addKeyListener(new MyKeyListener());
        comoLoyaltyMerchantIdEdit.addFocusListener(new MyFocusListener());

        xOffset = (int)(panelWidth * 0.05);
        yOffset += (int)(panelHeight * 0.075);
        label = new JLabel();
        optionalPanel.add(label);
        label.setText(core.getLiteral("Location:"));
        label.setForeground(Color.gray);
        label.setFont(editFont);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        labelWidth = fontMetrics.stringWidth(label.getText());
        label.setBounds(xOffset,yOffset,labelWidth,20);
        xOffset +=  (labelWidth + 5);
        comoLoyaltyLocationEdit = new JTextField();
        comoLoyaltyLocationEdit.setHorizontalAlignment(SwingConstants.LEFT);
        optionalPanel.add(comoLoyaltyLocationEdit);
        comoLoyaltyLocationEdit.setFont(editFont);
        comoLoyaltyLocationEdit.setBorder(editBorder);
        boxWidth = (int)(panelWidth * 0.25);
        comoLoyaltyLocationEdit.setBounds(xOffset,yOffset,boxWidth,20);
        comoLoyaltyLocationEdit.addKeyListener(new MyKeyListener());
        comoLoyaltyLocationEdit.addFocusListener(new MyFocusListener());

        // The credits and points options sit at 50% and 75% on the location row.
        xOffset = (int)(panelWidth * 0.5);
        useComoCreditsCheckBox = new JCheckBox();
        useComoCreditsCheckBox.setContentAreaFilled(false);
        useComoCreditsCheckBox.setText(core.getLiteral("Use Credits"));
        useComoCreditsCheckBox.setFont(editFont);
        useComoCreditsCheckBox.setBorder(null);
        useComoCreditsCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(useComoCreditsCheckBox.getText()) + 20;
        useComoCreditsCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
        optionalPanel.add(useComoCreditsCheckBox);
        useComoCreditsCheckBox.addActionListener(new MyActionListener());

        xOffset = (int)(panelWidth * 0.75);
        useComoPointsCheckBox = new JCheckBox();
        useComoPointsCheckBox.setContentAreaFilled(false);
        useComoPointsCheckBox.setText(core.getLiteral("Use Points"));
        useComoPointsCheckBox.setFont(editFont);
        useComoPointsCheckBox.setBorder(null);
        useComoPointsCheckBox.setForeground(Color.gray);
        boxWidth = fontMetrics.stringWidth(useComoPointsCheckBox.getText()) + 20;
        useComoPointsCheckBox.setBounds(xOffset,yOffset,boxWidth,20);
        optionalPanel.add(useComoPointsCheckBox);
        useComoPointsCheckBox.addActionListener(new MyActionListener());
        // The group makes credits and points exclusive. Only UsePoints is saved, so credits is
        // implied whenever points is off.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(useComoCreditsCheckBox);
        buttonGroup.add(useComoPointsCheckBox);
    }

  // Builds the AccuShift database section and the TimeClock printer section of the
  // configuration tab, and wires their fields to the listeners that track user edits.
  private void loadAccuShiftPanel() {
    // The path panel, holding the next-generation box, driver and path, is visible only while the
    // shift checkbox is ticked. The time-clock printer fields below it stay visible either way.
    int panelWidth = tabbedPane.getWidth();
    int panelHeight = tabbedPane.getHeight();
    int xOffset = (int)(panelWidth*0.025);
    int yOffset = (int)(panelHeight*0.05);
    JLabel label;

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("AccuShift Database Options"));
    label.setForeground(Color.gray);
    label.setFont(titleFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);

    xOffset = (int)(panelWidth*0.05);
    yOffset += (int)(panelHeight * 0.075);

    hasAccuShiftCheckBox = new JCheckBox();
    hasAccuShiftCheckBox.setContentAreaFilled(false);
    hasAccuShiftCheckBox.setText(core.getLiteral("Has AccuShift"));
    hasAccuShiftCheckBox.setFont(editFont);
    hasAccuShiftCheckBox.setBorder(null);
    hasAccuShiftCheckBox.setForeground(Color.gray);
    int boxWidth = fontMetrics.stringWidth(hasAccuShiftCheckBox.getText())+20;
    hasAccuShiftCheckBox.setBounds(xOffset, yOffset, boxWidth, 20);
    accuShiftPanel.add(hasAccuShiftCheckBox);
    hasAccuShiftCheckBox.addActionListener(new MyActionListener());
    // Shows or hides the path panel with the checkbox. setSelected fires no action event, so
    // loadData makes the panel visible itself.
    hasAccuShiftCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        if (hasAccuShiftCheckBox.isSelected())
          accuShiftPathPanel.setVisible(true);
        else
          accuShiftPathPanel.setVisible(false);
      }
    });

    //accuShiftPathPanel
    xOffset = (int)(panelWidth*0.35);
    // Starts at 35% across on the checkbox row, 90% of the tab wide and 20% high, and begins
    // hidden.
    accuShiftPathPanel = new JPanel();
    accuShiftPathPanel.setOpaque(true);
    accuShiftPathPanel.setLayout(null);
    accuShiftPathPanel.setVisible(false);
    accuShiftPathPanel.setBounds(xOffset, yOffset, (int)(panelWidth*0.9), (int)(panelHeight*0.2));
    accuShiftPanel.add(accuShiftPathPanel);

    // AccuShift NG
    accuShiftNGCheckBox = new JCheckBox();
    accuShiftNGCheckBox.setContentAreaFilled(false);
    accuShiftNGCheckBox.setText(core.getLiteral("New Generation"));
    accuShiftNGCheckBox.setFont(editFont);
    accuShiftNGCheckBox.setBorder(null);
    accuShiftNGCheckBox.setForeground(Color.gray);
    boxWidth = fontMetrics.stringWidth(accuShiftNGCheckBox.getText())+20;
    accuShiftNGCheckBox.setBounds(10, 0, boxWidth, 20);
    accuShiftPathPanel.add(accuShiftNGCheckBox);
    accuShiftNGCheckBox.addActionListener(new MyActionListener());
    // Ticking next generation shows a note and disables the path and driver. When the path is
    // blank, it also copies the main database path and driver into them, so saveData writes the
    // main database's values. Unticking enables both again. loadData ticks this box with
    // setSelected, so neither the note nor the copying happens while loading.
    accuShiftNGCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        if (accuShiftNGCheckBox.isSelected()) {
          showAccuShiftNote();
          if (accuShiftPathEdit != null) {
            accuShiftPathEdit.setEnabled(false);
            if (accuShiftPathEdit.getText().trim().isEmpty()) {
              if (databasePathEdit != null)
                accuShiftPathEdit.setText(databasePathEdit.getText());
              if (databaseDriverBox != null)
                accuShiftDriverBox.setSelectedItem(databaseDriverBox.getSelectedItem());
            }
          }
          if (accuShiftDriverBox != null)
            accuShiftDriverBox.setEnabled(false);
        } else {
          if (accuShiftPathEdit != null)
            accuShiftPathEdit.setEnabled(true);
          if (accuShiftDriverBox != null)
            accuShiftDriverBox.setEnabled(true);
        }
      }
    });

    // AccuShift database driver box
    xOffset = (int)(panelWidth * 0.25);
    label = new JLabel();
    accuShiftPathPanel.add(label);
    label.setText(core.getLiteral("Database Driver:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    fontMetrics = label.getFontMetrics(editFont);
    int labelWidth = fontMetrics.stringWidth(label.getText());
    // Inside the path panel, the driver row is at y 0 starting at 25% of the tab width. The path
    // row is at 6.5% of the tab height, with the field 5 pixels after its label.
    label.setBounds(xOffset, 0, labelWidth, 20);
    xOffset += labelWidth + 5;

    accuShiftDriverBox = new JComboBox<>();
    accuShiftPathPanel.add(accuShiftDriverBox);
    accuShiftDriverBox.setFont(editFont);
    accuShiftDriverBox.setBorder(null);
    boxWidth = 120;
    accuShiftDriverBox.setBounds(xOffset, 0, boxWidth, 20);
    accuShiftDriverBox.addActionListener(new MyActionListener());

    // AccuShift Database Path
    label = new JLabel();
    accuShiftPathPanel.add(label);
    label.setText(core.getLiteral("Database Path:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(10, (int)(panelHeight*0.065), labelWidth, 20);
    accuShiftPathEdit = new JTextField();
    accuShiftPathEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPathPanel.add(accuShiftPathEdit);
    accuShiftPathEdit.setFont(editFont);
    accuShiftPathEdit.setBorder(editBorder);
    boxWidth = (int)(panelWidth*0.35);
    accuShiftPathEdit.setBounds(labelWidth+15, (int)(panelHeight*0.065), boxWidth, 20);
    accuShiftPathEdit.addKeyListener(new MyKeyListener());
    accuShiftPathEdit.addFocusListener(new MyFocusListener());

    xOffset = (int)(panelWidth*0.025);
    // Moves down by the path panel's 20% height even when the panel is hidden, so the printer
    // section stays in place.
    yOffset += (int)(panelHeight * 0.2);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("TimeClock Printer Options"));
    label.setForeground(Color.gray);
    label.setFont(titleFont);
    label.setHorizontalAlignment(SwingConstants.LEFT);
    label.setBounds(xOffset, yOffset, panelWidth-xOffset, 25);

    xOffset = (int)(panelWidth*0.05);
    yOffset += (int)(panelHeight * 0.075);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("Name (POS name):"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPOSPrinterNameEdit = new JTextField();
    clockPOSPrinterNameEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPanel.add(clockPOSPrinterNameEdit);
    clockPOSPrinterNameEdit.setFont(editFont);
    clockPOSPrinterNameEdit.setBorder(editBorder);
    boxWidth = (int)(panelWidth*0.15);
    clockPOSPrinterNameEdit.setBounds(xOffset, yOffset, boxWidth, 20);
    clockPOSPrinterNameEdit.addKeyListener(new MyKeyListener());
    clockPOSPrinterNameEdit.addFocusListener(new MyFocusListener());

    // Time-clock rows use three columns, at 5%, 40% and 70% of the tab width.
    xOffset = (int)(panelWidth*0.4);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("Printer Name:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPrinterNameEdit = new JTextField();
    clockPrinterNameEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPanel.add(clockPrinterNameEdit);
    clockPrinterNameEdit.setFont(editFont);
    clockPrinterNameEdit.setBorder(editBorder);
    boxWidth = (int)(panelWidth*0.15);
    clockPrinterNameEdit.setBounds(xOffset, yOffset, boxWidth, 20);
    clockPrinterNameEdit.addKeyListener(new MyKeyListener());
    clockPrinterNameEdit.addFocusListener(new MyFocusListener());

    xOffset = (int)(panelWidth*0.7);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("POS Type:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPrinterPOSTypeBox = new JComboBox<>();
    accuShiftPanel.add(clockPrinterPOSTypeBox);
    clockPrinterPOSTypeBox.setFont(editFont);
    clockPrinterPOSTypeBox.setBorder(null);
    clockPrinterPOSTypeBox.setBounds(xOffset, yOffset, 100, 20);
    clockPrinterPOSTypeBox.addActionListener(new MyActionListener());

    xOffset = (int)(panelWidth*0.05);
    yOffset += (int)(panelHeight * 0.075);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("Template:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPrinterTemplateEdit = new JTextField();
    clockPrinterTemplateEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPanel.add(clockPrinterTemplateEdit);
    clockPrinterTemplateEdit.setFont(editFont);
    clockPrinterTemplateEdit.setBorder(editBorder);
    boxWidth = (int)(panelWidth*0.25);
    clockPrinterTemplateEdit.setBounds(xOffset, yOffset, boxWidth, 20);
    clockPrinterTemplateEdit.addKeyListener(new MyKeyListener());
    clockPrinterTemplateEdit.addFocusListener(new MyFocusListener());

    xOffset = (int)(panelWidth*0.4);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("Report Width:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPrintWidthEdit = new JTextField();
    clockPrintWidthEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPanel.add(clockPrintWidthEdit);
    clockPrintWidthEdit.setFont(editFont);
    clockPrintWidthEdit.setBorder(editBorder);
    // The width and length fields are 5% of the tab wide with no digit filter. saveData writes
    // their trimmed text as PageWidth and PageLength.
    boxWidth = (int)(panelWidth*0.05);
    clockPrintWidthEdit.setBounds(xOffset, yOffset, boxWidth, 20);
    clockPrintWidthEdit.addKeyListener(new MyKeyListener());
    clockPrintWidthEdit.addFocusListener(new MyFocusListener());

    xOffset = (int)(panelWidth*0.7);

    label = new JLabel();
    accuShiftPanel.add(label);
    label.setText(core.getLiteral("Report Length:"));
    label.setForeground(Color.gray);
    label.setFont(editFont);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    labelWidth = fontMetrics.stringWidth(label.getText());
    label.setBounds(xOffset, yOffset, labelWidth, 20);
    xOffset += labelWidth + 5;

    clockPrintLengthEdit = new JTextField();
    clockPrintLengthEdit.setHorizontalAlignment(SwingConstants.LEFT);
    accuShiftPanel.add(clockPrintLengthEdit);
    clockPrintLengthEdit.setFont(editFont);
    clockPrintLengthEdit.setBorder(editBorder);
    boxWidth = (int)(panelWidth*0.05);
    clockPrintLengthEdit.setBounds(xOffset, yOffset, boxWidth, 20);
    clockPrintLengthEdit.addKeyListener(new MyKeyListener());
    clockPrintLengthEdit.addFocusListener(new MyFocusListener());

  }

    /**
     * Fills the selection boxes and sets the dialog's controls from the
     * settings and module parameters in the configuration XML.
     */
    private void loadData() {
        // Set before any addItem, because the first item added to an empty combo becomes selected
        // and fires that combo's listeners. It is cleared only at the end, after the catch.
        loadingData = true;
        // Fixed choices. On these non-editable combos, setSelectedItem with a value that is not in
        // the list leaves the current selection unchanged, so a saved value must match one of
        // these strings exactly.
        if (countryCodeBox != null) {
            countryCodeBox.addItem("US");
            countryCodeBox.addItem("CA");
            countryCodeBox.addItem("FR");
            countryCodeBox.addItem("IL");
            countryCodeBox.addItem("UK");
        }
        // Both driver combos get the same three names. Their listeners look for the third one.
        if (databaseDriverBox != null) {
            databaseDriverBox.addItem("Standard");
            databaseDriverBox.addItem("JadoZoom");
            databaseDriverBox.addItem("SQLExpress");
        }
        if (accuShiftDriverBox != null) {
            accuShiftDriverBox.addItem("Standard");
            accuShiftDriverBox.addItem("JadoZoom");
            accuShiftDriverBox.addItem("SQLExpress");
        }
        // GL accounts come from the core and are sorted in place before listing. A null vector
        // leaves the editable combo empty, ready for typing.
        if (tipsGLAccountBox != null) {
            Vector<String> salesAccounts = core.getSalesAccounts();
            if (salesAccounts != null) {
                Collections.sort(salesAccounts);
                int len = salesAccounts.size();
                for (int i = 0; i < len; i++) {
                    String glAccount = salesAccounts.get(i);
                    tipsGLAccountBox.addItem(glAccount);
                }
            }
        }
        // These names are the class names that follow "TorroRio." in a module
        // entry. The tax-calculator branch below selects by that suffix, so the two must stay
        // spelled the same.
        if (taxCalculatorTypeBox != null) {
            taxCalculatorTypeBox.addItem("TorroRio");
            taxCalculatorTypeBox.addItem("TorroRioOntario");
            taxCalculatorTypeBox.addItem("TorroRioWithAlternates");
            taxCalculatorTypeBox.addItem("TorroRioWithMaximum");
            taxCalculatorTypeBox.addItem("AccuServerTaxCalculatorWithVat2");
            taxCalculatorTypeBox.addItem("TorroRioWithVatIncluded");
        }
        if (carryOutTaxCodeBox != null) {
            // One entry per VAT record code, in the order the core returns them.
            POSDataContainer vatRecords = core.getVatRecords();
            if (vatRecords != null) {
                int len = vatRecords.size();
                for (int i = 0; i < len; i++) {
                    ValueAddedTax vat = (ValueAddedTax)vatRecords.get(i);
                    carryOutTaxCodeBox.addItem(vat.code);
                }
            }
        }
        // POS types offered for the time-clock printer.
        if (clockPrinterPOSTypeBox != null) {
            clockPrinterPOSTypeBox.addItem("PC");
            clockPrinterPOSTypeBox.addItem("Mobile");
            clockPrinterPOSTypeBox.addItem("Server");
        }
        // Entry order must match integratorValues, because loadData and saveData convert between
        // the combo index and the module name through that array.
        if (integratorTypeBox != null) {
            integratorTypeBox.addItem("Standard Integrator");
            integratorTypeBox.addItem("QuickBooks Online");
            integratorTypeBox.addItem("Sage Live");
        }
        if (dateFormatBox != null) {
            // SimpleDateFormat patterns. A saved DateFormat or DateTimeFormat is selected only if
            // it matches one of them exactly.
            String[] dateFormats = new String[] {
                "MMM dd, yyyy",
                "dd-MM-yyyy",
                "dd/MM/yyyy",
                "MM-dd-yyyy",
                "MM/dd/yyyy",
                "yyyy-MM-dd",
                "yyyy/MM/dd"
            };
            for (int i = 0; i < dateFormats.length; i++) {
                dateFormatBox.addItem(dateFormats[i]);
            }
        }
        if (dateTimeFormatBox != null) {
            String[] dateTimeFormats = new String[] {
                "MMM dd, yyyy HH:mm",
                "dd/MM/yyyy HH:mm",
                "MM/dd/yyyy HH:mm",
                "yyyy/MM/dd HH:mm"
            };
            for (int i = 0; i < dateTimeFormats.length; i++) {
                dateTimeFormatBox.addItem(dateTimeFormats[i]);
            }
        }
        // Reads the Settings element's attributes into a table. If the element is missing or
        // empty, every settings control keeps its default, and the country combo stays on US, the
        // first item added.
        Hashtable settingsParams = new Hashtable();
        Utility.getElement("Settings", configXml, settingsParams);
        if (!settingsParams.isEmpty()) {
            // A missing or empty Country falls back to US. Any other value is trimmed and selected
            // only if it is one of the listed codes.
            String country = (String)settingsParams.get("Country");
            if (country != null && !country.isEmpty()) {
                countryCodeBox.setSelectedItem(country.trim());
            } else {
                countryCodeBox.setSelectedItem("US");
            }
            // Boolean attributes count as true only for true in any letter case. A missing
            // attribute or any other text gives false.
            String autoUpdates = (String)settingsParams.get("AutoUpdates");
            if (autoUpdates != null && autoUpdates.equalsIgnoreCase("true")) {
                autoUpdatesCheckBox.setSelected(true);
            } else {
                autoUpdatesCheckBox.setSelected(false);
            }
            String debugLog = (String)settingsParams.get("DebugLog");
            if (debugLog != null && debugLog.equalsIgnoreCase("true")) {
                debugLogCheckBox.setSelected(true);
            } else {
                debugLogCheckBox.setSelected(false);
            }
            String removeFoodService = (String)settingsParams.get("RemoveFoodService");
            if (removeFoodService != null && removeFoodService.equalsIgnoreCase("true")) {
                removeFoodServiceCheckBox.setSelected(true);
            } else {
                removeFoodServiceCheckBox.setSelected(false);
            }
            String printReportsRTL = (String)settingsParams.get("PrintReportsRTL");
            if (printReportsRTL != null && printReportsRTL.equalsIgnoreCase("true")) {
                rightToLeftCheckBox.setSelected(true);
            } else {
                rightToLeftCheckBox.setSelected(false);
            }
        }
        try {
            Vector moduleParms = new Vector();
            Vector modules = Utility.getElementList("Module", configXml, moduleParms);
            int len = modules.size();
            for (int i = 0; i < len; i++) {
                String thisModule = (String)modules.get(i);
                Hashtable parameters = (Hashtable)moduleParms.get(i);
                // modules holds the text of each Module element, and moduleParms, filled at the
                // same time, holds the attribute table for the same index. Modules are matched by
                // substring, so the order of these branches decides which one claims a module
                // whose name contains another's.
                if (thisModule.contains("AlleLix.AccuServerSocketConnector")) {
                    // Socket Connector
                    String port = (String)parameters.get("port");
                    if (port != null && !port.isEmpty()) {
                        socketPortEdit.setText(port);
                    }
                } else if (thisModule.contains("Security.UserSecurityHandler")) {
                    // The module's presence alone turns secure login on; it has no parameter.
                    secureLoginCheckBox.setSelected(true);
                } else if (thisModule.contains("AccuServerDataAccess.POSDataAccess")) {
                    // Data Access
                    String databaseDriver = (String)parameters.get("dbDriver");
                    // A missing driver shows Standard and hides sqlExpressPanel. Selecting a
                    // driver also runs its listener, which sets the same visibility.
                    if (databaseDriver != null && !databaseDriver.isEmpty()) {
                        databaseDriverBox.setSelectedItem(databaseDriver);
                        if (databaseDriver.equalsIgnoreCase("SQLExpress")) {
                            sqlExpressPanel.setVisible(true);
                        } else {
                            sqlExpressPanel.setVisible(false);
                        }
                    } else {
                        databaseDriverBox.setSelectedItem("Standard");
                        sqlExpressPanel.setVisible(false);
                    }
                    // Text fields are filled only from non-empty values, so a missing parameter
                    // leaves the field blank.
                    String databasePath = (String)parameters.get("path");
                    if (databasePath != null && !databasePath.isEmpty()) {
                        databasePathEdit.setText(databasePath);
                    }
                    String msAccessPath = (String)parameters.get("MsAccessPath");
                    if (msAccessPath != null && !msAccessPath.isEmpty()) {
                        msAccessPathEdit.setText(msAccessPath);
                    }
                    String backupPath = (String)parameters.get("backupPath");
                    if (backupPath != null && !backupPath.isEmpty()) {
                        backupPathEdit.setText(backupPath);
                    }
                    String host = (String)parameters.get("Host");
                    if (host != null && !host.isEmpty()) {
                        databaseHostEdit.setText(host);
                    }
                    String databaseName = (String)parameters.get("DatabaseName");
                    if (databaseName != null && !databaseName.isEmpty()) {
                        databaseNameEdit.setText(databaseName);
                    }
                    String user = (String)parameters.get("User");
                    if (user != null && !user.isEmpty()) {
                        databaseUserEdit.setText(user);
                    }
                    String password = (String)parameters.get("Password");
                    if (password != null && !password.isEmpty()) {
                        databasePasswordEdit.setText(password);
                    }
                    String verifyOrders = (String)parameters.get("VerifyOrders");
                    if (verifyOrders != null && verifyOrders.equalsIgnoreCase("true")) {
                        verifyOrdersCheckBox.setSelected(true);
                    } else {
                        verifyOrdersCheckBox.setSelected(false);
                    }
                    String clearCustomersOnClosedSales = (String)parameters.get("ClearCustomersOnClosedSales");
                    if (clearCustomersOnClosedSales != null && clearCustomersOnClosedSales.equalsIgnoreCase("true")) {
                        clearClosedSalesCustomersCheckBox.setSelected(true);
                    } else {
                        clearClosedSalesCustomersCheckBox.setSelected(false);
                    }
                } else if (thisModule.contains("AccuServerDataAccess.CloudDataAccess")) {
                    // The cloud module's presence ticks the box. OneConnection follows the usual
                    // true-only rule.
                    hasCloudDatabaseCheckBox.setSelected(true);
                    String oneConnection = (String)parameters.get("OneConnection");
                    if (oneConnection != null && oneConnection.equalsIgnoreCase("true")) {
                        oneConnectionCheckBox.setSelected(true);
                    } else {
                        oneConnectionCheckBox.setSelected(false);
                    }
                } else if ((thisModule.contains("AccuShiftDataAccess.AccuShiftDataAccess")
                  || thisModule.contains("AccuShiftDataAccess.AccuShiftDataAccessNG")) && core.hasLicenseFor("AccuSHIFT")) {
                    // Either module name ticks the shift checkbox and shows the path panel, and
                    // only the NG name ticks next generation. Without the license this branch is
                    // skipped, because those controls do not exist.
                    hasAccuShiftCheckBox.setSelected(true);
                    accuShiftPathPanel.setVisible(true);
                    if (thisModule.contains("AccuShiftDataAccess.AccuShiftDataAccessNG")) {
                        accuShiftNGCheckBox.setSelected(true);
                    } else {
                        accuShiftNGCheckBox.setSelected(false);
                    }
                    // A missing shift driver falls back to Standard, as for the main database.
                    String dbDriver = (String)parameters.get("dbDriver");
                    if (dbDriver != null && !dbDriver.isEmpty()) {
                        accuShiftDriverBox.setSelectedItem(dbDriver);
                    } else {
                        accuShiftDriverBox.setSelectedItem("Standard");
                    }
                    String path = (String)parameters.get("path");
                    if (path != null && !path.isEmpty()) {
                        accuShiftPathEdit.setText(path);
                    }
                } else if (thisModule.contains("TorroRio.")) {
                    // Tax Calculator
                    String taxCalculator = thisModule.substring("TorroRio.".length());
                    // The calculator name is the module text after TorroRio. — for example
                    // TorroRio.TorroRioWithMaximum gives TorroRioWithMaximum. Selecting it runs
                    // the calculator listener, which sets the same visibility as the code below.
                    taxCalculatorTypeBox.setSelectedItem(taxCalculator);
                    String carryOutNontaxable = (String)parameters.get("CarryOutNontaxable");
                    if (carryOutNontaxable != null && carryOutNontaxable.equalsIgnoreCase("true")) {
                        carryOutNotTaxableCheckBox.setSelected(true);
                    } else {
                        carryOutNotTaxableCheckBox.setSelected(false);
                    }
                    String carryOutTaxCode = (String)parameters.get("CarryOutTaxCode");
                    if (carryOutTaxCode != null && !carryOutTaxCode.isEmpty()) {
                        carryOutTaxCodeBox.setSelectedItem(carryOutTaxCode);
                    }
                    // The carry-out parameters were read above for every calculator. Calculators
                    // that do not use the tax code combo then hide it and clear it again.
                    if (!taxCalculator.equals("TorroRio")
                      && !taxCalculator.equals("TorroRioWithAlternates")
                      && !taxCalculator.equals("TorroRioWithMaximum")) {
                        carryOutNotTaxableCheckBox.setVisible(false);
                        carryOutTaxCodeLabel.setVisible(true);
                        carryOutTaxCodeBox.setVisible(true);
                        maximumTaxableAmountLabel.setVisible(false);
                        maximumTaxableAmountEdit.setVisible(false);
                    } else {
                        carryOutNotTaxableCheckBox.setVisible(true);
                        carryOutTaxCodeLabel.setVisible(false);
                        carryOutTaxCodeBox.setVisible(false);
                        carryOutTaxCodeBox.setSelectedIndex(-1);   // these calculators use no carry-out tax code
                        if (taxCalculator.equals("TorroRioWithMaximum")) {
                            maximumTaxableAmountLabel.setVisible(true);
                            maximumTaxableAmountEdit.setVisible(true);
                            // The maximum amount is read only for TorroRioWithMaximum. For the
                            // others the field stays blank and hidden.
                            String maximumTaxableAmount = (String)parameters.get("MaximumTaxableAmount");
                            if (maximumTaxableAmount != null && !maximumTaxableAmount.isEmpty()) {
                                maximumTaxableAmountEdit.setText(maximumTaxableAmount);
                            }
                        } else {
                            maximumTaxableAmountLabel.setVisible(false);
                            maximumTaxableAmountEdit.setVisible(false);
                        }
                    }
                } else if (thisModule.contains("QuameNix.AccuServerWebServer")) {
                    // Web Server
                    String port = (String)parameters.get("Port");
                    // Parameter names are case-sensitive table keys: the web server uses Port
                    // while the socket connector uses port.
                    if (port != null && !port.isEmpty()) {
                        webServerPortEdit.setText(port);
                    }
                    String secure = (String)parameters.get("Secure");
                    if (secure != null && secure.equalsIgnoreCase("true")) {
                        webServerSecureCheckBox.setSelected(true);
                    } else {
                        webServerSecureCheckBox.setSelected(false);
                    }
                    String timeFormatDecimal = (String)parameters.get("TimeFormatDecimal");
                    if (timeFormatDecimal != null && timeFormatDecimal.equalsIgnoreCase("true")) {
                        webServerTimeDecimalCheckBox.setSelected(true);
                    } else {
                        webServerTimeDecimalCheckBox.setSelected(false);
                    }
                    String showGraphs = (String)parameters.get("ShowGraphs");
                    if (showGraphs == null) {
                        // graphs are shown when the ShowGraphs parameter is missing
                        webServerShowGraphsCheckBox.setSelected(true);
                    } else if (showGraphs.equalsIgnoreCase("true")) {
                        webServerShowGraphsCheckBox.setSelected(true);
                    } else {
                        webServerShowGraphsCheckBox.setSelected(false);
                    }
                    String sessionTimeout = (String)parameters.get("SessionTimeout");
                    if (sessionTimeout != null && !sessionTimeout.isEmpty()) {
                        webServerSessionTimeoutEdit.setText(sessionTimeout);
                    } else {
                        // A missing or empty session timeout shows 15.
                        webServerSessionTimeoutEdit.setText("15");
                    }
                    String dateFormat = (String)parameters.get("DateFormat");
                    if (dateFormat != null && !dateFormat.isEmpty()) {
                        dateFormatBox.setSelectedItem(dateFormat);
                    }
                    String dateTimeFormat = (String)parameters.get("DateTimeFormat");
                    if (dateTimeFormat != null && !dateTimeFormat.isEmpty()) {
                        dateTimeFormatBox.setSelectedItem(dateTimeFormat);
                    }
                } else if (thisModule.contains("DataHandlers.NetReportServer")) {
                    // NetReport Server
                    hasNetReportServerCheckBox.setSelected(true);
                    // The report server's presence ticks its box, and the company and station IDs
                    // are filled when they are non-empty.
                    String companyId = (String)parameters.get("CompanyId");
                    if (companyId != null && !companyId.isEmpty()) {
                        reportCompanyIdEdit.setText(companyId);
                    }
                    String stationId = (String)parameters.get("StationId");
                    if (stationId != null && !stationId.isEmpty()) {
                        reportStationIdEdit.setText(stationId);
                    }
                } else if (thisModule.contains("DataHandlers.Ad2POSWebServiceClient")) {
                    // Ad2POS Web Service Client
                    hasAd2POSServiceCheckBox.setSelected(true);
                    String merchantId = (String)parameters.get("MerchantId");
                    if (merchantId != null && !merchantId.isEmpty()) {
                        ad2MerchantIdEdit.setText(merchantId);
                    }
                } else if (thisModule.contains("DataHandlers.AccuServerRegionalSyncHandler")) {
                    // Regional Sync Handler
                    hasRegionalServersCheckBox.setSelected(true);
                    String secure = (String)parameters.get("Secure");
                    if (secure != null && secure.equalsIgnoreCase("true")) {
                        regionalServerSecureCheckBox.setSelected(true);
                    } else {
                        regionalServerSecureCheckBox.setSelected(false);
                    }
                    String syncInterval = (String)parameters.get("SyncInterval");
                    if (syncInterval != null && !syncInterval.isEmpty()) {
                        regionalServerSyncIntervalEdit.setText(syncInterval);
                    }
                } else if (thisModule.contains("Outputs.TimeClockPrinter") && core.hasLicenseFor("AccuSHIFT")) {
                    // Time Clock Printer
                    String name = (String)parameters.get("Name");
                    // Read only with the shift license, because the time-clock fields exist only
                    // on that tab.
                    if (name != null && !name.isEmpty()) {
                        clockPOSPrinterNameEdit.setText(name);
                    }
                    String printer = (String)parameters.get("Printer");
                    if (printer != null && !printer.isEmpty()) {
                        clockPrinterNameEdit.setText(printer);
                    }
                    String posType = (String)parameters.get("POSType");
                    if (posType != null && !posType.isEmpty()) {
                        clockPrinterPOSTypeBox.setSelectedItem(posType);
                    }
                    String template = (String)parameters.get("Template");
                    if (template != null && !template.isEmpty()) {
                        clockPrinterTemplateEdit.setText(template);
                    }
                    String pageWidth = (String)parameters.get("PageWidth");
                    if (pageWidth != null && !pageWidth.isEmpty()) {
                        clockPrintWidthEdit.setText(pageWidth);
                    }
                    String pageLength = (String)parameters.get("PageLength");
                    if (pageLength != null && !pageLength.isEmpty()) {
                        clockPrintLengthEdit.setText(pageLength);
                    }
                } else if (thisModule.contains("Outputs.RemoteDisplay")) {
                    // Remote Display
                    if (core.hasLicenseFor("RemoteDisplay")) {
                        // Outputs.RemoteDisplay is also a prefix of Outputs.RemoteDisplayHandler,
                        // so both modules reach this branch and this test separates them. The
                        // handler module sets the integrated options and the other module the
                        // plain remote-display ones. Without the license both are ignored, since
                        // their controls do not exist.
                        if (thisModule.contains("Outputs.RemoteDisplayHandler")) {
                            hasIntegratedRemoteDisplayCheckBox.setSelected(true);
                            String logRemoteDisplay = (String)parameters.get("Log");
                            if (logRemoteDisplay != null && logRemoteDisplay.equalsIgnoreCase("true")) {
                                logIntegratedRemoteDisplayCheckBox.setSelected(true);
                            } else {
                                logIntegratedRemoteDisplayCheckBox.setSelected(false);
                            }
                        } else {
                            hasRemoteDisplayCheckBox.setSelected(true);
                            String showRemoteDisplay = (String)parameters.get("Show");
                            if (showRemoteDisplay != null && showRemoteDisplay.equalsIgnoreCase("true")) {
                                showRemoteDisplayCheckBox.setSelected(true);
                            } else {
                                showRemoteDisplayCheckBox.setSelected(false);
                            }
                            String host = (String)parameters.get("Host");
                            if (host != null && !host.isEmpty()) {
                                remoteDisplayHostEdit.setText(host);
                            }
                        }
                    }
                } else if (thisModule.contains("Outputs.EmailReceipt")) {
                    // Email Receipt Output
                    String emailSubject = (String)parameters.get("EmailSubject");
                    if (emailSubject != null && !emailSubject.isEmpty()) {
                        emailSubjectEdit.setText(emailSubject);
                    }
                    String emailSignature = (String)parameters.get("EmailSignature");
                    if (emailSignature != null && emailSignature.equalsIgnoreCase("true")) {
                        emailSignatureCheckBox.setSelected(true);
                    } else {
                        emailSignatureCheckBox.setSelected(false);
                    }
                    String poweredByAccuPOS = (String)parameters.get("PoweredByAccuPOS");
                    // The flag is false only when PoweredByAccuPOS is present and not true; a
                    // missing parameter means true. setSelected fires no action event, so
                    // poweredByAccuPOSChanged stays false.
                    if (poweredByAccuPOS != null && !poweredByAccuPOS.equalsIgnoreCase("true")) {
                        showPoweredByAccuPOS = false;

                    } else {
                        showPoweredByAccuPOS = true;
                    }
                    if (poweredByAccuPOSCheckBox != null) {
                        poweredByAccuPOSCheckBox.setSelected(showPoweredByAccuPOS);
                    }
                } else if (thisModule.contains("Outputs.EmailException")) {
                    // Email Exception Handler
                    String email = (String)parameters.get("Email");
                    // A non-empty Email ticks the box and fills one field per semicolon-separated
                    // address, so a;b fills fields 1 and 2. There are five fields. An empty or
                    // missing Email clears the box, hides the panel and empties all five fields.
                    if (email != null && !email.isEmpty()) {
                        emailExceptionsCheckBox.setSelected(true);
                        emailExceptionsPanel.setVisible(true);
                        String[] emails = email.split(";");
                        for (int i2 = 0; i2 < emails.length; i2++) {
                            emailExceptionsEdit[i2].setText(emails[i2]);
                        }
                    } else {
                        emailExceptionsCheckBox.setSelected(false);
                        emailExceptionsPanel.setVisible(false);
                        for (int i2 = 0; i2 < 5; i2++) {
                            emailExceptionsEdit[i2].setText("");
                        }
                    }
                } else if (thisModule.contains("DalneNia.")) {
                    // Card Handler
                    String cardHandler = thisModule.substring("DalneNia.".length());
                    // The handler name is the text after DalneNia., compared ignoring case. Each
                    // name ticks its own checkbox, and any number of handler modules can be ticked
                    // at once.
                    if (cardHandler.equalsIgnoreCase("CardHandler")) {
                        hasCardHandlerCheckBox.setSelected(true);
                    } else if (cardHandler.equalsIgnoreCase("GiftCardHandler")) {
                        hasGiftCardHandlerCheckBox.setSelected(true);
                    } else if (cardHandler.equalsIgnoreCase("CardPostAuthProcessor")) {
                        // Card Post Auth Processor
                        hasCardPostAuthHandlerCheckBox.setSelected(true);
                        // The panel is shown directly, and the addresses are split on semicolons
                        // into the five fields, as for exception emails.
                        postAuthEmailPanel.setVisible(true);
                        String email = (String)parameters.get("Email");
                        if (email != null && !email.isEmpty()) {
                            String[] emails = email.split(";");
                            for (int i2 = 0; i2 < emails.length; i2++) {
                                postAuthEmailEdit[i2].setText(emails[i2]);
                            }
                        }
                    } else if (cardHandler.equalsIgnoreCase("CibusCardHandler")) {
                        // Cibus
                        hasCibusCardHandlerCheckBox.setSelected(true);
                        String resId = (String)parameters.get("ResId");
                        if (resId != null && !resId.isEmpty()) {
                            cibusResIdEdit.setText(resId);
                        }
                        String posId = (String)parameters.get("PosId");
                        if (posId != null && !posId.isEmpty()) {
                            cibusPosIdEdit.setText(posId);
                        }
                        String debug = (String)parameters.get("Debug");
                        if (debug != null && debug.equalsIgnoreCase("true")) {
                            cibusDebugCheckBox.setSelected(true);
                        } else {
                            cibusDebugCheckBox.setSelected(false);
                        }
                    } else if (cardHandler.equalsIgnoreCase("TenbisCardHandler")) {
                        // 10bis
                        hasTenbisCardHandlerCheckBox.setSelected(true);
                        String userName = (String)parameters.get("UserName");
                        if (userName != null && !userName.isEmpty()) {
                            tenbisUserNameEdit.setText(userName);
                        }
                        String userPassword = (String)parameters.get("UserPassword");
                        if (userPassword != null && !userPassword.isEmpty()) {
                            tenbisUserPasswordEdit.setText(userPassword);
                        }
                        String resId = (String)parameters.get("ResId");
                        if (resId != null && !resId.isEmpty()) {
                            tenbisResIdEdit.setText(resId);
                        }
                        String vendor = (String)parameters.get("Vendor");
                        if (vendor != null && !vendor.isEmpty()) {
                            tenbisVendorEdit.setText(vendor);
                        }
                        String debug = (String)parameters.get("Debug");
                        if (debug != null && debug.equalsIgnoreCase("true")) {
                            tenbisDebugCheckBox.setSelected(true);
                        } else {
                            tenbisDebugCheckBox.setSelected(false);
                        }
                    } else if (cardHandler.equalsIgnoreCase("EConduitCardHandler")) {
                        // eConduit
                        hasEConduitCardHandlerCheckBox.setSelected(true);
                        String debug = (String)parameters.get("Debug");
                        if (debug != null && debug.equalsIgnoreCase("true")) {
                            eConduitDebugCheckBox.setSelected(true);
                        } else {
                            eConduitDebugCheckBox.setSelected(false);
                        }
                    }
                } else if (thisModule.contains("VallaNor.")) {
                    // Accounting Integrator
                    if (core.hasLicenseFor("AccountingIntegration")) {
                        hasAccountingCheckBox.setSelected(true);
                        // The offset is the length of "VallaNor." (8 letters plus
                        // the dot, 9). For example, "VallaNor.AccuServerQBOIntegrator"
                        // gives "AccuServerQBOIntegrator".
                        String integrator = thisModule.substring("VallaNor.".length());
                        // Selects the combo entry whose index in integratorValues matches the
                        // module name. An unknown name leaves the combo on its first entry, which
                        // became selected when loadData added it.
                        for (int i2 = 0; i2 < integratorValues.length; i2++) {
                            if (integrator.equalsIgnoreCase(integratorValues[i2])) {
                                integratorTypeBox.setSelectedIndex(i2);
                            }
                        }
                        String integrationPath = (String)parameters.get("integrationPath");
                        if (integrationPath != null && !integrationPath.isEmpty()) {
                            integratorPathEdit.setText(integrationPath);
                        } else {
                            // fall back to the other parameter names for the path
                            integrationPath = (String)parameters.get("IntegrationPath");
                            if (integrationPath != null && !integrationPath.isEmpty()) {
                                integratorPathEdit.setText(integrationPath);
                            } else {
                                integrationPath = (String)parameters.get("AdapterFolder");
                                if (integrationPath != null && !integrationPath.isEmpty()) {
                                    integratorPathEdit.setText(integrationPath);
                                } else {
                                    integrationPath = (String)parameters.get("AdapterPath");
                                    if (integrationPath != null && !integrationPath.isEmpty()) {
                                        integratorPathEdit.setText(integrationPath);
                                    }
                                }
                            }
                        }
                        String itemUpdate = (String)parameters.get("itemUpdate");
                        if (itemUpdate != null && itemUpdate.equalsIgnoreCase("true")) {
                            updateItemPricesCheckBox.setSelected(true);
                        } else {
                            updateItemPricesCheckBox.setSelected(false);
                        }
                        String skipItemsOver20 = (String)parameters.get("SkipItemsOver20");
                        if (skipItemsOver20 != null && skipItemsOver20.equalsIgnoreCase("true")) {
                            skipItemsover20CheckBox.setSelected(true);
                        } else {
                            skipItemsover20CheckBox.setSelected(false);
                        }
                        String summarizeAllCashSales = (String)parameters.get("SummarizeAllCashSales");
                        if (summarizeAllCashSales != null && summarizeAllCashSales.equalsIgnoreCase("true")) {
                            summarizeCashSalesCheckBox.setSelected(true);
                        } else {
                            summarizeCashSalesCheckBox.setSelected(false);
                        }
                        // Inverted mapping, because the checkbox reads as do-not-update.
                        // UpdateItemTypes true leaves it unticked, and anything else, including a
                        // missing parameter, ticks it.
                        String updateItemTypes = (String)parameters.get("UpdateItemTypes");
                        if (updateItemTypes != null && updateItemTypes.equalsIgnoreCase("true")) {
                            updateItemTypesCheckBox.setSelected(false);
                        } else {
                            updateItemTypesCheckBox.setSelected(true);
                        }
                        String useAutomatedTax = (String)parameters.get("AutomatedTax");
                        if (useAutomatedTax != null && useAutomatedTax.equalsIgnoreCase("true")) {
                            useAutomatedTaxCheckBox.setSelected(true);
                        } else {
                            useAutomatedTaxCheckBox.setSelected(false);
                        }
                        // Visibility here is keyed on the module name taken from configXml, not on
                        // the combo's display text.
                        if (integrator.equalsIgnoreCase("AccuServerSageLiveIntegrator")) {
                            skipItemsover20CheckBox.setVisible(false);
                            summarizeCashSalesCheckBox.setVisible(true);
                            updateItemTypesCheckBox.setVisible(false);
                            useAutomatedTaxCheckBox.setVisible(false);
                        } else if (integrator.equalsIgnoreCase("AccuServerQBOIntegrator")) {
                            skipItemsover20CheckBox.setVisible(false);
                            summarizeCashSalesCheckBox.setVisible(true);
                            updateItemTypesCheckBox.setVisible(true);
                            useAutomatedTaxCheckBox.setVisible(true);
                        } else {
                            skipItemsover20CheckBox.setVisible(true);
                            summarizeCashSalesCheckBox.setVisible(true);
                            updateItemTypesCheckBox.setVisible(false);
                            useAutomatedTaxCheckBox.setVisible(false);
                        }
                    }
                } else if (thisModule.contains("CustomerHandlers.LoyaltyHandler")) {
                    // Loyalty Points Handler
                    hasLoyaltyHandlerCheckBox.setSelected(true);
                    String merchantId = (String)parameters.get("MerchantId");
                    if (merchantId != null && !merchantId.isEmpty()) {
                        loyaltyMerchantIdEdit.setText(merchantId);
                    }
                    String location = (String)parameters.get("Location");
                    if (location != null && !location.isEmpty()) {
                        loyaltyLocationEdit.setText(location);
                    }
                    String compReason = (String)parameters.get("CompReason");
                    if (compReason != null && !compReason.isEmpty()) {
                        loyaltyCompReasonEdit.setText(compReason);
                    }
                } else if (thisModule.contains("CustomerHandlers.ComoLoyaltyHandler")) {
                    // Como Loyalty Handler
                    hasComoLoyaltyCheckBox.setSelected(true);
                    String merchantId = (String)parameters.get("MerchantId");
                    if (merchantId != null && !merchantId.isEmpty()) {
                        comoLoyaltyMerchantIdEdit.setText(merchantId);
                    }
                    String location = (String)parameters.get("Location");
                    if (location != null && !location.isEmpty()) {
                        comoLoyaltyLocationEdit.setText(location);
                    }
                    // UsePoints true selects points. Anything else selects credits, so one of the
                    // grouped pair is always ticked when this module is present.
                    String usePoints = (String)parameters.get("UsePoints");
                    if (usePoints != null && usePoints.equalsIgnoreCase("true")) {
                        useComoPointsCheckBox.setSelected(true);
                        useComoCreditsCheckBox.setSelected(false);
                    } else {
                        useComoPointsCheckBox.setSelected(false);
                        useComoCreditsCheckBox.setSelected(true);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a failed cast on an unexpected value, goes to
            // core.raiseException. Modules after the failing one are not loaded, but loadingData
            // is still reset below.
            ex.toString();
            core.raiseException(ex);
        }
        // From here on, combo selections count as user changes again.
        loadingData = false;
    }

  /**
   * Applies every tab to configXml in a fixed order: first the Settings attributes, then each
   * module in turn. A ticked option adds its module line if it is absent and sets its parameters,
   * and an unticked one removes the line. Printer modules are rewritten only for changed entries.
   * The text then goes to core.updateAccuServerConfigFile and, if restartRequired is set, the user
   * is asked whether to restart. Some settings are also pushed to the core directly.
   */
  private void saveData() {
    String moduleName = "";
    String parmString = "";
    boolean parmChecked = false;
    // A snapshot of module names taken at the start. The contains tests below compare whole texts
    // against this snapshot, so lines added or removed during this save do not show up in later
    // tests.
    Vector modules = Utility.getElementList("Module", configXml);
    PrinterConfigSetup printerSetup = null;

    //Configure Server Settings
    moduleName = "Settings";

    // The country is written to Settings and also applied to the core at once.
    parmString = (String)countryCodeBox.getSelectedItem();
    editModuleLine(moduleName, "Country", parmString.trim());
    core.setCountry(parmString.trim());

    parmChecked = autoUpdatesCheckBox.isSelected();
    editModuleLine(moduleName, "AutoUpdates", "" + parmChecked);

    parmChecked = debugLogCheckBox.isSelected();
    editModuleLine(moduleName, "DebugLog", "" + parmChecked);
    // Debug logging, food-service removal and right-to-left reports take effect through the core's
    // setters here, as well as being written to Settings.
    core.setDebugLogging(parmChecked);

    parmChecked = removeFoodServiceCheckBox.isSelected();
    editModuleLine(moduleName, "RemoveFoodService", "" + parmChecked);
    core.setRemoveFoodService(parmChecked);

    parmChecked = rightToLeftCheckBox.isSelected();
    editModuleLine(moduleName, "PrintReportsRTL", "" + parmChecked);
    core.setPrintReportsRTL(parmChecked);

    // The tender object from setTipsTenderCode goes to the core before its code is written to
    // Settings.
    if (currentTipsTender != null) {
      core.updateTenderCode(currentTipsTender);
    }

    // An empty code (cash) removes the TipsTenderCode attribute, because setParameterTag deletes
    // an attribute when given an empty value.
    editModuleLine(moduleName, "TipsTenderCode", tipsTenderCode);
    core.setTipsTenderCode(tipsTenderCode);

    moduleName = "Security.UserSecurityHandler";

    parmChecked = secureLoginCheckBox.isSelected();
    // The add-if-ticked, remove-if-unticked pattern used for most optional modules. Nothing
    // changes when the line already matches the checkbox.
    if (parmChecked && ! modules.contains(moduleName)) {
      addModuleLine(moduleName);
    }
    else if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }

    //Configure Server Socket Connector settings
    moduleName = "AlleLix.AccuServerSocketConnector";

    // The socket connector always gets secure=true. This edit and the port edit do nothing if the
    // connector line is missing, because editModuleLine only changes lines it finds.
    editModuleLine(moduleName, "secure", "true");

    parmString = socketPortEdit.getText().trim();
    editModuleLine(moduleName, "port", parmString);

    //Configure Tax Calculator Settings
    moduleName = "TorroRio." + taxCalculatorTypeBox.getSelectedItem();

    // The selected calculator's module is added if it is absent, and only then are the other
    // calculator modules removed. When the selected module is already present, other calculator
    // lines are left alone.
    if (! modules.contains(moduleName)) {
      addModuleLine(moduleName);
      //Remove other tax calculator types
      int len = taxCalculatorTypeBox.getItemCount();
      for(int i=0; i<len; i++) {
        String otherModule = "TorroRio." + taxCalculatorTypeBox.getItemAt(i);
        if (! otherModule.equalsIgnoreCase(moduleName) && modules.contains(otherModule)) {
          removeModuleLine(otherModule);
        }
      }
    }

    // Here visibility means the option applies to this calculator. Hidden controls save an empty
    // value, which deletes the parameter.
    if (carryOutNotTaxableCheckBox.isVisible()) {
      parmChecked = carryOutNotTaxableCheckBox.isSelected();
      editModuleLine(moduleName, "CarryOutNontaxable", "" + parmChecked);
    }
    else {
      editModuleLine(moduleName, "CarryOutNontaxable", "");
    }

    parmString = "";
    // The tax code and maximum amount fall back to an empty string when hidden. A visible combo
    // with nothing selected yields null, and setParameterTag then leaves the saved code as it is.
    if (carryOutTaxCodeBox.isVisible()) {
      parmString = (String)carryOutTaxCodeBox.getSelectedItem();
    }
    editModuleLine(moduleName, "CarryOutTaxCode", parmString);

    parmString = "";
    // The maximum amount is saved only while its field is visible, that is, for
    // TorroRioWithMaximum.
    if (maximumTaxableAmountEdit.isVisible()) {
      parmString = maximumTaxableAmountEdit.getText();
    }
    editModuleLine(moduleName, "MaximumTaxableAmount", parmString);

    //Configure Server Data Access Settings
    moduleName = "AccuServerDataAccess.POSDataAccess";

    // The main database section is edited without any checkbox. Every text field is trimmed, and
    // an empty field deletes its attribute.
    parmString = (String)databaseDriverBox.getSelectedItem();
    editModuleLine(moduleName, "dbDriver", parmString);

    parmString = databasePathEdit.getText().trim();
    editModuleLine(moduleName, "path", parmString);

    parmString = msAccessPathEdit.getText().trim();
    editModuleLine(moduleName, "MsAccessPath", parmString);

    parmString = backupPathEdit.getText().trim();
    editModuleLine(moduleName, "backupPath", parmString);

    parmString = databaseHostEdit.getText().trim();
    editModuleLine(moduleName, "Host", parmString);

    parmString = databaseNameEdit.getText().trim();
    editModuleLine(moduleName, "DatabaseName", parmString);

    parmString = databaseUserEdit.getText().trim();
    editModuleLine(moduleName, "User", parmString);

    parmString = databasePasswordEdit.getText().trim();
    editModuleLine(moduleName, "Password", parmString);

    parmChecked = verifyOrdersCheckBox.isSelected();
    editModuleLine(moduleName, "VerifyOrders", "" + parmChecked);

    parmChecked = clearClosedSalesCustomersCheckBox.isSelected();
    editModuleLine(moduleName, "ClearCustomersOnClosedSales", "" + parmChecked);

    //Configure AccuServer Cloud Database Access
    moduleName = "AccuServerDataAccess.CloudDataAccess";

    parmChecked = hasCloudDatabaseCheckBox != null && hasCloudDatabaseCheckBox.isSelected();
    // Removed when unticked, or when it is present on a mobile server. Removing a module that is
    // absent leaves the text unchanged: getModuleLine returns an empty string, and replacing an
    // empty string with an empty string changes nothing.
    if (! parmChecked || (core.isMobileServer() && modules.contains(moduleName))) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
        // A newly added cloud module gets SyncStartDate set to today's date as eight digits in
        // MMddyyyy form. An existing module keeps its date.
        Date today = new Date();
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("MMddyyyy");
        editModuleLine(moduleName, "SyncStartDate", dateFormat.format(today));
      }

      parmChecked = oneConnectionCheckBox.isSelected();
      editModuleLine(moduleName, "OneConnection", "" + parmChecked);
    }

    //Configure AccuServer Web Monitoring Server settings
    moduleName = "QuameNix.AccuServerWebServer";

    parmString = webServerPortEdit.getText().trim();
    editModuleLine(moduleName, "Port", parmString);

    parmChecked = webServerSecureCheckBox.isSelected();
    editModuleLine(moduleName, "Secure", "" + parmChecked);

    parmChecked = webServerTimeDecimalCheckBox.isSelected();
    editModuleLine(moduleName, "TimeFormatDecimal", "" + parmChecked);

    parmChecked = webServerShowGraphsCheckBox.isSelected();
    editModuleLine(moduleName, "ShowGraphs", "" + parmChecked);

    parmString = webServerSessionTimeoutEdit.getText().trim();
    editModuleLine(moduleName, "SessionTimeout", parmString);

    parmString = (String)dateFormatBox.getSelectedItem();
    editModuleLine(moduleName, "DateFormat", parmString);

    parmString = (String)dateTimeFormatBox.getSelectedItem();
    editModuleLine(moduleName, "DateTimeFormat", parmString);

    //Configure AccuNet Report Server Settings
    moduleName = "DataHandlers.NetReportServer";

    parmChecked = hasNetReportServerCheckBox != null && hasNetReportServerCheckBox.isSelected();
    // Same rule as the cloud module: removed when unticked or when present on a mobile server,
    // otherwise added if needed and given both IDs.
    if (! parmChecked || (core.isMobileServer() && modules.contains(moduleName))) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      parmString = reportCompanyIdEdit.getText().trim();
      editModuleLine(moduleName, "CompanyId", parmString);

      parmString = reportStationIdEdit.getText().trim();
      editModuleLine(moduleName, "StationId", "" + parmString);
    }

    //Configure AD2POS Web Service Client Settings
    moduleName = "DataHandlers.Ad2POSWebServiceClient";

    // The service client and regional sync modules follow the plain add-or-remove pattern with no
    // mobile-server rule.
    parmChecked = hasAd2POSServiceCheckBox.isSelected();
    if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      parmString = ad2MerchantIdEdit.getText().trim();
      editModuleLine(moduleName, "MerchantId", parmString);
    }

    // Configure Regional Server Synch Handler Settings
    moduleName = "DataHandlers.AccuServerRegionalSyncHandler";

    parmChecked = hasRegionalServersCheckBox.isSelected();
    if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      parmChecked = regionalServerSecureCheckBox.isSelected();
      editModuleLine(moduleName, "Secure", "" + parmChecked);

      parmString = regionalServerSyncIntervalEdit.getText().trim();
      editModuleLine(moduleName, "SyncInterval", parmString);
    }

    // Each changed order printer, or every one of them when the powered-by flag was toggled, is
    // rebuilt from scratch. Its old line, found by module type and Name, is removed, a bare line
    // carrying only the Name attribute is appended, and each parameter is then added to it.
    // Unchanged printers keep their lines untouched.
    if (printerSetups != null && ! printerSetups.isEmpty()) {
      int len = printerSetups.size();
      for(int i=0; i<len; i++) {
        printerSetup = (PrinterConfigSetup)printerSetups.get(i);
        // Any rewrite counts as a change needing a restart.
        if (printerSetup.changed || poweredByAccuPOSChanged) {
          restartRequired = true;
          // Remove printer module
          moduleName = "Outputs." + printerSetup.printerType;
          // The module name puts back the Outputs. prefix that setPrinterList stripped from the
          // type.
          removePrinterModuleLine(moduleName, printerSetup.printerPOSName);

          // Add printer module
          addPrinterModuleLine(moduleName, printerSetup.printerPOSName);
          // name
          parmString = printerSetup.printerPOSName;
          // addPrinterModuleLine already wrote Name, so this edit finds the attribute and replaces
          // it with the same value.
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "Name", parmString);
          // printer
          parmString = printerSetup.printerName;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "Printer", parmString);
    
          // POS type
          parmString = printerSetup.printerPOSType;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "POSType", parmString);
    
          // template
          parmString = printerSetup.printerReceiptTemplate;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "Template", parmString);
    
          parmChecked = printerSetup.printerSummarizeItems;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "SummarizeItems", "" + parmChecked);

          parmChecked = printerSetup.printerSummarizeTaxes;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "SummarizeTaxes", "" + parmChecked);
    
          // A zero or negative width, length or delay is skipped, which leaves the attribute
          // absent on the newly added line.
          if (printerSetup.printerPrintWidth > 0) {
            // page width
            parmString = "" + printerSetup.printerPrintWidth;
            editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "PageWidth", parmString);

          }

          if (printerSetup.printerPrintLength > 0) {
            // page length
            parmString = "" + printerSetup.printerPrintLength;
            editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "PageLength", parmString);

          }

          if (printerSetup.printerAdDelay > 0) {
            // Ad delay
            parmString = "" + printerSetup.printerAdDelay;
            editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "AdDelay", parmString);
          }
    
          // Tip percentages go to TipPercent1 through TipPercent5. Blank slots are skipped.
          for (int j=0; j<5; j++) {
            // tip%s
            parmString = printerSetup.printerTipPercentage[j];
            if (parmString != null && ! parmString.isEmpty()) {
              editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "TipPercent" + (j + 1), parmString);
            }
          }

          // Every rewritten order printer carries the current powered-by flag.
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "PoweredByAccuPOS", "" + showPoweredByAccuPOS);
        }
      }
    }

    // Apply the changes of the Shift printers
    if (shiftPrinterSetups != null && ! shiftPrinterSetups.isEmpty()) {
      int len = shiftPrinterSetups.size();
      for(int i=0; i<len; i++) {
        printerSetup = (PrinterConfigSetup)shiftPrinterSetups.get(i);
        // Shift printers are rewritten only when changed. The powered-by flag does not apply to
        // them.
        if (printerSetup.changed) {
          restartRequired = true;
          // Remove printer module
          moduleName = "Outputs." + printerSetup.printerType;
          removePrinterModuleLine(moduleName, printerSetup.printerPOSName);

          // Add printer module
          addPrinterModuleLine(moduleName, printerSetup.printerPOSName);
          // name
          parmString = printerSetup.printerPOSName;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "Name", parmString);
    
          // printer
          parmString = printerSetup.printerName;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "Printer", parmString);
    
          // POS type
          parmString = printerSetup.printerPOSType;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "POSType", parmString);
    
          // shift server report template
          parmString = printerSetup.printerServerReportTemplate;
          // Shift printers carry the two report templates in place of the receipt template, tips
          // and summaries.
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "ServerTemplate", parmString);

          // read/reset report template
          parmString = printerSetup.printerResetReportTemplate;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "ReadResetTemplate", parmString);
    
          if (printerSetup.printerPrintWidth > 0) {
            // page width
            parmString = "" + printerSetup.printerPrintWidth;
            editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "PageWidth", parmString);

          }

          if (printerSetup.printerPrintLength > 0) {
            // page length
            parmString = "" + printerSetup.printerPrintLength;
            editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "PageLength", parmString);

          }
        }
      }
    }

    // Removed printers lose their line, found by type and POS name. Entries with changed or remove
    // unset are skipped.
    if (removePrinterList != null && ! removePrinterList.isEmpty()) {
      int len = removePrinterList.size();
      for(int i=0; i<len; i++) {
        printerSetup = (PrinterConfigSetup)removePrinterList.get(i);
        if (printerSetup.changed && printerSetup.remove) {
          restartRequired = true;
          // Remove printer module
          moduleName = "Outputs." + printerSetup.printerType;
          removePrinterModuleLine(moduleName, printerSetup.printerPOSName);
        }
      }
    }

    //Configure Remote Display Server settings
    moduleName = "Outputs.RemoteDisplay";

    parmChecked = hasRemoteDisplayCheckBox != null && hasRemoteDisplayCheckBox.isSelected();
    // The plain remote display is also removed without the license, and it is removed on a mobile
    // server when present.
    if (! parmChecked || ! core.hasLicenseFor("RemoteDisplay") || (core.isMobileServer() && modules.contains(moduleName))) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      parmChecked = showRemoteDisplayCheckBox.isSelected();
      editModuleLine(moduleName, "Show", "" + parmChecked);

      parmString = remoteDisplayHostEdit.getText().trim();
      editModuleLine(moduleName, "Host", parmString);
    }

    //Configure Global Remote Display Handlers
    moduleName = "Outputs.RemoteDisplayHandler";

    parmChecked = hasIntegratedRemoteDisplayCheckBox != null && hasIntegratedRemoteDisplayCheckBox.isSelected();
    // The integrated handler is removed when unticked, or when it is present and the license is
    // missing.
    if (! parmChecked || (! core.hasLicenseFor("RemoteDisplay") && modules.contains(moduleName))) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      parmChecked = logIntegratedRemoteDisplayCheckBox.isSelected();
      editModuleLine(moduleName, "Log", "" + parmChecked);
    }

    //Configure Email receipt settings
    moduleName = "Outputs.EmailReceipt";

    // The email receipt module is added when missing, and it always receives the subject, the
    // signature flag and the powered-by flag.
    if (! modules.contains(moduleName)) {
      addModuleLine(moduleName);
    }

    parmString = emailSubjectEdit.getText().trim();
    editModuleLine(moduleName, "EmailSubject", parmString);

    parmChecked = emailSignatureCheckBox.isSelected();
    editModuleLine(moduleName, "EmailSignature", "" + parmChecked);

    // Written on every save, whether or not the flag was toggled.
    editModuleLine(moduleName, "PoweredByAccuPOS", "" + showPoweredByAccuPOS);

    //Configure Email on exception settings
    moduleName = "Outputs.EmailException";

    parmChecked = emailExceptionsCheckBox.isSelected();
    if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      parmString = "";
      // Joins the non-blank addresses with semicolons in field order, so a, blank, b gives a;b. If
      // every field is blank, the result is an empty string, which deletes the Email attribute.
      for (int i=0; i<5; i++) {
        String emailString = emailExceptionsEdit[i].getText().trim();
        if (emailString != null && ! emailString.isEmpty()) {
          if (! parmString.isEmpty()) {
            parmString = parmString + ";" + emailString;
          }
          else {
            parmString = parmString + emailString;
          }
        }
      }

      editModuleLine(moduleName, "Email", parmString);
    }

    //Configure Card Handler settings
    moduleName = "DalneNia.CardHandler";

    // The two basic card handlers have no parameters, so only their presence is kept in step with
    // the checkboxes.
    parmChecked = hasCardHandlerCheckBox.isSelected();
    if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked && ! modules.contains(moduleName)) {
      addModuleLine(moduleName);
    }

    moduleName = "DalneNia.GiftCardHandler";

    parmChecked = hasGiftCardHandlerCheckBox.isSelected();
    if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked && ! modules.contains(moduleName)) {
      addModuleLine(moduleName);
    }

    //Configure Card Post Auth processor settings
    moduleName = "DalneNia.CardPostAuthProcessor";

    parmChecked = hasCardPostAuthHandlerCheckBox.isSelected();
    if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      // Same semicolon joining as the exception addresses, from the post-auth fields.
      parmString = "";
      for (int i=0; i<5; i++) {
        String emailString = postAuthEmailEdit[i].getText().trim();
        if (emailString != null && ! emailString.isEmpty()) {
          if (! parmString.isEmpty()) {
            parmString = parmString + ";" + emailString;
          }
          else {
            parmString = parmString + emailString;
          }
        }
      }

      editModuleLine(moduleName, "Email", parmString);
    }

    //Configure Cibus Card settings
    moduleName = "DalneNia.CibusCardHandler";

    parmChecked = hasCibusCardHandlerCheckBox.isSelected();
    if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      // Each named handler, when ticked, gets its text fields trimmed and its debug flag written.
      parmString = cibusResIdEdit.getText().trim();
      editModuleLine(moduleName, "ResId", parmString);

      parmString = cibusPosIdEdit.getText().trim();
      editModuleLine(moduleName, "PosId", parmString);

      parmChecked = cibusDebugCheckBox.isSelected();
      editModuleLine(moduleName, "Debug", "" + parmChecked);
    }

    //Configure tenbis Card settings
    moduleName = "DalneNia.TenbisCardHandler";

    parmChecked = hasTenbisCardHandlerCheckBox.isSelected();
    if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      parmString = tenbisUserNameEdit.getText().trim();
      editModuleLine(moduleName, "UserName", parmString);

      parmString = tenbisUserPasswordEdit.getText().trim();
      editModuleLine(moduleName, "UserPassword", parmString);

      parmString = tenbisResIdEdit.getText().trim();
      editModuleLine(moduleName, "ResId", parmString);

      parmString = tenbisVendorEdit.getText().trim();
      editModuleLine(moduleName, "Vendor", parmString);

      parmChecked = tenbisDebugCheckBox.isSelected();
      editModuleLine(moduleName, "Debug", "" + parmChecked);
    }

    //Configure eConduit Card settings
    moduleName = "DalneNia.EConduitCardHandler";

    parmChecked = hasEConduitCardHandlerCheckBox.isSelected();
    if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      parmChecked = eConduitDebugCheckBox.isSelected();
      editModuleLine(moduleName, "Debug", "" + parmChecked);
    }

    //Configure Accounting Integrator settings
    parmChecked = hasAccountingCheckBox != null && hasAccountingCheckBox.isSelected();
    // Unticked or unlicensed removes every integrator module. Otherwise the selected index picks
    // the module name from integratorValues. As with the tax calculator, the other integrator
    // modules are removed only when the selected one had to be added.
    if (! parmChecked || ! core.hasLicenseFor("AccountingIntegration")) {
      for(int i=0; i<integratorValues.length; i++) {
        moduleName = "VallaNor." + integratorValues[i];
        if (modules.contains(moduleName)) {
          removeModuleLine(moduleName);
        }
      }
    }
    else if (parmChecked) {
      // The combo's index maps straight into integratorValues, which is why the two lists share
      // one order.
      int integratorSelectedIndex = integratorTypeBox.getSelectedIndex();
      String integrator = integratorValues[integratorSelectedIndex];
      moduleName = "VallaNor." + integrator;
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
        for(int i=0; i<integratorValues.length; i++) {
      		String otherModule = "VallaNor." + integratorValues[i];
      		if (! otherModule.equalsIgnoreCase(moduleName) && modules.contains(otherModule)) {
            removeModuleLine(otherModule);
          }
        }
      }

      parmString = integratorPathEdit.getText().trim();
      editModuleLine(moduleName, "integrationPath", parmString);

      parmChecked = updateItemPricesCheckBox.isSelected();
      editModuleLine(moduleName, "itemUpdate", "" + parmChecked);

      // Summarize is written for every integrator except the third, and item types and automated
      // tax only for the second. Parameters that are not written keep their old values on an
      // existing line.
      if (! integrator.equalsIgnoreCase("AccuServerSageLiveIntegrator")) {
        parmChecked = summarizeCashSalesCheckBox.isSelected();
        editModuleLine(moduleName, "SummarizeAllCashSales", "" + parmChecked);
      }

      if (integrator.equalsIgnoreCase("AccuServerQBOIntegrator")) {
        parmChecked = updateItemTypesCheckBox.isSelected();
        // Written inverted because the checkbox is the do-not-update form: ticked saves
        // UpdateItemTypes=false.
        editModuleLine(moduleName, "UpdateItemTypes", "" + ! parmChecked);

        parmChecked = useAutomatedTaxCheckBox.isSelected();
        editModuleLine(moduleName, "AutomatedTax", "" + parmChecked);
      }
    }

    //Configure Loyalty Handler settings
    moduleName = "CustomerHandlers.LoyaltyHandler";

    parmChecked = hasLoyaltyHandlerCheckBox.isSelected();
    if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      parmString = loyaltyMerchantIdEdit.getText().trim();
      editModuleLine(moduleName, "MerchantId", parmString);

      parmString = loyaltyLocationEdit.getText().trim();
      editModuleLine(moduleName, "Location", parmString);

      parmString = loyaltyCompReasonEdit.getText().trim();
      editModuleLine(moduleName, "CompReason", parmString);
    }

    //Configure Como Loyalty Handler settings
    moduleName = "CustomerHandlers.ComoLoyaltyHandler";

    parmChecked = hasComoLoyaltyCheckBox.isSelected();
    if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        addModuleLine(moduleName);
      }

      parmString = comoLoyaltyMerchantIdEdit.getText().trim();
      editModuleLine(moduleName, "MerchantId", parmString);

      parmString = comoLoyaltyLocationEdit.getText().trim();
      editModuleLine(moduleName, "Location", parmString);

      parmChecked = useComoPointsCheckBox.isSelected();
      // Only UsePoints is stored. Credits is implied when it is false.
      editModuleLine(moduleName, "UsePoints", "" + parmChecked);
    }

    //Configure AccuShift settings
    parmChecked = hasAccuShiftCheckBox != null && hasAccuShiftCheckBox.isSelected();
    // Unticked or unlicensed removes both shift data modules and the time-clock printer. Otherwise
    // exactly one of the plain and NG modules is kept, chosen by the next-generation box, and
    // moduleName is left pointing at it for the parameters below.
    if (! parmChecked || ! core.hasLicenseFor("AccuSHIFT")) {
      moduleName = "AccuShiftDataAccess.AccuShiftDataAccess";
      if (modules.contains(moduleName)) {
        removeModuleLine(moduleName);
      }

      moduleName = "AccuShiftDataAccess.AccuShiftDataAccessNG";
      if (modules.contains(moduleName)) {
        removeModuleLine(moduleName);
      }

      moduleName = "Outputs.TimeClockPrinter";
      if (modules.contains(moduleName)) {
        removeModuleLine(moduleName);
      }
    }
    else if (parmChecked) {
      // Next generation off keeps the plain module and drops the NG one; on does the reverse.
      if (! accuShiftNGCheckBox.isSelected()) {
        moduleName = "AccuShiftDataAccess.AccuShiftDataAccessNG";
        if (modules.contains(moduleName)) {
          removeModuleLine(moduleName);
        }

        moduleName = "AccuShiftDataAccess.AccuShiftDataAccess";
        if (! modules.contains(moduleName)) {
          addModuleLine(moduleName);
        }
      }
      else {
        moduleName = "AccuShiftDataAccess.AccuShiftDataAccess";
        if (modules.contains(moduleName)) {
          removeModuleLine(moduleName);
        }

        moduleName = "AccuShiftDataAccess.AccuShiftDataAccessNG";
        if (! modules.contains(moduleName)) {
          addModuleLine(moduleName);
        }
      }

      // The driver is written to whichever shift module was kept above.
      parmString = (String)accuShiftDriverBox.getSelectedItem();
      editModuleLine(moduleName, "dbDriver", parmString);

      // For the third driver, the shift module gets host, database name, user and password from
      // the main database tab. For the other drivers it gets its own path field.
      if (parmString.equalsIgnoreCase("sqlexpress")) {
        parmString = databaseHostEdit.getText().trim();
        editModuleLine(moduleName, "Host", parmString);

        parmString = databaseNameEdit.getText().trim();
        editModuleLine(moduleName, "DatabaseName", parmString);

        parmString = databaseUserEdit.getText().trim();
        editModuleLine(moduleName, "User", parmString);

        parmString = databasePasswordEdit.getText().trim();
        editModuleLine(moduleName, "Password", parmString);
      }
      else {
        parmString = accuShiftPathEdit.getText().trim();
        editModuleLine(moduleName, "path", parmString);
      }

      moduleName = "Outputs.TimeClockPrinter";
      // The time-clock printer module exists only while a POS name is entered. A blank name
      // removes it.
      String timeClockPrinter = clockPOSPrinterNameEdit.getText().trim();
      if (timeClockPrinter != null && ! timeClockPrinter.isEmpty()) {
        if (! modules.contains(moduleName)) {
          addModuleLine(moduleName);
        }

        parmString = clockPOSPrinterNameEdit.getText().trim();
        editModuleLine(moduleName, "Name", parmString);

        parmString = clockPrinterNameEdit.getText().trim();
        editModuleLine(moduleName, "Printer", parmString);

        parmString = (String)clockPrinterPOSTypeBox.getSelectedItem();
        editModuleLine(moduleName, "POSType", parmString);

        parmString = clockPrinterTemplateEdit.getText().trim();
        editModuleLine(moduleName, "Template", parmString);

        parmString = clockPrintWidthEdit.getText().trim();
        editModuleLine(moduleName, "PageWidth", parmString);

        parmString = clockPrintLengthEdit.getText().trim();
        editModuleLine(moduleName, "PageLength", parmString);
      }
      else if (modules.contains(moduleName)) {
        removeModuleLine(moduleName);
      }
    }

    // The edited text leaves the dialog only here. Everything before this worked on the in-memory
    // copy.
    core.updateAccuServerConfigFile(configXml);

    if (restartRequired) {
      String[] buttons = { core.getLiteral("Cancel"), core.getLiteral("Confirm Restart") };
      String configTitle = core.getLiteral("AccuServer Config");
      String configMsg1 = core.getLiteral("For changes to AccuServer configuration to become effective, the server must be restarted.");
      String configMsg2 = core.getLiteral("Before restarting AccuServer make sure all POS units are not in use.");
      String configMsg3 = core.getLiteral("Restart AccuServer?");
      // Buttons are passed in display order, so 0 is Cancel and 1 is Confirm Restart. Closing the
      // message returns -1 and, like Cancel, does not restart.
      int response = JOptionPane.showOptionDialog(this, configMsg1  + "\n\n" + configMsg2 + "\n\n" + configMsg3 + "\n\n", configTitle, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[0]);
      if (response == 1) {
        core.restartAccuServer();
      }
    }
  }

    /**
     *
     * @param module
     */
    private void addModuleLine(String module) {
        // Appends a new module element with no parameters at the end of configXml, for example
        // <Module>Outputs.EmailReceipt</Module> between CR-LF line breaks. editModuleLine can then
        // find it by name and add attributes to its opening tag.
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
        // Appends a printer module element whose opening tag carries the POS name unquoted. Name
        // Bar gives <Module Name=Bar>Outputs.ClientOrderPrinter</Module> after a newline, and
        // getPrinterModuleLine finds it again through that Name attribute.
        StringBuilder xml = new StringBuilder();
        xml.append(configXml);
        xml.append("\n<Module ");
        xml.append("Name=");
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
        // Deletes the found element text wherever that exact text occurs. When the module is not
        // found, replacing the empty string changes nothing. The line breaks that addModuleLine
        // put around an element stay in the text.
        String moduleLine = getModuleLine(module);
        configXml = configXml.replace(moduleLine, "");
    }

    /**
     *
     * @param module
     * @param printerPOSName
     */
    public void removePrinterModuleLine(String module, String printerPOSName) {
        // Same as removeModuleLine, for the element whose Name equals printerPOSName.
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
        // Edits the element found for the module and does nothing if there is none. That is why
        // callers add a line before setting its parameters.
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
        // Same as editModuleLine, locating the line by module and POS name.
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
        // is empty, or adds it when absent. An empty parameter name or a null value (a combo with
        // nothing selected) leaves configXml unchanged.
        StringBuilder moduleString = new StringBuilder(moduleLine);
        if (!parameter.isEmpty() && value != null) {
            String oldParm = "";
            String newParm = "";
            // Worked example for <Module port=9000 secure=true>AlleLix.X</Module> with port set to
            // 9100. startPos is 8, and the first > ends the attribute text port=9000 secure=true,
            // which is split on spaces. port=9000 matches, the next pair containing = stops the
            // scan, endPos becomes 8 + 9 = 17, and characters 8 to 17 are replaced by port=9100.
            int startPos = moduleLine.indexOf(parameter + "=");
            int endPos = moduleLine.indexOf(">");

            if (startPos > -1) {
                String parameterLine = moduleLine.substring(startPos, endPos);
                String[] pairs = parameterLine.split(" ");
                boolean foundParameter = false;
                // Words without = that follow the match are added to oldParm, so a value
                // containing spaces is replaced whole. For EmailSubject=Your receipt Signed=true,
                // the old text becomes EmailSubject=Your receipt.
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
                            oldParm = thisPair[0].trim() + "=" + thisPair[1];
                        }  //if (thisPair.length > 1)
                        else {
                            oldParm = oldParm + " " + thisPair[0];
                        }
                    }
                }
                // Once the name has matched, the replaced range ends at the last word of its value
                // rather than at the end of the tag.
                if (foundParameter) {
                    endPos = startPos + oldParm.length();
                }
            }  // startPos > -1

            // With an empty value the replacement is empty, and startPos moves back over one
            // preceding space. For example, <Module a=1 b=2> with b emptied becomes <Module a=1>.
            if (startPos > -1 && endPos > startPos) {    // parameter and value to set were supplied in the line
                if (!value.isEmpty()) {
                    newParm = parameter + "=" + value;
                }
                else {
                    newParm = "";
                    if (startPos > 0) {
                        if (moduleLine.substring(startPos - 1, startPos).compareTo(" ") == 0) {
                            startPos--;
                        }
                    }
                }
                moduleString.replace(startPos, endPos, newParm);
            }  // startPos > -1
            else {    // just add the new parameter here. new value not null
                // An absent parameter with a value is inserted, with a leading space, just before
                // the first >, at the end of the opening tag. <Module>X</Module> with Port=80
                // becomes <Module Port=80>X</Module>. An absent parameter with an empty value
                // changes nothing.
                if (value != null && !value.isEmpty()) {
                    int insertPos = moduleLine.indexOf(">");
                    newParm = " " + parameter + "=" + value;
                    moduleString.insert(insertPos, newParm);
                }
            }
            // Every occurrence of the old element text in configXml is replaced by the new text.
            configXml = configXml.replace(moduleLine, moduleString.toString());

        }  // if (!parameter.isEmpty() && value != null)

    }  // private void setParameterTag()

    /**
     *
     * @param module
     * @return
     */
    private String getModuleLine(String module) {

        // Finds a module element by its body text. The end tag is the name followed by </Module>,
        // or </Settings> for Settings. From each occurrence the search steps back to the nearest >
        // and then to the nearest <, the start of the opening tag. For <Module
        // port=9000>AlleLix.X</Module> and module AlleLix.X, it returns that whole element.
        // Because the closing tag is part of the search text, Outputs.RemoteDisplay does not match
        // Outputs.RemoteDisplayHandler.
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
            endTag = module + "</Module>";
        }

        // Scans the occurrences from left to right and keeps the first whose text begins with
        // <Module or <Settings. If none does, the result is an empty string.
        for (endPos = configXml.indexOf(endTag); endPos >= 0; endPos = configXml.indexOf(endTag, endPos + 1)) {
            bodyEndPos = configXml.lastIndexOf(bodyEndTag, endPos);
            startPos = configXml.lastIndexOf(startTag, bodyEndPos);
            if (endPos > startPos) {
                moduleLine = configXml.substring(startPos, (endPos + endTag.length()));
            }  // if (endPos > startPos)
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
        // Same backward search as getModuleLine, but each candidate is parsed and kept only if its
        // Name matches. The first match wins, and an empty string means there was none.
        String moduleLine = "";
        String startTag = "<";
        String bodyEndTag = ">";
        String endTag = module + "</Module>";
        int startPos = 0;
        int endPos = 0;
        int bodyEndPos = 0;
        // The Name attribute is read as setPrinterList reads it and must equal the POS name, so
        // "Bar" does not match the line of "Bar2".
        Hashtable<String, String> printerParameters = new Hashtable<String, String>();

        for (endPos = configXml.indexOf(endTag); endPos >= 0; endPos = configXml.indexOf(endTag, endPos + 1)) {
            bodyEndPos = configXml.lastIndexOf(bodyEndTag, endPos);
            startPos = configXml.lastIndexOf(startTag, bodyEndPos);
            if (endPos > startPos) {
                moduleLine = configXml.substring(startPos, (endPos + endTag.length()));
            }  // if (endPos > startPos)
            // The table is cleared for each candidate, so a Name from an earlier element cannot
            // carry over.
            printerParameters.clear();
            Utility.getElement("Module", moduleLine, printerParameters);
            if (moduleLine.startsWith("<Module") && printerPOSName.equals(printerParameters.get("Name"))) {
                break;
            }
            moduleLine = "";
        }

        return moduleLine;

    }  // private String getPrinterModuleLine(String module, String printerPOSName)

    /**
     * Runs when OK is pressed. With a non-blank GL account, it either updates the tender the core
     * already holds as the tips tender, taking the code from the core rather than from
     * tipsTenderCode, or, when the core has no code, asks the core for a new code and builds a new
     * tender with that account. Nothing is stored yet; saveData passes currentTipsTender to the
     * core. The panel then closes and the button switches to reset mode. A blank account does
     * nothing.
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
                // The new tender's description and name are both the literal for Tips Tender, and
                // its account is the one chosen.
                tipsTenderCode = core.createTenderCode();
                currentTipsTender = new TenderCode(tipsTenderCode, core.getLiteral("Tips Tender"), "O", tipsTenderGLAccount, core.getLiteral("Tips Tender"), false, 0.0, "", "", "", "");
            }
            tipsTenderPanel.setVisible(false);
            tipTenderButton.setVisible(true);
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
     * Rebuilds printerSetups from the order-printer modules in configXml, one setup per module,
     * and hands the vector to the list. Missing or empty attributes leave those fields as a new
     * PrinterConfigSetup has them. PageWidth, PageLength and AdDelay are parsed with
     * Integer.valueOf, so a non-numeric value throws NumberFormatException out of this method.
     */
    private void setPrinterList() {
        printerSetups = new Vector();
        // The entries shown come from the setListData call at the end.
        printerList.removeAll();
        if (configXml != null) {
            Vector moduleParms = new Vector();
            Vector modules = Utility.getElementList("Module", configXml, moduleParms);
            if (modules != null && !modules.isEmpty()) {
                int len = modules.size();
                for (int i = 0; i < len; i++) {
                    String thisModule = (String) modules.get(i);
                    // Matches both the plain and the Vat order printer modules; the plain name is
                    // contained in the Vat one.
                    if (thisModule.contains("Outputs.ClientOrderPrinter") || thisModule.contains("Outputs.ClientOrderPrinterVat")) {
                        PrinterConfigSetup printerSetup = new PrinterConfigSetup();
                        // substring(8) drops the eight characters of Outputs., so
                        // Outputs.ClientOrderPrinterVat gives ClientOrderPrinterVat. saveData adds
                        // the prefix back when it names the module.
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
                        // TipPercent1 to TipPercent5 go into slots 0 to 4 of printerTipPercentage.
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
     * Shift-printer counterpart of setPrinterList. It reads the ShiftReportPrinter modules and
     * their two report templates instead of the receipt template, summaries, delay and tips.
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
                        // As for order printers, the first eight characters (Outputs.) are dropped
                        // to give the type.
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
     * Opens the printer editor for a new order printer (newPrinter true, no setup given) or for
     * the list's selected entry, then applies the result. A setup marked changed and remove moves
     * to removePrinterList, an edited one replaces its slot, and a new one is appended. The list
     * is then reloaded from printerSetups.
     */
    private void editOrderPrinterSetup(boolean newPrinter) {
        int selectedPrinter = 0;
        PrinterConfigSetup printerSetup = null;
        if (!newPrinter) {
            selectedPrinter = printerList.getSelectedIndex();
            printerSetup = (PrinterConfigSetup) printerSetups.get(selectedPrinter);
        }
        // The editor is sized from the printers tab and is given the core.
        EditPrinterSetupScreen editPrinterSetupScreen = new EditPrinterSetupScreen(null, true, core, printersPanel.getWidth(), printersPanel.getHeight());
        editPrinterSetupScreen.setPrinterConfigSetup(printerSetup);
        editPrinterSetupScreen.setOrderPrinter(true);
        editPrinterSetupScreen.displayScreen();
        printerSetup = editPrinterSetupScreen.getPrinterConfigSetup();
        // Removed printers are kept in removePrinterList so their module lines can be deleted from
        // the config later; removing from the list relies on the returned object being equal to
        // the stored one. A new printer that was cancelled comes back null and adds nothing.
        if (printerSetup != null && printerSetup.changed && printerSetup.remove) {
            if (removePrinterList == null) {
                removePrinterList = new Vector();
            }
            removePrinterList.add(printerSetup);
            printerSetups.remove(printerSetup);
        }
        else if (!newPrinter) {
            // For an existing printer, the returned setup replaces the one at its index whether or
            // not it changed.
            printerSetups.setElementAt(printerSetup, selectedPrinter);
        }
        else if (printerSetup != null) {
            printerSetups.add(printerSetup);
        }
        // Disposed after its result is read, and setListData then redraws the list from the
        // updated vector.
        editPrinterSetupScreen.dispose();
        printerList.setListData(printerSetups);
    }  // private void editOrderPrinterSetup(boolean newPrinter)

    /**
     * Same flow as editOrderPrinterSetup for the shift list, with setOrderPrinter(false). Removed
     * shift printers go into the same removePrinterList.
     */
    private void editShiftPrinterSetup(boolean newPrinter) {
        int selectedPrinter = 0;
        PrinterConfigSetup printerSetup = null;
        if (!newPrinter) {
            selectedPrinter = shiftPrinterList.getSelectedIndex();
            printerSetup = (PrinterConfigSetup) shiftPrinterSetups.get(selectedPrinter);
        }
        EditPrinterSetupScreen editPrinterSetupScreen = new EditPrinterSetupScreen(null, true, core, printersPanel.getWidth(), printersPanel.getHeight());
        editPrinterSetupScreen.setPrinterConfigSetup(printerSetup);
        editPrinterSetupScreen.setOrderPrinter(false);
        editPrinterSetupScreen.displayScreen();
        printerSetup = editPrinterSetupScreen.getPrinterConfigSetup();
        if (printerSetup != null && printerSetup.changed && printerSetup.remove) {
            if (removePrinterList == null) {
                removePrinterList = new Vector();
            }
            removePrinterList.add(printerSetup);
            shiftPrinterSetups.remove(printerSetup);
        }
        else if (!newPrinter) {
            shiftPrinterSetups.setElementAt(printerSetup, selectedPrinter);
        }
        else if (printerSetup != null) {
            shiftPrinterSetups.add(printerSetup);
        }
        editPrinterSetupScreen.dispose();
        shiftPrinterList.setListData(shiftPrinterSetups);
    }  // private void editShiftPrinterSetup(boolean newPrinter)

    /**
     * Closes and releases the dialog without saving. The Exit button calls saveData first.
     */
    private void exitScreen() {
        dispose();
    }  //private void exitScreen()

    /**
     * Shown when next generation is ticked. It explains when the shift database values must be
     * entered and when they are the same as the main database.
     */
    private void showAccuShiftNote() {
        String noteTitle = core.getLiteral("Note");
        String noteText1 = core.getLiteral("If converting old generation AccuShift database to the New Generation AccuShift, the old AccuShift database driver and path must be defined.");
        String noteText2 = core.getLiteral("If starting with New Generation AccuShift initially, the AccuShift database driver and path will be the same as the main database values.");
        JOptionPane.showMessageDialog(this, (noteText1 + "\n\n" + noteText2 + "\n\n"), noteTitle, JOptionPane.INFORMATION_MESSAGE);
    }  //private void showAccuShiftNote()

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {

        // Test launcher: builds the dialog on the event thread with a null core and shows it
        // directly, without the password prompt or loadFields. Closing the window exits the JVM.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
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

    /**
     * Window setup that runs before everything else. The zero-sized panel added here is only a
     * placeholder until loadFields sizes the dialog to the background image.
     */
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        // Undecorated, so the dialog has no title bar or border and its size equals the image;
        // only the Exit and Cancel buttons close it.
        setUndecorated(true);
        mainPanel.setPreferredSize(new java.awt.Dimension(0, 0));
        mainPanel.setLayout(null);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        pack();

    }  // private void initComponents()

}

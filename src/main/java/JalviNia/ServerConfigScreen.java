package JalviNia;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import POSDataObjects.TenderCode;
import POSDataObjects.User;
import java.awt.Color;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ServerConfigScreen extends javax.swing.JDialog {

   /**
    * Paints one image stretched over the whole panel, so the panel must be built with a non-null
    * image; a null image fails at the first paint.
    */
   class BackgroundPanel extends JPanel {

      Image backgroundImage = null;

      public BackgroundPanel(Image backgroundImage) {
         this.backgroundImage = backgroundImage;
      }

      @Override
      public void paintComponent(Graphics g) {
         Rectangle area = getBounds();
         int imageWidth = backgroundImage.getWidth(this);
         int imageHeight = backgroundImage.getHeight(this);
         Graphics2D g2 = (Graphics2D) g;
         // Scales the full source image into the panel bounds; the image aspect ratio is not kept
         // when the panel shape differs from it.
         g2.drawImage(backgroundImage, 0, 0, area.width, area.height, 0, 0, Math.round(imageWidth),
                 Math.round(imageHeight), this);
      }
   }
   ServerCore core = null;
   BufferedImage backgroundImage = null;
   String configXml = "";
   CompoundBorder editBorder = null;
   Font labelFont = null;
   Font titleFont = null;
   Font editFont = null;
   Font boldFont = null;
   FontMetrics fontMetrics = null;
   JTabbedPane tabbedPane = null;
   boolean loadingData = false;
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
   boolean resetToCashTender = false;
   String tipsTenderCode = "";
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
   JTextField[] emailExceptionsEdit = null;
   JPanel emailExceptionsPanel = null;
   // Card Handler Panel Fields
   JCheckBox hasCardHandlerCheckBox = null;
   JCheckBox hasGiftCardHandlerCheckBox = null;
   JCheckBox hasCardPostAuthHandlerCheckBox = null;
   JPanel postAuthEmailPanel = null;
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
   Vector printerSetups = null;
   JList shiftPrinterList = null;
   Vector shiftPrinterSetups = null;
   Vector removePrinterList = null;
   boolean showPoweredByAccuPOS = true;
   boolean poweredByAccuPOSChanged = false;
   static final String[] integratorValues = {"VallaNor", "AccuServerQBOIntegrator",
           "AccuServerSageLiveIntegrator"};
   private JPanel mainPanel;

   /**
    * The parent argument is not used: the dialog is owned by a new hidden JFrame, so it does not
    * follow the given frame.
    */
   public ServerConfigScreen(Frame parent, boolean modal, ServerCore core) {
      super(new JFrame(), modal);
      // Components are built before core is assigned, so initComponents must not touch core.
      initComponents();
      this.core = core;
      // On a failed image load the error goes to core and backgroundImage stays null, and
      // loadFields will then fail when it reads the image size.
      try {
         byte[] imageBytes = core.getImage("Server-Config-BACK.jpg");
         this.backgroundImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
         this.setIconImage(this.backgroundImage);
      } catch (Exception ex) {
         core.raiseException(ex);
      }
      // The config file is read once at construction; later edits to the file are not seen by this
      // instance.
      configXml = Utility.getXml("AccuServer.cfg");
   }

   /**
    * Asks for a password, logs in with it, and opens the editor only for a user whose access mask
    * holds the settings bit.
    */
   public void displayScreen() {
      // validate user access
      final JPasswordField pwdField = new JPasswordField();
      JOptionPane optionPane = new JOptionPane();
      optionPane.setMessage(new Object[]{core.getLiteral("Enter Password"), pwdField});
      optionPane.setMessageType(JOptionPane.QUESTION_MESSAGE);
      optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
      // The initial value is the password field, so it is focused; the window listener below
      // requests focus again once the dialog opens.
      optionPane.setInitialValue(pwdField);
      JDialog dialog = optionPane.createDialog(this, core.getLiteral("User Access"));
      dialog.addWindowListener(new WindowAdapter() {

         @Override
         public void windowOpened(WindowEvent e) {
            pwdField.requestFocusInWindow();
         }
      });
      // The option pane dialog is modal, so this call blocks until the user answers or closes it.
      dialog.setVisible(true);
      // Only the option buttons set an Integer; closing the window leaves null or the
      // uninitialized marker, so only an explicit OK goes on to the login.
      Integer result = (Integer) optionPane.getValue();
      // the value is null when the dialog is closed without choosing an option
      if (result != null && result == JOptionPane.OK_OPTION) {
         String userPwd = new String(pwdField.getPassword());
         // The password alone is passed; the other three login arguments are empty strings.
         User user = core.login(userPwd, "", "", "");
         // Zero or less access means the login failed.
         if (user.access > 0) {
            // Bit 64 of the access mask grants server settings; any other positive access is told
            // it has no rights.
            int settingsAccessFlag = 64;
            if ((settingsAccessFlag & user.access) == 0) {
               JOptionPane.showMessageDialog(this, core.getLiteral("You do not have access to update Server Settings"),
                       core.getLiteral("User Access"), JOptionPane.WARNING_MESSAGE);
            } else {
               // Fields must be built before loadData fills them with values.
               loadFields();
               loadData();
               toFront();
               setLocationRelativeTo(null);
               // Kept on top so the editor is not hidden behind the monitor window while it is
               // open.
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
    * Builds the whole window: sizes it to the background image, lays out the tabs with absolute
    * positions, and adds the exit and cancel buttons.
    */
   private void loadFields() {
      labelFont = new Font("Arial", Font.BOLD, 16);
      titleFont = new Font("Arial", Font.BOLD, 20);
      editFont = new Font("Arial", Font.BOLD, 12);
      boldFont = new Font("Arial", Font.BOLD, 12);
      editBorder = new CompoundBorder(new LineBorder(Color.darkGray, 1), new EmptyBorder(0, 5, 0, 0));
      // The window takes the pixel size of the background image, and every tab and button position
      // below is a fraction of that size.
      int width = backgroundImage.getWidth(this);
      int height = backgroundImage.getHeight(this);
      setSize(new Dimension(width, height));
      mainPanel = new BackgroundPanel(backgroundImage);
      mainPanel.setBounds(0, 0, width, height);
      mainPanel.setBorder(new LineBorder(Color.blue, 2));
      // A null layout means every child needs explicit bounds.
      mainPanel.setLayout(null);
      add(mainPanel);
      // create tabbed pane
      tabbedPane = new JTabbedPane();
      // For an 800 by 600 image the tabs sit at x 25, y 75, 750 wide and 480 high, leaving the top
      // eighth for the background header.
      tabbedPane.setBounds(25, (int) (height * 0.125), width - 50, (int) (height * 0.80));
      tabbedPane.setFont(labelFont);
      mainPanel.add(tabbedPane);
      // create main settings panel
      settingsPanel = new JPanel();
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
      // The AccuShift tab is created only with that license, so accuShiftPanel and its fields stay
      // null otherwise and code that reads them must check for null.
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
      // For an 800 by 600 image the exit button sits at x 680, y 570, so it ends ten pixels above
      // the bottom edge.
      exitButton.setBounds((int) (width * 0.85), (int) (height * 0.95), 106, 20);
      exitButton.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent evt) {
            // Saving runs before the window closes, so a save that throws leaves the screen open.
            saveData();
            exitScreen();
         }
      });
      // add the cancel button
      buttonImage = new ImageIcon(core.getImage("cancel-button-106x20.aci"));
      JButton cancelButton = new JButton(buttonImage);
      mainPanel.add(cancelButton);
      cancelButton.setEnabled(true);
      // Placed left of the exit button; at 800 wide it sits at x 560, with room for its 106 pixel
      // width.
      cancelButton.setBounds((int) (width * 0.70), (int) (height * 0.95), 106, 20);
      cancelButton.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent evt) {
            // Closes without saving, so all edits in the tabs are dropped.
            exitScreen();
         }
      });
      // Children were added after the window was sized, so the layout is marked invalid and
      // painted again to show them.
      invalidate();
      repaint();
   }

}

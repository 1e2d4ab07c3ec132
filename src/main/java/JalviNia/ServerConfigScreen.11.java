package JalviNia;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import POSDataObjects.PrinterConfigSetup;
import POSDataObjects.TenderCode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ServerConfigScreen extends JDialog {
  ServerCore core = null;
  String configXml = "";

  boolean restartRequired = false;

  JComboBox  countryCodeBox = null;
  JCheckBox  autoUpdatesCheckBox = null;
  JCheckBox  debugLogCheckBox = null;
  JCheckBox  removeFoodServiceCheckBox = null;
  JCheckBox  secureLoginCheckBox = null;
  JCheckBox  rightToLeftCheckBox = null;

  String tipsTenderCode = "";
  TenderCode currentTipsTender = null;

  JTextField socketPortEdit = null;

  JComboBox  taxCalculatorTypeBox = null;
  JCheckBox  carryOutNotTaxableCheckBox = null;
  JComboBox  carryOutTaxCodeBox = null;
  JTextField maximumTaxableAmountEdit = null;

  JComboBox  databaseDriverBox = null;
  JTextField databasePathEdit = null;
  JTextField backupPathEdit = null;
  JTextField msAccessPathEdit = null;
  JTextField databaseNameEdit = null;
  JTextField databaseUserEdit = null;
  JTextField databasePasswordEdit = null;
  JTextField databaseHostEdit = null;
  JCheckBox  verifyOrdersCheckBox = null;
  JCheckBox  clearClosedSalesCustomersCheckBox = null;
  JCheckBox  hasCloudDatabaseCheckBox = null;
  JCheckBox  oneConnectionCheckBox = null;

  JTextField webServerPortEdit = null;
  JCheckBox  webServerSecureCheckBox = null;
  JCheckBox  webServerTimeDecimalCheckBox = null;
  JCheckBox  webServerShowGraphsCheckBox = null;
  JTextField webServerSessionTimeoutEdit = null;
  JComboBox  dateFormatBox = null;
  JComboBox  dateTimeFormatBox = null;

  JCheckBox  hasNetReportServerCheckBox = null;
  JTextField reportCompanyIdEdit = null;
  JTextField reportStationIdEdit = null;

  JCheckBox  hasAd2POSServiceCheckBox = null;
  JTextField ad2MerchantIdEdit = null;

  JCheckBox  hasRegionalServersCheckBox = null;
  JCheckBox  regionalServerSecureCheckBox = null;
  JTextField regionalServerSyncIntervalEdit = null;

  JCheckBox  hasRemoteDisplayCheckBox = null;
  JCheckBox  showRemoteDisplayCheckBox = null;
  JTextField remoteDisplayHostEdit = null;
  JCheckBox  hasIntegratedRemoteDisplayCheckBox = null;
  JCheckBox  logIntegratedRemoteDisplayCheckBox = null;

  JTextField emailSubjectEdit = null;
  JCheckBox  emailSignatureCheckBox = null;
  JCheckBox  emailExceptionsCheckBox = null;
  JTextField[] emailExceptionsEdit = null;

  JCheckBox  hasCardHandlerCheckBox = null;
  JCheckBox  hasGiftCardHandlerCheckBox = null;
  JCheckBox  hasCardPostAuthHandlerCheckBox = null;
  JTextField[] postAuthEmailEdit = null;

  JCheckBox  hasCibusCardHandlerCheckBox = null;
  JTextField cibusResIdEdit = null;
  JTextField cibusPosIdEdit = null;
  JCheckBox  cibusDebugCheckBox = null;

  JCheckBox  hasTenbisCardHandlerCheckBox = null;
  JTextField tenbisUserNameEdit = null;
  JTextField tenbisUserPasswordEdit = null;
  JTextField tenbisResIdEdit = null;
  JTextField tenbisVendorEdit = null;
  JCheckBox  tenbisDebugCheckBox = null;

  JCheckBox  hasEConduitCardHandlerCheckBox = null;
  JCheckBox  eConduitDebugCheckBox = null;

	JCheckBox  hasAccountingCheckBox = null;
  JComboBox  integratorTypeBox = null;
  JTextField integratorPathEdit = null;
  JCheckBox  updateItemPricesCheckBox = null;
  JCheckBox  summarizeCashSalesCheckBox = null;
  JCheckBox  updateItemTypesCheckBox = null;
  JCheckBox  useAutomatedTaxCheckBox = null;

  JCheckBox  hasLoyaltyHandlerCheckBox = null;
  JTextField loyaltyMerchantIdEdit = null;
  JTextField loyaltyLocationEdit = null;
  JTextField loyaltyCompReasonEdit = null;
  
  JCheckBox  hasComoLoyaltyCheckBox = null;
  JTextField comoLoyaltyMerchantIdEdit = null;
  JTextField comoLoyaltyLocationEdit = null;
  JCheckBox  useComoPointsCheckBox = null;

  JCheckBox  hasAccuShiftCheckBox = null;
  JCheckBox  accuShiftNGCheckBox = null;
  JComboBox  accuShiftDriverBox = null;
  JTextField accuShiftPathEdit = null;
  JTextField clockPOSPrinterNameEdit = null;
  JTextField clockPrinterNameEdit = null;
  JComboBox  clockPrinterPOSTypeBox = null;
  JTextField clockPrinterTemplateEdit = null;
  JTextField clockPrintWidthEdit = null;

  /**
   * Writes every setting from the dialog back into configXml, then passes the whole document to
   * the core in one call. Module presence is checked against the list taken when this method
   * starts, so a module added or removed here still counts as absent or present for the rest of
   * this pass.
   */
  private void saveData() {
    String moduleName = "";
    String parmString = "";
    boolean parmChecked = false;
    // This snapshot is never refreshed during the save; every contains() below sees the modules as
    // they stood before any change made here.
    Vector modules = Utility.getElementList("Module", configXml);
    PrinterConfigSetup printerSetup = null;

    //Configure Server Settings
    moduleName = "Settings";

    // The country is stored trimmed both in the file and on the core, so surrounding spaces from
    // the combo item never reach either place.
    parmString = (String)countryCodeBox.getSelectedItem();
    editModuleLine(moduleName, "Country", parmString.trim());
    // The core is updated at once for country, debug logging, food service and right-to-left
    // printing, so these take effect without a restart; most other settings only reach the file.
    core.setCountry(parmString.trim());

    parmChecked = autoUpdatesCheckBox.isSelected();
    editModuleLine(moduleName, "AutoUpdates", "" + parmChecked);

    parmChecked = debugLogCheckBox.isSelected();
    editModuleLine(moduleName, "DebugLog", "" + parmChecked);
    core.setDebugLogging(parmChecked);

    parmChecked = removeFoodServiceCheckBox.isSelected();
    editModuleLine(moduleName, "RemoveFoodService", "" + parmChecked);
    core.setRemoveFoodService(parmChecked);

    parmChecked = rightToLeftCheckBox.isSelected();
    editModuleLine(moduleName, "PrintReportsRTL", "" + parmChecked);
    core.setPrintReportsRTL(parmChecked);

    // The tender is pushed only when one was picked; the code string itself is written to the file
    // even when it is empty.
    if (currentTipsTender != null) {
      core.updateTenderCode(currentTipsTender);
    }

    editModuleLine(moduleName, "TipsTenderCode", tipsTenderCode);
    core.setTipsTenderCode(tipsTenderCode);

    moduleName = "Security.UserSecurityHandler";

    parmChecked = secureLoginCheckBox.isSelected();
    // Adding only when absent and removing only when present keeps each module line unique in the
    // file, however often the dialog is saved.
    if (parmChecked && ! modules.contains(moduleName)) {
      addModuleLine(moduleName);
    }
    else if (! parmChecked && modules.contains(moduleName)) {
      removeModuleLine(moduleName);
    }

    //Configure Server Socket Connector settings
    moduleName = "AlleLix.AccuServerSocketConnector";

    // The socket connector is always written as secure, whatever was set before; no control on
    // this screen changes it.
    editModuleLine(moduleName, "secure", "true");

    parmString = socketPortEdit.getText().trim();
    editModuleLine(moduleName, "port", parmString);

    //Configure Tax Calculator Settings
    moduleName = "TorroRio." + (String)taxCalculatorTypeBox.getSelectedItem();

    // The chosen calculator type is built from the combo text, so each combo item must match a
    // module class name exactly. Other calculator types are removed only when the chosen one is
    // newly added; if several were already present together, they all stay.
    if (! modules.contains(moduleName)) {
      addModuleLine(moduleName);
      //Remove other tax calculator types
      int len = taxCalculatorTypeBox.getItemCount();
      // Every item in the combo is treated as a possible calculator module. The comparison ignores
      // case, so one that differs from the chosen module only in case is never removed here.
      for(int i=0; i<len; i++) {
        String otherModule = "TorroRio." + (String)taxCalculatorTypeBox.getItemAt(i);
        if (! otherModule.equalsIgnoreCase(moduleName) && modules.contains(otherModule)) {
          removeModuleLine(otherModule);
        }
      }
    }

    // A hidden control means the chosen calculator has no such option, so an empty value is
    // written instead of the box's stale state.
    if (carryOutNotTaxableCheckBox.isVisible()) {
      parmChecked = carryOutNotTaxableCheckBox.isSelected();
      editModuleLine(moduleName, "CarryOutNontaxable", "" + parmChecked);
    }
    else {
      editModuleLine(moduleName, "CarryOutNontaxable", "");
    }

    parmString = "";
    // The tax code and maximum amount fall back to an empty string when hidden. A visible combo
    // with nothing selected yields null, and that null is what gets passed on.
    if (carryOutTaxCodeBox.isVisible()) {
      parmString = (String)carryOutTaxCodeBox.getSelectedItem();
    }
    editModuleLine(moduleName, "CarryOutTaxCode", parmString);

    parmString = "";
    if (maximumTaxableAmountEdit.isVisible()) {
      parmString = maximumTaxableAmountEdit.getText();
    }
    editModuleLine(moduleName, "MaximumTaxableAmount", parmString);

    //Configure Server Data Access Settings
    moduleName = "AccuServerDataAccess.POSDataAccess";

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

    // The null check covers dialogs where this box was never built; a missing box counts as
    // unchecked and removes the module.
    parmChecked = hasCloudDatabaseCheckBox != null && hasCloudDatabaseCheckBox.isSelected();
    // On a mobile server an existing cloud module is removed even when the box is checked. When
    // the module is absent on a mobile server, this test fails and the module can be added below.
    if (! parmChecked || (core.isMobileServer() && modules.contains(moduleName))) {
      removeModuleLine(moduleName);
    }
    else if (parmChecked) {
      if (! modules.contains(moduleName)) {
        // The sync start date is stamped only when the module is first added, as today in MMddyyyy
        // (for example 03152024). Saving again keeps the first date.
        addModuleLine(moduleName);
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

    // Same rule as the cloud module: unchecked, or already present on a mobile server, means
    // removal.
    parmChecked = hasNetReportServerCheckBox != null && hasNetReportServerCheckBox.isSelected();
    // removeModuleLine is called here without checking presence, unlike most other handlers.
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
      // The empty-string prefix only turns the value into a string; the trimmed text is stored
      // unchanged.
      editModuleLine(moduleName, "StationId", "" + parmString);
    }

    //Configure AD2POS Web Service Client Settings
    moduleName = "DataHandlers.Ad2POSWebServiceClient";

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

    // Each changed printer is rewritten from scratch by removing and re-adding its module line, so
    // options left out below (a width of 0, a blank tip) disappear from the file instead of
    // keeping old values. A change to the powered-by flag rewrites every printer, because each one
    // carries that flag.
    if (printerSetups != null && ! printerSetups.isEmpty()) {
      int len = printerSetups.size();
      for(int i=0; i<len; i++) {
        printerSetup = (PrinterConfigSetup)printerSetups.get(i);
        if (printerSetup.changed || poweredByAccuPOSChanged) {
          // Printer changes are not pushed to the core, so any rewritten printer forces the
          // restart prompt.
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
    
          // template
          parmString = printerSetup.printerReceiptTemplate;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "Template", parmString);
    
          parmChecked = printerSetup.printerSummarizeItems;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "SummarizeItems", "" + parmChecked);

          parmChecked = printerSetup.printerSummarizeTaxes;
          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "SummarizeTaxes", "" + parmChecked);
    
          // A width, length or ad delay of 0 or below is treated as unset and left out. The line
          // was just re-created, so it has no such value.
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
    
          // Exactly five tip slots are read, so printerTipPercentage must hold at least five
          // entries. Slot j is written as TipPercent(j+1), so index 0 becomes TipPercent1, and
          // only non-empty slots are kept.
          for (int j=0; j<5; j++) {
            // tip%s
            parmString = printerSetup.printerTipPercentage[j];
            if (parmString != null && ! parmString.isEmpty()) {
              editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "TipPercent" + (j + 1), parmString);
            }
          }

          editPrinterModuleLine(moduleName, printerSetup.printerPOSName, "PoweredByAccuPOS", "" + showPoweredByAccuPOS);
        }
      }
    }

    // Apply the changes of the Shift printers
    if (shiftPrinterSetups != null && ! shiftPrinterSetups.isEmpty()) {
      int len = shiftPrinterSetups.size();
      for(int i=0; i<len; i++) {
        printerSetup = (PrinterConfigSetup)shiftPrinterSetups.get(i);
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

    // Removal runs after the add loops. A printer whose type and POS name also appear in the lists
    // above, and that is marked for removal, ends up deleted.
    if (removePrinterList != null && ! removePrinterList.isEmpty()) {
      int len = removePrinterList.size();
      for(int i=0; i<len; i++) {
        printerSetup = (PrinterConfigSetup)removePrinterList.get(i);
        // An entry must be both changed and flagged remove; other entries in this list are
        // skipped.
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
    // Without the RemoteDisplay license the module is always removed, even when the box is
    // checked.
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
    // This test differs from the remote display one above: the license only forces removal when
    // the module is already present, and the mobile server flag is not checked.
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

    // The email receipt module is always ensured; no control on this screen removes it.
    if (! modules.contains(moduleName)) {
      addModuleLine(moduleName);
    }

    parmString = emailSubjectEdit.getText().trim();
    editModuleLine(moduleName, "EmailSubject", parmString);

    parmChecked = emailSignatureCheckBox.isSelected();
    editModuleLine(moduleName, "EmailSignature", "" + parmChecked);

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
      // Joins the five address fields with ";" and skips blanks, so fields a@x, empty and b@x give
      // "a@x;b@x". All blanks give an empty value. Exactly five fields must exist.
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
    // Without the license, or when unchecked, every known integrator module is removed.
    // integratorValues must line up index for index with the integratorTypeBox items.
    if (! parmChecked || ! core.hasLicenseFor("AccountingIntegration")) {
      for(int i=0; i<integratorValues.length; i++) {
        moduleName = "VallaNor." + integratorValues[i];
        if (modules.contains(moduleName)) {
          removeModuleLine(moduleName);
        }
      }
    }
    else if (parmChecked) {
      int integratorSelectedIndex = integratorTypeBox.getSelectedIndex();
      // The selected index is used directly; with no selection it is -1, and this index would
      // throw.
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

      // The Sage Live integrator gets no SummarizeAllCashSales value, and it is not cleared
      // either.
      if (! integrator.equalsIgnoreCase("AccuServerSageLiveIntegrator")) {
        parmChecked = summarizeCashSalesCheckBox.isSelected();
        editModuleLine(moduleName, "SummarizeAllCashSales", "" + parmChecked);
      }

      if (integrator.equalsIgnoreCase("AccuServerQBOIntegrator")) {
        parmChecked = updateItemTypesCheckBox.isSelected();
        // UpdateItemTypes is stored as the inverse of the box: a checked box writes "false".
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
      editModuleLine(moduleName, "UsePoints", "" + parmChecked);
    }

    //Configure AccuShift settings
    parmChecked = hasAccuShiftCheckBox != null && hasAccuShiftCheckBox.isSelected();
    // When unlicensed or unchecked, both data access variants and the time clock printer are
    // removed together.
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
      // Only one AccuShift variant is kept: the NG box picks which one is added and the other is
      // removed. moduleName ends on the kept variant, so the driver and path lines below go to it.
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

      parmString = (String)accuShiftDriverBox.getSelectedItem();
      editModuleLine(moduleName, "dbDriver", parmString);

      // The sqlexpress driver reuses the main database host, name, user and password instead of a
      // separate AccuShift path, so those values must be filled even for AccuShift alone.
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
      String timeClockPrinter = clockPOSPrinterNameEdit.getText().trim();
      // A blank POS printer name removes the time clock printer module instead of writing empty
      // values.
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

    // The file is written once here, after all edits. If an earlier step throws, none of the
    // changes are saved.
    core.updateAccuServerConfigFile(configXml);

    if (restartRequired) {
      String[] buttons = { core.getLiteral("Cancel"), core.getLiteral("Confirm Restart") };
      String configTitle = core.getLiteral("AccuServer Config");
      String configMsg1 = core.getLiteral("For changes to AccuServer configuration to become effective, the server must be restarted.");
      String configMsg2 = core.getLiteral("Before restarting AccuServer make sure all POS units are not in use.");
      String configMsg3 = core.getLiteral("Restart AccuServer?");
      int response = JOptionPane.showOptionDialog(this, configMsg1  + "\n\n" + configMsg2 + "\n\n" + configMsg3 + "\n\n", configTitle, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[0]);
      // The option dialog returns a button index. Index 1 is "Confirm Restart"; Cancel (0) and
      // closing the dialog (-1) both leave the server running with the new file unused until the
      // next restart.
      if (response == 1) {
        core.restartAccuServer();
      }
    }
  }
}

package JalviNia;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;

import POSDataObjects.POSDataContainer;
import POSDataObjects.ValueAddedTax;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Configuration dialog whose controls mirror the Settings element and the Module entries of
 * configXml. loadData fills the choice lists and then selects or fills each control from the saved
 * values.
 */
public class ServerConfigScreen extends JDialog {
    ServerCore core = null;
    String configXml = "";
    boolean loadingData = false;

    JComboBox countryCodeBox = null;
    JCheckBox autoUpdatesCheckBox = null;
    JCheckBox debugLogCheckBox = null;
    JCheckBox removeFoodServiceCheckBox = null;
    JCheckBox secureLoginCheckBox = null;
    JCheckBox rightToLeftCheckBox = null;
    JCheckBox poweredByAccuPOSCheckBox = null;
    JComboBox tipsGLAccountBox = null;
    JTextField socketPortEdit = null;
    JComboBox taxCalculatorTypeBox = null;
    JCheckBox carryOutNotTaxableCheckBox = null;
    JLabel carryOutTaxCodeLabel = null;
    JComboBox carryOutTaxCodeBox = null;
    JLabel maximumTaxableAmountLabel = null;
    JTextField maximumTaxableAmountEdit = null;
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
    JCheckBox hasAccountingCheckBox = null;
    JComboBox integratorTypeBox = null;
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
    JCheckBox hasAccuShiftCheckBox = null;

    /**
     * Fills the selection boxes and sets the dialog's controls from the
     * settings and module parameters in the configuration XML.
     */
    private void loadData() {
        // This stays true for the whole load, so code that reacts to control changes can tell
        // loading apart from user edits. It is cleared only at the end, after the catch.
        loadingData = true;
        if (countryCodeBox != null) {
            countryCodeBox.addItem("US");
            countryCodeBox.addItem("CA");
            countryCodeBox.addItem("FR");
            countryCodeBox.addItem("IL");
            countryCodeBox.addItem("UK");
        }
        if (databaseDriverBox != null) {
            databaseDriverBox.addItem("Standard");
            databaseDriverBox.addItem("JadoZoom");
            databaseDriverBox.addItem("SQLExpress");
        }
        // This box offers the same three driver names as databaseDriverBox, so a saved dbDriver
        // value matches in either box.
        if (accuShiftDriverBox != null) {
            accuShiftDriverBox.addItem("Standard");
            accuShiftDriverBox.addItem("JadoZoom");
            accuShiftDriverBox.addItem("SQLExpress");
        }
        if (tipsGLAccountBox != null) {
            // Sorting makes the account list appear in alphabetical order no matter what order the
            // core returns it in.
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
            // Only the VAT code is listed. A saved CarryOutTaxCode is later selected by matching
            // this text.
            POSDataContainer vatRecords = core.getVatRecords();
            if (vatRecords != null) {
                int len = vatRecords.size();
                for (int i = 0; i < len; i++) {
                    ValueAddedTax vat = (ValueAddedTax)vatRecords.get(i);
                    carryOutTaxCodeBox.addItem(vat.code);
                }
            }
        }
        if (clockPrinterPOSTypeBox != null) {
            clockPrinterPOSTypeBox.addItem("PC");
            clockPrinterPOSTypeBox.addItem("Mobile");
            clockPrinterPOSTypeBox.addItem("Server");
        }
        if (integratorTypeBox != null) {
            integratorTypeBox.addItem("Standard Integrator");
            integratorTypeBox.addItem("QuickBooks Online");
            integratorTypeBox.addItem("Sage Live");
        }
        // A saved DateFormat or DateTimeFormat is selected only if it equals one of these patterns
        // exactly. On a non-editable combo box, an unmatched value leaves the current selection as
        // it is.
        if (dateFormatBox != null) {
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
        // If the Settings element is absent or empty, the whole block is skipped and these
        // controls keep their initial state. The controls are used here without null checks, so
        // they must already exist.
        Hashtable settingsParams = new Hashtable();
        Utility.getElement("Settings", configXml, settingsParams);
        if (!settingsParams.isEmpty()) {
            String country = (String)settingsParams.get("Country");
            // A missing or empty Country falls back to "US". A value that isn't in the list leaves
            // the selection unchanged.
            if (country != null && !country.isEmpty()) {
                countryCodeBox.setSelectedItem(country.trim());
            } else {
                countryCodeBox.setSelectedItem("US");
            }
            String autoUpdates = (String)settingsParams.get("AutoUpdates");
            // For every boolean parameter here, only a case-insensitive "true" selects the box. A
            // missing value or any other text clears it.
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
            // getElementList returns the module names, and for each one it adds a parameter table
            // to moduleParms. The two lists are read in parallel by index, so entry i of
            // moduleParms belongs to module i.
            Vector moduleParms = new Vector();
            Vector modules = Utility.getElementList("Module", configXml, moduleParms);
            int len = modules.size();
            for (int i = 0; i < len; i++) {
                String thisModule = (String)modules.get(i);
                Hashtable parameters = (Hashtable)moduleParms.get(i);
                // Modules are matched with contains() in a fixed order, and the first branch that
                // matches wins. A new module name that contains an earlier pattern would be caught
                // by that earlier branch.
                if (thisModule.contains("AlleLix.AccuServerSocketConnector")) {
                    // Socket Connector
                    String port = (String)parameters.get("port");
                    if (port != null && !port.isEmpty()) {
                        socketPortEdit.setText(port);
                    }
                } else if (thisModule.contains("Security.UserSecurityHandler")) {
                    // Secure login is selected only by the presence of this module. Nothing here
                    // clears it, so its off state comes from the control's initial value.
                    secureLoginCheckBox.setSelected(true);
                } else if (thisModule.contains("AccuServerDataAccess.POSDataAccess")) {
                    // Data Access
                    String databaseDriver = (String)parameters.get("dbDriver");
                    // The SQL Express fields are shown only for that driver. A missing driver
                    // selects "Standard" and hides them.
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
                    String databasePath = (String)parameters.get("path");
                    // For each text field here, a missing or empty parameter leaves the field's
                    // existing text instead of clearing it.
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
                    hasCloudDatabaseCheckBox.setSelected(true);
                    String oneConnection = (String)parameters.get("OneConnection");
                    if (oneConnection != null && oneConnection.equalsIgnoreCase("true")) {
                        oneConnectionCheckBox.setSelected(true);
                    } else {
                        oneConnectionCheckBox.setSelected(false);
                    }
                } else if ((thisModule.contains("AccuShiftDataAccess.AccuShiftDataAccess")
                  || thisModule.contains("AccuShiftDataAccess.AccuShiftDataAccessNG")) && core.hasLicenseFor("AccuSHIFT")) {
                    hasAccuShiftCheckBox.setSelected(true);
                    accuShiftPathPanel.setVisible(true);
                    // The plain name is a prefix of the NG name, so only this second check tells
                    // the two variants apart.
                    if (thisModule.contains("AccuShiftDataAccess.AccuShiftDataAccessNG")) {
                        accuShiftNGCheckBox.setSelected(true);
                    } else {
                        accuShiftNGCheckBox.setSelected(false);
                    }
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
                    String taxCalculator = thisModule.substring(24);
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
                    // The Ontario, Vat2 and VatIncluded calculators, and any unlisted name, use a
                    // carry-out tax code instead of the non-taxable checkbox. The three
                    // calculators listed here use the checkbox.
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
                        // Only the Maximum calculator shows and fills the maximum taxable amount
                        // field.
                        if (taxCalculator.equals("TorroRioWithMaximum")) {
                            maximumTaxableAmountLabel.setVisible(true);
                            maximumTaxableAmountEdit.setVisible(true);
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
                    // A missing ShowGraphs parameter shows graphs. Only an explicit value other
                    // than "true" turns them off.
                    if (showGraphs == null) {
                        // graphs are shown when the ShowGraphs parameter is missing
                        webServerShowGraphsCheckBox.setSelected(true);
                    } else if (showGraphs.equalsIgnoreCase("true")) {
                        webServerShowGraphsCheckBox.setSelected(true);
                    } else {
                        webServerShowGraphsCheckBox.setSelected(false);
                    }
                    String sessionTimeout = (String)parameters.get("SessionTimeout");
                    // A missing or empty session timeout shows 15.
                    if (sessionTimeout != null && !sessionTimeout.isEmpty()) {
                        webServerSessionTimeoutEdit.setText(sessionTimeout);
                    } else {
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
                } else if (thisModule.contains("Outputs.TimeClockPrinter")) {
                    // Time Clock Printer
                    String name = (String)parameters.get("Name");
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
                        // "Outputs.RemoteDisplayHandler" also contains "Outputs.RemoteDisplay", so
                        // this inner test separates the integrated handler from the plain display.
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
                    // PoweredByAccuPOS defaults to shown. It is turned off only when the parameter
                    // is present and is not "true".
                    if (poweredByAccuPOS != null && !poweredByAccuPOS.equalsIgnoreCase("true")) {
                        showPoweredByAccuPOS = false;

                    } else {
                        showPoweredByAccuPOS = true;
                    }
                    // The value is kept in showPoweredByAccuPOS even when the checkbox doesn't
                    // exist.
                    if (poweredByAccuPOSCheckBox != null) {
                        poweredByAccuPOSCheckBox.setSelected(showPoweredByAccuPOS);
                    }
                } else if (thisModule.contains("Outputs.EmailException")) {
                    // Email Exception Handler
                    String email = (String)parameters.get("Email");
                    if (email != null && !email.isEmpty()) {
                        emailExceptionsCheckBox.setSelected(true);
                        emailExceptionsPanel.setVisible(true);
                        // Addresses are separated by ";" and fill the fields in order. For
                        // example, "a@x;b@y" fills the first two fields and leaves the rest
                        // untouched.
                        String[] emails = email.split(";");
                        for (int i2 = 0; i2 < emails.length; i2++) {
                            emailExceptionsEdit[i2].setText(emails[i2]);
                        }
                    } else {
                        emailExceptionsCheckBox.setSelected(false);
                        emailExceptionsPanel.setVisible(false);
                        // With no address, all five exception fields are emptied and the panel is
                        // hidden.
                        for (int i2 = 0; i2 < 5; i2++) {
                            emailExceptionsEdit[i2].setText("");
                        }
                    }
                } else if (thisModule.contains("DalneNia.")) {
                    // Card Handler
                    String cardHandler = thisModule.substring(13);
                    if (cardHandler.equalsIgnoreCase("CardHandler")) {
                        hasCardHandlerCheckBox.setSelected(true);
                    } else if (cardHandler.equalsIgnoreCase("GiftCardHandler")) {
                        hasGiftCardHandlerCheckBox.setSelected(true);
                    } else if (cardHandler.equalsIgnoreCase("CardPostAuthProcessor")) {
                        // Card Post Auth Processor
                        hasCardPostAuthHandlerCheckBox.setSelected(true);
                        postAuthEmailPanel.setVisible(true);
                        String email = (String)parameters.get("Email");
                        if (email != null && !email.isEmpty()) {
                            // Post-auth addresses are split on ";" into the fields in order.
                            // Unlike the exception emails, an empty value neither clears the
                            // fields nor hides the panel.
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
                        // The number 21 is the length of "VallaNor." (20 letters plus
                        // the dot). For example, "VallaNor.AccuServerQBOIntegrator"
                        // gives "AccuServerQBOIntegrator".
                        String integrator = thisModule.substring(21);
                        // The index in integratorValues is used as the box index, so
                        // integratorValues must list the integrators in the same order as the box
                        // items. If no name matches, the selection is unchanged.
                        for (int i2 = 0; i2 < integratorValues.length; i2++) {
                            if (integrator.equalsIgnoreCase(integratorValues[i2])) {
                                integratorTypeBox.setSelectedIndex(i2);
                            }
                        }
                        // The path is looked up under four names in turn: integrationPath,
                        // IntegrationPath, AdapterFolder, AdapterPath. The first non-empty one is
                        // used.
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
                        String updateItemTypes = (String)parameters.get("UpdateItemTypes");
                        // Here "true" clears the checkbox, and a missing or other value selects
                        // it.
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
                        // The integrator decides which options are visible. Sage Live shows only
                        // cash-sale summary. QBO adds item types and automated tax. Any other
                        // integrator shows skip-over-20 and cash-sale summary.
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
                    String usePoints = (String)parameters.get("UsePoints");
                    // Points and credits are exclusive. Credits are selected unless UsePoints is
                    // "true".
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
            ex.toString();
            core.raiseException(ex);
        }
        loadingData = false;
    }

}

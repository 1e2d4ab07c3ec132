/*
 * Builds a transaction log report from a template and writes it to a report file. One of the load
 * methods fetches transactions from the core and sorts them newest first; getReportHtml then fills
 * the template's header, per-transaction, per-line-item and footer blocks and appends each piece
 * to the file. The setters must run before loading, because the load methods copy the stored date
 * range and reset into the query options. Each transaction that passes the filters writes a header
 * row, then one row per line item plus extra rows for moves, recorded data changes, voids and each
 * tender, all through the two addLine overloads. Export mode reads the .tml template and sends the
 * finished .xml file at the end; otherwise each transaction header and the footer are also sent to
 * the socket as HTML.
 */
package QuameNix;

import AccuServerBase.ReportObject;
import AccuServerBase.ServerCore;
import AccuServerBase.Utility;

import POSDataObjects.DataChange;
import POSDataObjects.Item;
import POSDataObjects.LineItem;
import POSDataObjects.ReceiptPrintSetup;
import POSDataObjects.Reset;
import POSDataObjects.Taxes;
import POSDataObjects.Tender;
import POSDataObjects.Transaction;
import POSDataObjects.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * State set by initialize, the setters and a load method persists in these fields and is read
 * later by getReportHtml and the addLine helpers.
 */
public class TransactionsLogReport implements ReportObject {
    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * Loaded transactions, ordered by TransactionDateInvoicedCompare. Null until a load method
     * succeeds; getReportHtml swaps in an empty Vector when it is null or empty, so its main loop
     * simply runs zero times.
     */
    Vector transactions = null;
    /**
     * True after setByReset. It picks the till and sequence text for the header's Range tag
     * instead of the from and through dates.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    /**
     * Raw template text. getReportHtml cuts the header, footer, transaction header, line item and
     * taxes blocks out of it.
     */
    String html = "";
    /**
     * Picks the template suffix (.tml or .tmpl), the report file suffix (.xml or .html), and
     * whether output streams to the socket or is sent as a single file at the end.
     */
    boolean export = false;
    String reportFileName = "";
    /**
     * Filters checked in getReportHtml. An empty string matches every transaction; a non-empty one
     * must equal the transaction's till, server or customer code exactly.
     */
    String till = "";
    /**
     * Has no setter; loadDataWithFilters fills it from the first entry of the options' employee
     * list.
     */
    String employee = "";
    String customer = "";
    String tender = "";
    /**
     * Inclusive bounds on a transaction's summed non-voided tender amount. They apply only when
     * filterByAmount is true.
     */
    double fromAmount = 0;
    double toAmount = 0;
    boolean filterByAmount;
    /**
     * Base name of both the template file and the report file. The suffix depends on export.
     */
    String template = "transaction_logs";
    /**
     * The color and user settings below are read from named blocks in the template footer. Each
     * block is then removed from the footer before the footer is written.
     */
    private String discountColor;
    private String positiveColor;
    private String increaseColor;
    private String onTheHouseColor;
    private String editedColor;
    private String editedTextColor;
    private String movedFromColor;
    private String movedToColor;
    private String userManager;
    private String negativeColor;
    /**
     * These formats are built in getReportHtml from the template's format tags. Both addLine
     * overloads and the tender ReportLine constructor use them, so those must only run after
     * getReportHtml has set them.
     */
    SimpleDateFormat dateFormat = null;
    SimpleDateFormat dayFormat = null;
    /**
     * Fixed pattern used for every created, invoiced and modified timestamp in the rows, whatever
     * formats the template supplies.
     */
    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    DecimalFormat currencyFormat = null;
    DecimalFormat quantityFormat = null;
    DecimalFormat priceFormat = null;
    String countryCode = null;
    /**
     * Set by initialize. It is appended after a tender description whose status is T when tender
     * descriptions are joined for the first line item.
     */
    String tipString = null;
    String taxableString = "";
    String nontaxableString = "";

    /**
     * Must be called before any other method, because every later step goes through core.
     * countryCode and tipString stay null until it runs.
     */
    public void initialize(ServerCore core, Socket socket, boolean export) {
        this.core = core;
        this.socket = socket;
        this.export = export;
        countryCode = core.getCountry();
        tipString = " (" + core.getLiteral("Tip") + ")";
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getReportFileName() {
        return reportFileName;
    }

    /**
     * Copies the reset's start and end into the date range, so the data-change search later uses
     * the reset's window. thisReset must not be null.
     */
    public void setByReset(Reset thisReset) {
        reset = thisReset;
        fromDate = thisReset.start;
        thruDate = thisReset.end;
        byReset = true;
    }

    /**
     * Only the dates and the flag change. A reset stored by an earlier setByReset stays in the
     * reset field, and the load methods still pass it into the query options.
     */
    public void setByDates(Timestamp fromDate, Timestamp thruDate) {
        this.fromDate = fromDate;
        this.thruDate = thruDate;
        byReset = false;
    }


    public void setTill(String till) {
        this.till = till;
    }

    /**
     * Trimmed so surrounding spaces do not stop the exact match against customerCode. A null
     * argument throws.
     */
    public void setCustomer(String customer) {
        this.customer = customer.trim();
    }

    /**
     * Either one tender code, or a ';'-separated list of codes that contains allCredit.
     * getReportHtml splits the list form into separate codes.
     */
    public void setTender(String tender) {
        this.tender = tender;
    }

    public void setFilterByAmount(boolean filterByAmount) {
        this.filterByAmount = filterByAmount;
    }

    /**
     * Builds fresh query options from the stored dates and reset only, so none of the till,
     * customer, tender or amount filters reach the query. They are applied afterwards in
     * getReportHtml.
     */
    public void loadData() {
        companyInfo = core.getReceiptPrintSetup();

        TransactionReportOptions reportOptions = new TransactionReportOptions();
        reportOptions.fromDate = fromDate;
        reportOptions.thruDate = thruDate;
        reportOptions.reset = reset;

        // May return null. The null and empty checks below keep the sort from running on either
        // case.
        this.transactions = core.getTransactionData(reportOptions);
        if (this.transactions != null) {
            if (!this.transactions.isEmpty()) {
                Collections.sort(transactions, new TransactionDateInvoicedCompare());
            }
        }
    }

    /**
     * Uses the caller's options but overwrites their dates and reset with this object's values and
     * forces open sales in. Only the first employee is kept for filtering later. If the query
     * throws, the stack trace is printed and transactions keeps its earlier value, which is null
     * when nothing was loaded before.
     */
    public void loadDataWithFilters(TransactionReportOptions reportOptions) {
        companyInfo = core.getReceiptPrintSetup();
        if (reportOptions.employees.size() > 0) {
            this.employee = (String) reportOptions.employees.get(0);
        }
        // These bounds only take effect if setFilterByAmount(true) was called. With that flag on
        // and a toAmount left at 0, only totals of 0 or less pass.
        fromAmount = reportOptions.transactionFromAmount;
        toAmount = reportOptions.transactionToAmount;
        reportOptions.fromDate = fromDate;
        reportOptions.thruDate = thruDate;
        reportOptions.reset = reset;
        reportOptions.includeOpenSales = true;

        try {
            transactions = core.getTransactionReportData(reportOptions);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (transactions != null) {
            if (!transactions.isEmpty()) {
                Collections.sort(transactions, new TransactionDateInvoicedCompare());
            }
        }
    }

    /**
     * Streams the whole report. It returns false, after sending an error response, when the
     * template is missing or the reset sequence is negative; otherwise it returns true once the
     * footer and either the HTML or the export file have been sent.
     */
    public boolean getReportHtml() {
        String errors = "";

        if (transactions == null || transactions.isEmpty()) {
            transactions = new Vector();
        }

        if (export) {
            html = core.getWebServer().getTemplateHtml(template + ".tml");
        }
        else {
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        }

        // Stops before any report file is touched.
        if (html == null) {
            core.getWebServer().sendResponse(socket, "Error: report template not found.");
            return false;
        }

        // A negative sequence is rejected before the report file is created.
        if (reset != null) {
            if (reset.sequence < 0) {
                core.getWebServer().sendResponse(socket, "Error: Sequence number cannot be " + reset.sequence);
                return false;
            }
        }

        if (export) {
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        }
        else {
            reportFileName = core.getWebServer().getReportPath() + template + ".html";
        }

        // Writes empty content first so that the appends that follow start a new file rather than
        // adding to an earlier run's output. An IOException is passed to raiseException and the
        // method carries on.
        try {
            Utility.writeXml(reportFileName, "");
        }
        catch (IOException ex) {
            core.raiseException(ex);
        }

        String headerBlock = Utility.getDataBlockContents("HeaderBlock", html);
        String footerBlock = Utility.getDataBlockContents("FooterBlock", html);

        // Only the export header gets the shared report styles, filled in through its
        // ReportStylesBlock tag.
        if (export) {
            String reportStylesXml = core.getWebServer().getReportStylesXml();
            headerBlock = Utility.replaceDataTag(headerBlock, "ReportStylesBlock", reportStylesXml);
        }

        SimpleDateFormat titleFormat = new SimpleDateFormat(core.getWebServer().getDateFormat());
        String runTime = titleFormat.format(new Date());
        headerBlock = Utility.replaceDataTag(headerBlock, "DateRun", runTime);

        String ranges = "";
        SimpleDateFormat rangeDate = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
        // In reset mode, reset is non-null because setByReset set both. In date mode, fromDate and
        // thruDate must be set, or formatting them throws.
        if (byReset) {
            ranges = core.getLiteral("For Till") + " " + reset.till + " " + core.getLiteral("Sequence") + " " + reset.sequence;
        }
        else {
            ranges = core.getLiteral("From") + " " + rangeDate.format(fromDate) + " " + core.getLiteral("Through") + " " + rangeDate.format(thruDate);
        }
        headerBlock = Utility.replaceDataTag(headerBlock, "Range", ranges);
        String country = core.getCountry();

        //initialize the data blocks
        String lineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", html);
        String transactionHeaderBlock = Utility.getDataBlockContents("TransactionHeaderBlock", html);
        Utility.getDataBlockContents("TenderingSheetBlock", html);
        Utility.getDataBlockContents("TenderingBlock", html);
        Utility.getDataBlockContents("TenderingSheetFooterBlock", html);
        String taxesBlock = Utility.getDataBlockContents("TaxesBlock", lineItemsBlock);

        // Each footer setting is read first and its block removed second. Swapping the two would
        // read from text that no longer holds the setting, and the setting's markup would
        // otherwise end up in the written footer.
        Utility.getTag("DateFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "DateFormat", "");

        String dayFormatString = Utility.getTag("DayFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "DayFormat", "");

        Utility.getTag("HourFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "HourFormat", "");

        String currencyFormatString = Utility.getTag("CurrencyFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "CurrencyFormat", "");

        String priceFormatString = Utility.getTag("PriceFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "PriceFormat", "");

        String quantityFormatString = Utility.getTag("QuantityFormat", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "QuantityFormat", "");

        // Color settings are read with getDataBlockContents, unlike the format settings above,
        // which use getTag.
        negativeColor = Utility.getDataBlockContents("NegativeColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "NegativeColor", "");

        discountColor = Utility.getDataBlockContents("DiscountColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "DiscountColor", "");

        positiveColor = Utility.getDataBlockContents("PositiveColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "PositiveColor", "");

        increaseColor = Utility.getDataBlockContents("IncreaseColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "IncreaseColor", "");

        onTheHouseColor = Utility.getDataBlockContents("OnTheHouseColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "OnTheHouseColor", "");

        editedColor = Utility.getDataBlockContents("EditedColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "EditedColor", "");

        editedTextColor = Utility.getDataBlockContents("EditedTextColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "EditedTextColor", "");

        movedFromColor = Utility.getDataBlockContents("MovedFromColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "MovedFromColor", "");

        movedToColor = Utility.getDataBlockContents("MovedToColor", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "MovedToColor", "");

        userManager = Utility.getDataBlockContents("UserManager", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "UserManager", "");

        // Labels read from the footer into fields and then removed from the footer like the
        // settings above.
        taxableString = Utility.getTag("TaxableText", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "TaxableText", "");

        nontaxableString = Utility.getTag("NontaxableText", footerBlock);
        footerBlock = Utility.replaceBlock(footerBlock, "NontaxableText", "");

        // Without company info, every company tag is cleared so no raw tag text reaches the
        // output.
        if (companyInfo != null) {
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", companyInfo.companyName);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", companyInfo.companyAddress1);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", companyInfo.companyAddress2);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", companyInfo.companyCity);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", companyInfo.companyState);
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", companyInfo.companyZip);
        }
        else { // if company info doesn't exist set to blank
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", "");
            headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", "");
        }
        // Country IL sets the right-to-left sheet attribute for the exported spreadsheet; any
        // other country clears the tag.
        if (country.equals("IL")) {
            headerBlock = Utility.replaceDataTag(headerBlock, "RightToLeftExcel", "ss:RightToLeft=\"1\"");
        }
        else {
            headerBlock = Utility.replaceDataTag(headerBlock, "RightToLeftExcel", "");
        }

        // The header is written before the formats below are built. The footer-derived formats are
        // needed only from the transaction loop on.
        core.getWebServer().writeFileAppend(reportFileName, headerBlock);

        // A malformed pattern in any format tag makes the SimpleDateFormat or DecimalFormat
        // constructor throw, and that exception leaves this method.
        dateFormat = new SimpleDateFormat(core.getWebServer().getDateFormat());
        dayFormat = new SimpleDateFormat(dayFormatString);
        currencyFormat = new DecimalFormat(currencyFormatString);
        quantityFormat = new DecimalFormat(quantityFormatString);
        priceFormat = new DecimalFormat(priceFormatString);

        int len = transactions.size();
        Transaction thisTransaction;
        for (int t = 0; t < len; t++) {
            thisTransaction = (Transaction) transactions.get(t);

            // Filters nest as employee, then till, then customer. A transaction that fails any of
            // them writes nothing, not even its header.
            if (employee.isEmpty() || employee.equals(thisTransaction.server)) {
                if (till.isEmpty() || till.equals(thisTransaction.till)) {
                    if (customer.isEmpty() || customer.equals(thisTransaction.customerCode)) {
                        // A transaction is kept if any of its tenders matches. Example: a filter
                        // of allCredit;A;B becomes the list allCredit, A, B, so a tender with code
                        // B passes; a single code such as A passes only on an exact match.
                        if (!tender.isEmpty()) {
                            Vector creditCardCodes = new Vector();
                            if (tender.contains("allCredit")) {
                                Collections.addAll(creditCardCodes, tender.split(";"));
                            }
                            Tender thisTender;
                            int tenderLen = thisTransaction.tendering.size();
                            boolean tenderExists = false;
                            for (int i = 0; i < tenderLen; i++) {
                                thisTender = (Tender) thisTransaction.tendering.get(i);
                                if (tender.equals(thisTender.code) || creditCardCodes.contains(thisTender.code)) {
                                    tenderExists = true;
                                    break;
                                }
                            }
                            if (!tenderExists) {
                                continue;
                            }
                        }
                        // Sums every tender whose status is not V and keeps the transaction only
                        // when fromAmount <= total <= toAmount. Example: from 10, to 50, tenders
                        // 20 and 15 plus a voided 5 gives 35, which is kept.
                        if (filterByAmount) {
                            double total = 0;
                            Tender tender;
                            int tenderLen = thisTransaction.tendering.size();
                            for (int i = 0; i < tenderLen; i++) {
                                tender = (Tender) thisTransaction.tendering.get(i);
                                if (!(tender.status.equals("V"))) {
                                    total += tender.amount;
                                }
                            }
                            if (!(fromAmount <=  total) || !(toAmount >=  total)) {
                                continue;
                            }
                        }
                        String thisTransactionBlock;

                        // Per-transaction totals; tax is added to from the Taxes entries after the
                        // tender rows.
                        double taxable = 0;
                        double nonTaxable = 0;
                        double tax = 0;
                        double vatTax = 0;
                        double vat1Total = 0;
                        double vat2Total = 0;
                        double vatGrossTotal = 0;

                        thisTransactionBlock = transactionHeaderBlock;
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "TransactionNumber", "" + thisTransaction.transaction);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "InvoiceNumber", "" + thisTransaction.invoice);
                        // dateEntered must be non-null here. dateInvoiced can be null, for example
                        // for open sales loaded with includeOpenSales, and is checked below.
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "DateCreated", timestampFormat.format(thisTransaction.dateEntered));
                        if (thisTransaction.dateInvoiced != null) {
                            // All three invoice tags receive the same full yyyy/MM/dd HH:mm:ss
                            // text.
                            thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "DateInvoiced", timestampFormat.format(thisTransaction.dateInvoiced));
                            thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "InvoiceDay", timestampFormat.format(thisTransaction.dateInvoiced));
                            thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "InvoiceHour", timestampFormat.format(thisTransaction.dateInvoiced));
                        }
                        else {
                            thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "DateInvoiced", "");
                            thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "InvoiceDay", "");
                            thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "InvoiceHour", "");
                        }
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "Till", thisTransaction.till);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "Sequence", "" + thisTransaction.sequence);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "CustomerCompanyName", thisTransaction.companyName);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "CustomerCode", thisTransaction.customerCode);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "FirstName", thisTransaction.first);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "MiddleName", thisTransaction.middle);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "LastName", thisTransaction.last);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "ContactName", thisTransaction.contact);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "Address1", thisTransaction.address1);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "Address2", thisTransaction.address2);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "Address3", thisTransaction.address3);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "Phone", thisTransaction.phone);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "Fax", thisTransaction.fax);
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "Email", thisTransaction.email);

                        // The small tolerance keeps rounding residue from counting as negative.
                        // Example: a total of -0.00001 still gets positiveColor, while -0.01 gets
                        // negativeColor.
                        String transactionColor = positiveColor;
                        if (thisTransaction.total < -0.0001) {
                            transactionColor = negativeColor;
                        }
                        thisTransactionBlock = Utility.replaceDataTag(thisTransactionBlock, "TransactionColor", transactionColor);

                        //write the transaction header to file
                        core.getWebServer().writeFileAppend(reportFileName, thisTransactionBlock);

                        // Moved items are appended to the transaction's own lineItems with
                        // movedFrom negated, so a value of 7 becomes -7 and later selects the
                        // Moved To row. This changes the loaded Transaction objects in place, so a
                        // second getReportHtml on the same loaded data would find them twice.
                        int movedItemsLen = thisTransaction.movedLineItems.size();
                        for (int i = 0; i < movedItemsLen; i++) {
                            LineItem thisLineItem = (LineItem) thisTransaction.movedLineItems.get(i);
                            thisLineItem.movedFrom *= -1;
                            thisTransaction.lineItems.add(thisLineItem);
                        }

                        LineItem thisLineItem;
                        String thisLineItemsBlock;
                        // The transaction's tax goes into the first taxable line only.
                        boolean lineTaxInserted = false;
                        // itemsLen is read after the moved items were appended, so those items get
                        // rows too.
                        for (int lineItemNumber = 0, itemsLen = thisTransaction.lineItems.size(); lineItemNumber < itemsLen; lineItemNumber++) {
                            thisLineItemsBlock = lineItemsBlock;
                            thisLineItem = (LineItem) thisTransaction.lineItems.get(lineItemNumber);

                            // Trims the stored change strings in place on the line item. Either
                            // being null throws here.
                            thisLineItem.changedPrice = thisLineItem.changedPrice.trim();
                            thisLineItem.changedQuantity = thisLineItem.changedQuantity.trim();

                            //Insert the Tender Method(s) in the first line of the Transaction per Line Item
                            //Get all the Tender Methods and their Tender Amounts
                            int tenderLen = thisTransaction.tendering.size();
                            String itemTenderCode = "";
                            Tender thisTender;
                            double itemTenderAmount = 0;
                            boolean hasTip;
                            // Tender descriptions and amounts are gathered only for the first line
                            // item, so later rows get an empty TenderDescription and a zero
                            // TenderAmount.
                            if (lineItemNumber == 0) {
                                // Joins each new tender description once, separated by "/", with
                                // the tip suffix on status T, and sums every tender amount,
                                // including repeats and voided ones. Example: Cash 10, Card 5 with
                                // status T, Cash 2 gives "Cash/Card (Tip)" and 17. The contains
                                // test is a substring check, so a description found inside an
                                // earlier one is skipped.
                                for (int n = 0; n < tenderLen; n++) {
                                    thisTender = (Tender) thisTransaction.tendering.get(n);
                                    if (!itemTenderCode.contains(thisTender.description)) {
                                        hasTip = false;
                                        if (thisTender.status.equalsIgnoreCase("T")) {
                                            hasTip = true;
                                        }
                                        if (itemTenderCode.length() == 0) {
                                            itemTenderCode = thisTender.description;
                                            if (hasTip) {
                                                itemTenderCode += tipString;
                                            }
                                        }
                                        else {
                                            itemTenderCode += "/" + thisTender.description;
                                            if (hasTip) {
                                                itemTenderCode += tipString;
                                            }
                                        }
                                    }
                                    itemTenderAmount += thisTender.amount;
                                }
                            }
                            //Insert the Tender Methods
                            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TenderDescription", "" + itemTenderCode);
                            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TenderAmount", "" + currencyFormat.format(itemTenderAmount));

                            //Calculate How to separate the Tax, Taxable, and Non-Taxable string into the diffrent text fields
                            double lineTax = 0;
                            double lineTaxable = 0;
                            double lineNonTaxable = 0;

                            // For country IL, taxability comes from the line's taxCode matching
                            // one fixed code rather than from its taxable flag. Both branches
                            // share the same once-per-transaction tax rule.
                            if (countryCode.equals("IL")) { //IL exeption
                                if (thisLineItem.taxCode.equals("מעמ")) { //Item is Tax and should be included in the Taxable Column
                                    // Only the first taxable line takes the tax, the sum of the
                                    // Taxes entries. Example: taxes of 2.00 and 3.00 give lineTax
                                    // 5.00.
                                    if (!lineTaxInserted) {
                                        Taxes thisTaxes;
                                        //get Tax
                                        int taxLen = thisTransaction.taxes.size();
                                        for (int x = 0; x < taxLen; x++) {
                                            thisTaxes = (Taxes) thisTransaction.taxes.get(x);

                                            lineTax += thisTaxes.amount;
                                        }
                                    }
                                    //get taxable
                                    lineTaxable = thisLineItem.total;
                                }
                                else { //Item is non-taxable and should be included in the Non-Taxable Column
                                    //get nontaxable total
                                    lineNonTaxable = thisLineItem.total;
                                }
                            }
                            else {
                                if (thisLineItem.taxable) { //Item is Tax and should be included in the Taxable Column
                                    if (!lineTaxInserted) {
                                        Taxes thisTaxes;
                                        //get Tax
                                        int taxLen = thisTransaction.taxes.size();
                                        for (int x = 0; x < taxLen; x++) {
                                            thisTaxes = (Taxes) thisTransaction.taxes.get(x);

                                            lineTax += thisTaxes.amount;
                                        }
                                    }
                                    //get taxable
                                    lineTaxable = thisLineItem.total;
                                }
                                else { //Item is non-taxable and should be included in the Non-Taxable Column
                                    //get nontaxable total
                                    lineNonTaxable = thisLineItem.total;
                                }
                            }

                            // The VAT columns are taken straight from the line item, on every row
                            // and in both branches.
                            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TaxableTotal", currencyFormat.format(lineTaxable));
                            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "NontaxableTotal", currencyFormat.format(lineNonTaxable));
                            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Vat1Total", currencyFormat.format(thisLineItem.vatTax1));
                            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Vat2Total", currencyFormat.format(thisLineItem.vatTax2));
                            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "VatGrossTotal", currencyFormat.format(thisLineItem.vatGross));

                            if (countryCode.equals("IL")) { //IL Exception
                                if (thisLineItem.taxCode.equals("מעמ")) { //TaxCode that needs to be showen and is taxable
                                    // The first taxable row shows TaxTotal and adds lineTax into
                                    // its TransactionTotal. Example: total 10.00, tax 3.00,
                                    // vatGross 0 gives 13.00.
                                    if (!lineTaxInserted) {
                                        //Add to Tax and TransactionTotal fields
                                        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TaxTotal", currencyFormat.format(lineTax));
                                        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TransactionTotal", currencyFormat.format(lineTaxable + lineNonTaxable + lineTax + thisLineItem.vatGross));
                                        lineTaxInserted = true;
                                    }
                                    else {
                                        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TaxTotal", "");
                                        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TransactionTotal", currencyFormat.format(lineTaxable + lineNonTaxable + thisLineItem.vatGross));
                                    }
                                }
                                else { //Everything else
                                    thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TaxTotal", "");
                                    thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TransactionTotal", currencyFormat.format(lineTaxable + lineNonTaxable + thisLineItem.vatGross));
                                }
                            }
                            else {
                                // Same rule as the IL branch above, keyed on the taxable flag.
                                // lineTaxInserted switches to true on the first taxable line, so
                                // TaxTotal stays blank on every later row of the transaction.
                                if (thisLineItem.taxable) { //Item is taxable
                                    if (!lineTaxInserted) {
                                        //Add to Tax and TransactionTotal fields
                                        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TaxTotal", currencyFormat.format(lineTax));
                                        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TransactionTotal", currencyFormat.format(lineTaxable + lineNonTaxable + lineTax + thisLineItem.vatGross));
                                        lineTaxInserted = true;
                                    }
                                    else {
                                        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TaxTotal", "");
                                        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TransactionTotal", currencyFormat.format(lineTaxable + lineNonTaxable + thisLineItem.vatGross));
                                    }
                                }
                                else { //Everything else
                                    thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TaxTotal", "");
                                    thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TransactionTotal", currencyFormat.format(lineTaxable + lineNonTaxable + thisLineItem.vatGross));
                                }
                            }

                            // The line's main row is written before any of its moved, changed or
                            // voided rows, so those follow it directly in the file.
                            addLine(thisLineItemsBlock, thisLineItem, thisTransaction);

                            //add moved from items to report
                            if (thisLineItem.movedFrom > 0) {
                                ReportLine reportLine = new ReportLine(thisLineItem, thisTransaction);
                                addLine(lineItemsBlock, reportLine);
                            }

                            //Add a line to the report for each change
                            DataChange dataChanged;
                            // Looks up every recorded change to this line item within the report's
                            // date range. Each one becomes its own row holding the old and new
                            // values, the user and the change time.
                            Vector dataChanges = core.searchDataChanges("All", "" + thisLineItem.id, fromDate, thruDate);
                            if (dataChanges != null) {
                                int changesLen = dataChanges.size();
                                for (int i = 0; i < changesLen; i++) {
                                    dataChanged = (DataChange) dataChanges.get(i);

                                    ReportLine reportLine = new ReportLine(thisLineItem, thisTransaction);
                                    reportLine.changedFrom = dataChanged.changedFrom;
                                    reportLine.changedTo = dataChanged.changedTo;
                                    reportLine.user = dataChanged.changedBy;
                                    // dateChanged must be non-null for each returned change.
                                    reportLine.changed = dataChanged.dateChanged.getTime();

                                    //set the changeType based on the field that is invoked
                                    if (dataChanged.fieldChanged.equals("price")) {
                                        reportLine.changeType = core.getLiteral("Changed Price");
                                    }
                                    else if (dataChanged.fieldChanged.equals("quantity")) {
                                        reportLine.changeType = core.getLiteral("Changed Quantity");
                                    }
                                    else if (dataChanged.fieldChanged.equals("price (comp)")) {
                                        reportLine.changeType = core.getLiteral("price (comp)");
                                    }
                                    addLine(lineItemsBlock, reportLine);
                                }
                            }

                            //add moved to items to report
                            if (thisLineItem.movedFrom < 0) {
                                ReportLine reportLine = new ReportLine(thisLineItem, thisTransaction);
                                addLine(lineItemsBlock, reportLine);
                            }

                            //Add Voided Items To The Report
                            if (thisLineItem.status.equals("V")) {
                                if (thisLineItem.changed > 0) {
                                    ReportLine reportLine = new ReportLine(thisLineItem, thisTransaction);
                                    addLine(lineItemsBlock, reportLine);
                                }
                            }
                        }

                        //Add payment lines
                        int tenderLen = thisTransaction.tendering.size();
                        //Add all the tenders
                        for (int n = 0; n < tenderLen; n++) {
                            // Resetting from the untouched template block keeps each payment row
                            // from inheriting a previous row's filled tags.
                            thisLineItemsBlock = lineItemsBlock;

                            Tender thisTender = (Tender) thisTransaction.tendering.get(n);

                            ReportLine reportLine = new ReportLine(thisTender, thisTransaction);
                            addLine(thisLineItemsBlock, reportLine);
                        }
                        // A single empty spreadsheet row is written after each transaction's rows
                        // to set it apart. The same SpreadsheetML text is written in both modes.
                        core.getWebServer().writeFileAppend(reportFileName, "<Row><Cell><Data ss:Type=\"String\"></Data></Cell></Row>");

                        Taxes thisTaxes;
                        //collect the taxes text
                        int taxLen = thisTransaction.taxes.size();
                        StringBuilder taxesText = new StringBuilder();
                        // Each Taxes entry fills a copy of the taxes block with its authority and
                        // amount, and its amount is added to tax.
                        for (int x = 0; x < taxLen; x++) {
                            String thisTaxesBlock = taxesBlock;
                            thisTaxes = (Taxes) thisTransaction.taxes.get(x);
                            thisTaxesBlock = Utility.replaceDataTag(thisTaxesBlock, "TaxAuthorityCode", thisTaxes.authority);
                            thisTaxesBlock = Utility.replaceDataTag(thisTaxesBlock, "TaxAmount", currencyFormat.format(thisTaxes.amount));
                            taxesText.append(thisTaxesBlock);

                            //Get the Current Taxes to be Added to the Overall Total
                            tax += thisTaxes.amount;
                        }

                        // Collapses runs of two or more whitespace characters into one space. This
                        // affects only the copy sent to the socket; the file copy was written
                        // earlier.
                        thisTransactionBlock = thisTransactionBlock.replaceAll("\\s{2,}", " ");

                        // In HTML mode only each transaction header is streamed here; the line and
                        // payment rows go only to the report file.
                        if (!export) {
                            core.getWebServer().sendHtmlResponse(socket, thisTransactionBlock, false, false, true);
                        }
                    }
                }
            }
        }

        // The error text is always empty here.
        footerBlock = Utility.replaceDataTag(footerBlock, "Errors", errors);

        // The footer is appended last, after all its setting blocks have been removed.
        core.getWebServer().writeFileAppend(reportFileName, footerBlock);

        // HTML mode sends the footer to the socket; export mode sends the whole report file
        // written above.
        if (!export) {
            core.getWebServer().sendHtmlResponse(socket, footerBlock, false, true, true);
        }
        else {
            core.getWebServer().sendHtmlExportFile(socket, reportFileName, "");
        }

        return true;
    }

    /**
     * Writes an extra row for a move, data change, void or payment. Quantity, price, tax, VAT and
     * description are blank, and the color tag gets the style name negativeColor for every row
     * except those whose changeType equals the localized Payment text.
     */
    void addLine(String thisLineItemsBlock, ReportLine reportLine) {
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Created", timestampFormat.format(reportLine.created));
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ItemCode", reportLine.itemCode);
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ChangeType", reportLine.changeType);
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ChangedFrom", reportLine.changedFrom);
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ChangedTo", reportLine.changedTo);
        // A changed value of 0 means the row has no modification time, which leaves the column
        // blank; tender rows always take this branch.
        if (reportLine.changed > 0) {
            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ModifiedTime", timestampFormat.format(new Date(reportLine.changed)));
        }
        else {
            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ModifiedTime", "");
        }
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "LineItemId", reportLine.lineItemId);
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Quantity", "");
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Price", "");
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "User", reportLine.user);
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Tax", "");
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "VatGross", "");
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "PriceVatIncluded", "");
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Description", "");
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TransactionNumber", "" + reportLine.transaction);
        if (reportLine.transactionDateInvoiced != null) {
            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "DateInvoiced", timestampFormat.format(reportLine.transactionDateInvoiced));
        }
        else {
            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "DateInvoiced", "");
        }

        if (!reportLine.changeType.equals(core.getLiteral("Payment"))) {
            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "XmlExtentionColor", "negativeColor");
        }
        else {
            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "XmlExtentionColor", "");
        }
        core.getWebServer().writeFileAppend(reportFileName, thisLineItemsBlock);
    }

    /**
     * Writes a line item's main row. It fills price, quantity, VAT and a description looked up by
     * item code, which is empty when no item is found, and always uses the style name
     * positiveColor.
     */
    void addLine(String thisLineItemsBlock, LineItem lineItem, Transaction transaction) {
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Created", timestampFormat.format(lineItem.created));
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ItemCode", lineItem.itemId);
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ChangeType", "");
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ChangedFrom", "");
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ChangedTo", "");
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ModifiedTime", "");
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Price", currencyFormat.format(lineItem.price));
        // One lookup through the core for every line item written.
        Item item = core.getItemByCode(lineItem.itemId);
        String description = "";
        if (item != null) {
            description = item.description;
        }
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Description", description);

        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Quantity", quantityFormat.format(lineItem.quantity));
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "User", lineItem.userId);
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "Tax", currencyFormat.format(lineItem.vatTax1));
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "VatGross", currencyFormat.format(lineItem.vatGross));
        // Per-unit gross price. Example: vatGross 24.00 with quantity 2 gives 12.00.
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "PriceVatIncluded", currencyFormat.format(lineItem.vatGross / lineItem.quantity));
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "TransactionNumber", "" + transaction.transaction);
        if (transaction.dateInvoiced != null) {
            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "DateInvoiced", timestampFormat.format(transaction.dateInvoiced));
        }
        else {
            thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "DateInvoiced", "");
        }
        thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "XmlExtentionColor", "positiveColor");

        //write new Items to file
        core.getWebServer().writeFileAppend(reportFileName, thisLineItemsBlock);
    }

    /**
     * Linear scan that returns the first change whose object id and field both match, or null when
     * none does. dataChanges must not be null.
     */
    DataChange getChange(Vector dataChanges, String objectId, String fieldChanged) {
        DataChange thisChange;
        DataChange dataChange = null;
        int changesLen = dataChanges.size();
        for (int i = 0; i < changesLen; i++) {
            thisChange = (DataChange) dataChanges.get(i);
            if (thisChange.objectId.equals(objectId)) {
                if (thisChange.fieldChanged.equals(fieldChanged)) {
                    dataChange = thisChange;
                    break;
                }
            }
        }
        return dataChange;
    }

    /**
     * Flat values for one extra report row, built either from a line item (move, change or void)
     * or from a tender (payment). The addLine overload for ReportLine reads them.
     */
    class ReportLine {
        String changeType;
        String lineItemId;
        long transaction;
        long changed;
        long created;
        String user;
        Date transactionDateEntered;
        Date transactionDateInvoiced;
        String till;
        String itemCode;
        String changedFrom;
        String changedTo;
        int movedFrom;

        /**
         * A void status takes precedence over moves. A moved-from line copies its creation time
         * into changed; a moved-to line shows the stored negative number, so an item negated from
         * 7 reads "Moved To -7".
         */
        ReportLine(LineItem lineItem, Transaction transaction) {
            lineItemId = "" + lineItem.id;
            changedFrom = "";
            changedTo = "";
            // The transaction number comes from the line item's own field, not from the
            // Transaction passed in; that object supplies only the two dates.
            this.transaction = lineItem.transaction;
            this.changed = lineItem.changed;
            created = lineItem.created;
            user = lineItem.userId;
            movedFrom = lineItem.movedFrom;
            changeType = "";
            if (lineItem.status.equals("V")) {
                changeType = core.getLiteral("Void");
            }
            else {
                if (lineItem.movedFrom > 0) {
                    changed = created;
                    changedTo = core.getLiteral("Moved From") + " " + lineItem.movedFrom;
                }
                else if (lineItem.movedFrom < 0) {
                    changedTo = core.getLiteral("Moved To") + " " + lineItem.movedFrom;
                }
            }
            transactionDateEntered = transaction.dateEntered;
            transactionDateInvoiced = transaction.dateInvoiced;
            till = lineItem.till;
            itemCode = lineItem.itemId;
        }

        /**
         * Payment rows carry the formatted amount in changedTo and a changed of 0, so ModifiedTime
         * stays blank. currencyFormat must already be set by getReportHtml.
         */
        ReportLine(Tender tender, Transaction transaction) {
            changedFrom = "";
            changedTo = currencyFormat.format(tender.amount);
            lineItemId = "";
            changeType = core.getLiteral("Payment");
            this.transaction = transaction.transaction;
            changed = 0;
            created = tender.created;
            user = tender.user;
            transactionDateEntered = transaction.dateEntered;
            transactionDateInvoiced = transaction.dateInvoiced;
            till = tender.till;
            itemCode = "";
        }
    }

    /**
     * Orders transactions newest dateEntered first and breaks ties by ascending transaction
     * number. Example: two with the same dateEntered, numbered 101 and 102, sort 101 first.
     * dateEntered must be non-null on both.
     */
    class TransactionDateInvoicedCompare implements Comparator<Transaction> {
        @Override
        public int compare(Transaction o1, Transaction o2) {
            int result = o1.dateEntered.compareTo(o2.dateEntered);
            // Negating the natural date order puts later entry dates ahead of earlier ones.
            result *= -1;
            if (result == 0) {
                if (o1.transaction > o2.transaction) {
                    result = 1;
                }
                else if (o1.transaction < o2.transaction) {
                    result = -1;
                }
                else {
                    result = 0;
                }
            }
            return result;
        }
    }
}

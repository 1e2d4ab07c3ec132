/*
 * Builds an accounts-receivable report that totals, per customer, the account tenders (type "A")
 * of invoiced transactions, optionally limited to one customer code. Callers run initialize, then
 * setByDates or setByReset, optionally setCustomerCode, then loadData to fetch transactions
 * through the server core, and finally getReportHtml. getReportHtml fills a template, sends the
 * HTML to the socket unless exporting, and writes the report file whose path getReportFileName
 * then returns. State passes between these calls only through the instance fields.
 */
package QuameNix;

import AccuServerBase.CustomerReportObject;
import AccuServerBase.ServerCore;
import AccuServerBase.Utility;

import POSDataObjects.Customer;
import POSDataObjects.ReceiptPrintSetup;
import POSDataObjects.Reset;
import POSDataObjects.Tender;
import POSDataObjects.Transaction;
import POSDataObjects.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class AccountReceivablesByDateRange implements CustomerReportObject {
    ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	Vector transactions = null;
	/**
	 * Decides only how the range line is worded; whichever of setByReset or setByDates ran last
	 * wins, while loadData copies dates and reset into the options regardless.
	 */
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	String reportFileName = "";
    /**
     * An empty string means no customer filter; it must not be null because getReportHtml calls
     * isEmpty on it.
     */
    String customerCode = "";
             
    /**
     * Base name shared by the template and the output: export reads ".tml" and writes ".xml",
     * display reads ".tmpl" and writes ".html".
     */
    final static String template = "account_receivables_by_date_range";
      
	/**
	 * This method initializes the report with the server core, client socket and export flag.
	 *
	 * @param core
	 * @param socket
	 * @param export
	 */
    public void initialize(ServerCore core, Socket socket, boolean export) {
        this.core = core;
        this.socket = socket;
        this.export = export;
    }

	/**
	 * This method returns the fully qualified pathname of the report file written.
	 * @return
	 */
	public String getReportFileName() {
        return reportFileName;
    }

	/**
	 * This method sets the parameters to run the report by reset number.
	 * @param thisReset
	 */
	public void setByReset(Reset thisReset) {
        reset = thisReset;
        byReset = true;
    }

	/**
	 * This method sets the parameters to run the report by date range.
	 * @param fromDate
	 * @param thruDate
	 */
	public void setByDates(Timestamp fromDate, Timestamp thruDate) {
		this.fromDate = fromDate;
		this.thruDate = thruDate;
		byReset = false;
	}
    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }
    
    /**
     * This method loads the raw transaction data for this report.
     */
    public void loadData() {
        companyInfo = core.getReceiptPrintSetup();
        TransactionReportOptions reportOptions = new TransactionReportOptions();
        reportOptions.fromDate = fromDate;
        reportOptions.thruDate = thruDate;
        reportOptions.reset = reset;
        // The result may be null or empty; getReportHtml replaces either with an empty Vector, so
        // the report then has no customer rows.
        transactions = core.getTransactionData(reportOptions); 
    }
	
    /**
     * This method builds the HTML for this report, sends it unless exporting, and writes the report file.
     * @return
     */
	public boolean getReportHtml() {
		DecimalFormat priceFormat = null;
		String errors = "";
		
		if (transactions == null || transactions.isEmpty()) {
			transactions = new Vector();
		}
		
		if (export) {
			html = core.getWebServer().getTemplateHtml(template + ".tml");
			String reportStylesXml = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStylesXml);
		} else {
			html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		}
		// A missing template returns false before any response is sent or file written.
		if (html == null) return false;

        companyInfo = core.getReceiptPrintSetup();
        if (companyInfo != null) {
            html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
            html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
            html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
            html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
            html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
            html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
        } else {
            html = Utility.replaceDataTag(html, "CompanyName", "");
            html = Utility.replaceDataTag(html, "CompanyAddress1", "");
            html = Utility.replaceDataTag(html, "CompanyAddress2", "");
            html = Utility.replaceDataTag(html, "CompanyCity", "");
            html = Utility.replaceDataTag(html, "CompanyState", "");
            html = Utility.replaceDataTag(html, "CompanyZip", "");
        }

		// Get Date the Report Was Run
		SimpleDateFormat titleFormat = new SimpleDateFormat(core.getWebServer().getDateFormat());
        String runTime = titleFormat.format(new Date());
        html = Utility.replaceDataTag(html, "DateRun", runTime);

		// Get Report Information
		String ranges = "";
        SimpleDateFormat rangeDate = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
        if (byReset) {
            // Dereferences reset, so setByReset must have been called with a non-null Reset when
            // byReset is true; the date branch likewise formats fromDate and thruDate.
            ranges = core.getLiteral("For Till") + " " + reset.till + " " + core.getLiteral("Sequence") + " " + reset.sequence;
        } else {
            ranges = core.getLiteral("From") + " " + rangeDate.format(fromDate) + " " + core.getLiteral("Through") + " " + rangeDate.format(thruDate);
        }
		html = Utility.replaceDataTag(html, "Range", ranges);

		// Report Headers
		String customerBlock = Utility.getDataBlockContents("CustomerBlock", html);
		html = Utility.replaceBlock(html, "DateFormat", "");
		html = Utility.replaceBlock(html, "CurrencyFormat", "");
		// The PriceFormat block's text is read as the DecimalFormat pattern before the block is
		// removed; a pattern such as "#,##0.00" would render 1234.5 as "1,234.50".
		String priceFormatString = Utility.getDataBlockContents("PriceFormat", html);
		html = Utility.replaceBlock(html, "PriceFormat", "");
		html = Utility.replaceBlock(html, "QuantityFormat", "");
		html = Utility.replaceBlock(html, "TaxableText", "");
		html = Utility.replaceBlock(html, "NontaxableText", "");

		// Report Contents
		int len = transactions.size();
		priceFormat = new DecimalFormat(priceFormatString);

        // Sum the account ("A") tenders of invoiced transactions per customer code, of the chosen customer only
        // when one is set.
        HashMap customersTable = new HashMap();
        for (int i = 0; i < len; i++) {
            Transaction thisTransaction = (Transaction) transactions.get(i);
            if (!customerCode.isEmpty() && !customerCode.equals(thisTransaction.customerCode)) {
                continue;
            }
            // Transactions without an invoice date or without tenders add nothing, even when they
            // match the customer filter.
            if (thisTransaction.dateInvoiced != null && thisTransaction.tendering != null && thisTransaction.tendering.size() > 0) {
                for (int t = 0; t < thisTransaction.tendering.size(); t++) {
                    Tender thisTender = (Tender) thisTransaction.tendering.get(t);
                    if (thisTender.type.equals("A")) {
                        CustomerBalance thisCustomerBalance = (CustomerBalance) customersTable.get(thisTransaction.customerCode);
                        if (thisCustomerBalance == null) {
                            thisCustomerBalance = new CustomerBalance(thisTransaction.customerCode);
                        }
                        thisCustomerBalance.amount += thisTender.amount;
                        // Storing again after adding is what inserts a new balance; for an
                        // existing one it is a no-op. Two transactions for one customer with A
                        // tenders of 20.00 and 30.00 leave a balance of 50.00.
                        customersTable.put(thisTransaction.customerCode, thisCustomerBalance);
                    }
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        String thisCustomerBlock;
        CustomerBalance thisCustomerBalance;
        // HashMap values come back in no defined order, so rows are not sorted by customer code.
        ArrayList customersList = new ArrayList(customersTable.values());
        int len2 = customersList.size();
        for (int i = 0; i < len2; i++) {
            thisCustomerBlock = customerBlock;
            thisCustomerBalance = (CustomerBalance) customersList.get(i);
            thisCustomerBlock = Utility.replaceDataTag(thisCustomerBlock, "Code", thisCustomerBalance.customerCode);
            // One customer lookup per row; the name cell is first and last name joined by a space.
            Customer customer = core.getCustomerByCode(thisCustomerBalance.customerCode);
            thisCustomerBlock = Utility.replaceDataTag(thisCustomerBlock, "Name", customer.first + " " + customer.last);
            thisCustomerBlock = Utility.replaceDataTag(thisCustomerBlock, "Balance", priceFormat.format(thisCustomerBalance.amount));
            sb.append(thisCustomerBlock);
        }

		// Customer Rows
		html = Utility.replaceBlock(html, "CustomerBlock", sb.toString());

		// Nothing in this method adds to errors, so the Errors tag is always cleared.
		html = Utility.replaceDataTag(html, "Errors", errors);

		// In display mode the response goes out before the file is written; the file is written in
		// both modes.
		if (!export) {
			core.getWebServer().sendHtmlResponse(socket, html, true, true);
		}

		reportFileName = core.getWebServer().getReportPath() + template + ".html";
		if (export) {
			reportFileName = core.getWebServer().getReportPath() + template + ".xml";
		}
        try {
            Utility.writeXml(reportFileName, html);
        } catch (IOException ex) {
            // A write failure is handed to the core, yet the method still returns true.
            core.raiseException(ex);
        }
		return true;
	}

    /**
     * Accumulator for one customer code; amount starts at 0.0 and grows by each matching tender.
     */
    class CustomerBalance {
        String customerCode;
        double amount;
        public CustomerBalance(String customerCode) {
            this.customerCode = customerCode;
        }
    }
}

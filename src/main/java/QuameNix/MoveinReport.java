/*
 * Builds a zip of fixed-width accounting export files from the point-of-sale transactions in a
 * date range. The caller sets the range with setByReset or setByDates, then calls initialize and
 * loadData, then getReportHtml. loadData reads the accounts, the VAT rate and the transactions,
 * sorted by till and then by sequence. getReportHtml turns them into JournalLine rows, either one
 * set per transaction or one set per till and sequence for cash sales, and collects the customers
 * they name. It writes the rows, the customers and a field-position file for each into one zip
 * with addFileToZip.
 */
package QuameNix;

import AccuServerBase.ReportObject;
import AccuServerBase.ServerCore;

import QuameNix.Controllers.ServerConfigurationController;

import POSDataObjects.CompanySetupInfo;
import POSDataObjects.Customer;
import POSDataObjects.Item;
import POSDataObjects.LineItem;
import POSDataObjects.POSDataContainer;
import POSDataObjects.Reset;
import POSDataObjects.Tender;
import POSDataObjects.TenderCode;
import POSDataObjects.Transaction;
import POSDataObjects.TransactionReportOptions;
import POSDataObjects.ValueAddedTax;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MoveinReport implements ReportObject {
	private ServerCore core;
	/**
	 * Six-digit dates used by toMoveInDatLine. The slash-separated format below is used by
	 * toMoveInDocLine.
	 */
	private SimpleDateFormat dateFormatMovinDat = new SimpleDateFormat("ddMMyy");
	private SimpleDateFormat dateFormatMovinDoc = new SimpleDateFormat("dd/MM/yyyy");
	private String tenderSummaryAccount;
	/**
	 * Rebuilt at the start of each getReportHtml and filled only by addJournalLines; it becomes
	 * movein.doc in the order the rows were added.
	 */
	private Vector<JournalLine> summaryLines;
	private String cashSalesAccount;
	private String vatGlAccount;
	/**
	 * A fraction, not a percent: a stored rate of 17 gives 0.17. It stays 0 if loadData finds no
	 * matching VAT code, and then addJournalLines books each VAT total as all net.
	 */
	private double vatRate;
	private Timestamp fromDate;
	private Timestamp thruDate;
	private String reportFilename;
	private String reportsPath;
	private POSDataContainer resets;
	private POSDataContainer transactions;
	/**
	 * Set only from the module parameter in loadData, and false unless that parameter reads "true"
	 * in any case.
	 */
	private boolean summerizeCashSales;
	
	public MoveinReport() {
		// This is the default cash customer account unless loadData finds the module parameter
		// set.
		this.cashSalesAccount = "לקוחמזדמן";
	}
	
	/**
	 * Both the zip path and the folder path come from the web server's report path. The zip is
	 * always named movein.zip, so each run replaces the last.
	 */
	public void initialize(ServerCore core, Socket socket, boolean export) {
		this.core = core;
		
		AccuServerWebServerNew webserver = (AccuServerWebServerNew) core.getWebServer();
		reportFilename = webserver.getReportPath() + webserver.getPathSeparator() + "movein.zip";
		reportsPath = webserver.getReportPath() + webserver.getPathSeparator();
	}
	
	public void setByReset(Reset reset) {
		fromDate = reset.start;
		thruDate = reset.end;
	}
	
	public void setByDates(Timestamp fromDate, Timestamp thruDate) {
		this.fromDate = fromDate;
		this.thruDate = thruDate;
	}

	/**
	 * Needs fromDate and thruDate set first, because they become the query options. It must run
	 * before getReportHtml, which reads every field set here.
	 */
	public void loadData() {
		CompanySetupInfo companyInfo = core.getCompanySetup();
		tenderSummaryAccount = companyInfo.tenderSummaryAcct;
		vatGlAccount = companyInfo.vatGlAccount;
		
		// A module parameter replaces the value read above only when it is non-null, so a missing
		// parameter keeps the company-setup or constructor value.
		ServerConfigurationController serverConfig = new ServerConfigurationController(null, core, null, "", null);
		
		// These module parameters replace the company-setup VAT account read above and the default
		// cash customer account when they are set.
		String vatGlAccountString = serverConfig.getModuleParam("Settings", "HashavshevetVatGlAccount");
		if (vatGlAccountString != null)
			vatGlAccount = vatGlAccountString;
		String cashSalesAccountString = serverConfig.getModuleParam("Settings", "HashavshevetCashCustomerAccount");
		if (cashSalesAccountString != null)
			cashSalesAccount = cashSalesAccountString;
		String summerizeCashSalesString = serverConfig.getModuleParam("Settings", "HashavshevetSummerizeCashSales");
		
		if (summerizeCashSalesString != null)
			summerizeCashSales = summerizeCashSalesString.equalsIgnoreCase("true");
		
		POSDataContainer vatCodes = core.getVatCodes();
		// Each code that matches sets the rate, so if several match, the last one in the container
		// wins.
		for (int i = 0; i < vatCodes.size(); i++) {
			ValueAddedTax vatCode = (ValueAddedTax) vatCodes.get(i);
			
			if (vatCode.code.equals("מעמ"))
				vatRate = vatCode.rate / 100.0;
		}
		
		resets = core.getResets();
		TransactionReportOptions options = new TransactionReportOptions();
		
		options.fromDate = fromDate;
		options.thruDate = thruDate;
		resets.size();
		// Sorts the resets by start date in ascending order, because the comparator is built with
		// descending false.
		Collections.sort(resets, new SortResetByStartDate(false));
		transactions = core.getTransactionData(options);
		// The ordering by till and then sequence is what lets getReportHtml find a reset break by
		// comparing each transaction with the one before it.
		Collections.sort(transactions, new SortByTillSequence());
	}

	public String getReportFileName() {
		return this.reportFilename;
	}

	/**
	 * Writes the zip and returns true, or returns false after printing the stack trace if any step
	 * throws, including a failed zip write in addFileToZip.
	 */
	public boolean getReportHtml() {
		boolean success = false;
		
		try {
			this.summaryLines = new Vector<JournalLine>();
			Hashtable tenderTotals = new Hashtable();
			// Together with lastTill, this is the till and sequence of the cash group being
			// summed. It is 0 until the first cash transaction is summed, which keeps a break from
			// firing before any group exists.
			int lastSequence = 0;
			String lastTill = "";
			
			Hashtable incomeTotalExempt = new Hashtable();
			Hashtable incomeTotal = new Hashtable();
			POSDataContainer customers = new POSDataContainer();
			
			int transactionsCount = 0;
			
			for (int i = 0; i < this.transactions.size(); i++) {
				Transaction thisTransaction = (Transaction) this.transactions.get(i);
				// The total is rounded to two decimals and written back into the transaction. For
				// example, 0.004 becomes 0.00 and is then skipped by the near-zero test below.
				String transactionTotal = String.format("%.2f", thisTransaction.total);
				thisTransaction.total = Double.valueOf(transactionTotal);
				
				// Transactions with sequence 0, or with a rounded total between -0.01 and 0.01,
				// add no rows and no customer.
				if (thisTransaction.sequence == 0 || (thisTransaction.total <= 0.01 && thisTransaction.total >= -0.01))
					continue;
				
				// Without summarising, every remaining transaction gets its own rows through
				// addCustomerJournalLines. Its customer is collected only when the code is
				// non-empty and the lookup finds one.
				if (!this.summerizeCashSales) {
					if (thisTransaction.customerCode != null && !thisTransaction.customerCode.isEmpty()) {
						Customer customer = this.core.getCustomerByCode(thisTransaction.customerCode);
						
						if (customer != null)
							customers.add(customer);
					}
					
					addCustomerJournalLines(thisTransaction);
					continue;
				}
				
				// A break fires when the till or the sequence differs from the last cash group.
				// The group before it is flushed with the transaction count as its first
				// reference, and then the three totals are cleared for the next group.
				if (lastSequence != 0 && (lastSequence != thisTransaction.sequence || !lastTill.equals(thisTransaction.till))) {
					// Reset break
					addJournalLines(incomeTotal, incomeTotalExempt, tenderTotals, lastSequence, lastTill, transactionsCount, cashSalesAccount, "");
					
					// Reset counters:
					transactionsCount = 0;
					incomeTotalExempt.clear();
					incomeTotal.clear();
					tenderTotals.clear();
				}
				
				// Start tendering details
				transactionsCount++;
				int tendLen = thisTransaction.tendering.size();
				boolean hasAR = false, hasCP = false;
				
				for (int j = 0; j < tendLen; j++) {
					Tender thisTender = (Tender) thisTransaction.tendering.get(j);
					TenderCode tc = this.core.getTenderCode(thisTender.code);
					
					if (tc.tenderType.equals("A"))
						hasAR = true;
					else if (tc.tenderType.equals("Y"))
						hasCP = true;
				}
				
				// Any tender of type "A" or "Y" sends the whole transaction to per-transaction
				// rows. Its lines then stay out of the cash totals, and lastSequence and lastTill
				// are not updated for it.
				if (hasAR || hasCP) {
					addCustomerJournalLines(thisTransaction);
					
					Customer customer = this.core.getCustomerByCode(thisTransaction.customerCode);
					
					if (customer != null)
						customers.add(customer);
					
					continue;
				}
				
				for (int j = 0; j < tendLen; j++) {
					Tender thisTender = (Tender) thisTransaction.tendering.get(j);
					TenderCode tc = this.core.getTenderCode(thisTender.code);
					
					if (thisTender.status.equals("V"))
						continue;
					
					if (tc.tenderType.equals("A") || tc.tenderType.equals("Y"))
						continue;
					
					// Voided ("V") tenders are skipped. The others are summed per tender code, so
					// two tenders of the same code add up to one total.
					if (tenderTotals.get(thisTender.code) != null) {
						double thisTenderTotal = (Double) tenderTotals.get(thisTender.code);
						tenderTotals.put(thisTender.code, thisTenderTotal + thisTender.amount);
					}
					else
						tenderTotals.put(thisTender.code, thisTender.amount);
				}
				
				// Start line detail
				int lineItemsLen = thisTransaction.lineItems.size();
				// Voided lines are skipped. Each remaining line adds its gross amount to the
				// item's sales account, under the VAT map or the exempt map by tax code. A line
				// with any other tax code adds to neither map.
				for (int j = 0; j < lineItemsLen; j++) {
					LineItem thisLineItem = (LineItem) thisTransaction.lineItems.get(j);
					
					if (thisLineItem.status.equals("V"))
						continue;
					
					double thisItemTotal = thisLineItem.vatGross;
					Item thisItem = this.core.getItemByCode(thisLineItem.itemId);
					String glSalesAccount = thisItem.salesAccount;
					double total;
					
					if (thisLineItem.taxCode.equals("מעמ")) {
						if (incomeTotal.get(glSalesAccount) != null) {
							total = (Double) incomeTotal.get(glSalesAccount);
							incomeTotal.put(glSalesAccount, thisItemTotal + total);
						}
						else
							incomeTotal.put(glSalesAccount, thisItemTotal);
					}
					else if (thisLineItem.taxCode.equals("פטור")) {
						if (incomeTotalExempt.get(glSalesAccount) != null) {
							total = (Double) incomeTotalExempt.get(glSalesAccount);
							incomeTotalExempt.put(glSalesAccount, thisItemTotal + total);
						}
						else
							incomeTotalExempt.put(glSalesAccount, thisItemTotal);
					}
				}
				
				lastSequence = thisTransaction.sequence;
				lastTill = thisTransaction.till;
			}
			
			// Flushes the last cash group. If there was none, lastSequence is 0 and all three maps
			// are empty, so addJournalLines adds no rows.
			if (this.summerizeCashSales)
				addJournalLines(incomeTotal, incomeTotalExempt, tenderTotals, lastSequence, lastTill, transactionsCount, cashSalesAccount, "");
			
			Hashtable files = new Hashtable();
			StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < this.summaryLines.size(); i++)
				sb.append(this.summaryLines.get(i).toMoveInDocLine());
			
			files.put("movein.doc", sb.toString());
			// Each .prm text gives the start and end column of every field in the matching data
			// file. The widths come from the record-length arrays below.
			files.put("movein.prm", generatePrm(getMovinPrmRecordsLen()));
			sb.setLength(0);
			
			for (int i = 0; i < customers.size(); i++) {
				Customer customer = (Customer) customers.get(i);
				sb.append(toHeshInDatLine(customer));
			}
			
			// The cash customer row is always appended after the collected customers, even when no
			// cash sale occurred.
			sb.append(getCashCustomerLine());
			files.put("heshin.dat", sb.toString());
			files.put("heshin.prm", generatePrm(getHeshinPrmRecordsLen()));
			
			this.addFileToZip(files);
			success = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Builds the rows for a single transaction. The invoice number is its first reference, and its
	 * customer, or the cash account when the code is empty, is the account credited for the income
	 * and debited for the tenders.
	 */
	private void addCustomerJournalLines(Transaction thisTransaction) {
		Hashtable tenderTotals = new Hashtable();
		Hashtable incomeTotalExempt = new Hashtable();
		Hashtable incomeTotal = new Hashtable();
		int tendLen = thisTransaction.tendering.size();

		String customerAccount = thisTransaction.customerCode;
		if (customerAccount == null || customerAccount.isEmpty())
			customerAccount = this.cashSalesAccount;
		
		String tenderType = "";
		
		for (int j = 0; j < tendLen; j++) {
			Tender thisTender = (Tender) thisTransaction.tendering.get(j);
			TenderCode tc = this.core.getTenderCode(thisTender.code);
			
			if (thisTender.status.equals("V"))
				continue;
			
			// Tenders of type "A" and "Y" are kept out of the tender totals. That leaves the
			// amount they cover as a balance on the customer account, and the last such type seen
			// is kept in tenderType.
			if (tc.tenderType.equals("A") || tc.tenderType.equals("Y")) {
				tenderType = tc.tenderType;
				continue;
			}
			
			if (tenderTotals.get(thisTender.code) != null) {
				double thisTenderTotal = (Double) tenderTotals.get(thisTender.code);
				tenderTotals.put(thisTender.code, thisTenderTotal + thisTender.amount);
			}
			else
				tenderTotals.put(thisTender.code, thisTender.amount);
		}
		
		// Start line detail
		int lineItemsLen = thisTransaction.lineItems.size();
		
		for (int j = 0; j < lineItemsLen; j++) {
			LineItem thisLineItem = (LineItem) thisTransaction.lineItems.get(j);
			
			if (thisLineItem.status.equals("V"))
				continue;
			
			double thisItemTotal = thisLineItem.vatGross;
			Item thisItem = this.core.getItemByCode(thisLineItem.itemId);
			String glSalesAccount = thisItem.salesAccount;
			double total;
			
			if (thisLineItem.taxCode.equals("מעמ")) {
				if (incomeTotal.get(glSalesAccount) != null) {
					total = (Double) incomeTotal.get(glSalesAccount);
					incomeTotal.put(glSalesAccount, thisItemTotal + total);
				}
				else
					incomeTotal.put(glSalesAccount, thisItemTotal);
			}
			else if (thisLineItem.taxCode.equals("פטור")) {
				if (incomeTotalExempt.get(glSalesAccount) != null) {
					total = (Double) incomeTotalExempt.get(glSalesAccount);
					incomeTotalExempt.put(glSalesAccount, thisItemTotal + total);
				}
				else
					incomeTotalExempt.put(glSalesAccount, thisItemTotal);
			}
		}
		
		addJournalLines(incomeTotal, incomeTotalExempt, tenderTotals, thisTransaction.sequence, thisTransaction.till, thisTransaction.invoice, customerAccount, tenderType);
	}

	/**
	 * Adds one row for each account in each map, in the Hashtable's own key order. Every row takes
	 * its dates from the reset that getReset returns for the till and sequence.
	 */
	private void addJournalLines(Hashtable incomeTotal, Hashtable incomeTotalExempt,
		Hashtable tenderTotals, int lastSequence, String lastTill, long ref1, String customerAccount, String tenderType) {
		
		Enumeration<String> accounts = incomeTotal.keys();
		
		while (accounts.hasMoreElements()) {
			String thisAccount = accounts.nextElement();
			double thisTotal = (Double) incomeTotal.get(thisAccount);
			JournalLine summary = new JournalLine();
			
			summary.reference1 = ref1;
			Reset reset = this.core.getReset(lastTill, lastSequence);
			summary.reference1Date = reset.start;
			summary.reference2 = lastSequence;
			summary.dateEntered = reset.start;
			summary.details = "הכ.חייבות ";
			summary.details += " Z" + lastSequence + " " + lastTill;
			summary.debitAccount1 = thisAccount;
			summary.debitAccount2 = vatGlAccount;
			// Splits the gross into net and VAT. With a gross of 117 and a rate of 0.17, the net
			// debit is 100, the VAT debit is 17, and the customer credit is 117.
			summary.debitTotal1 = thisTotal / (1 + vatRate);
			summary.debitTotal2 = summary.debitTotal1 * vatRate;
			summary.creditAccount1 = customerAccount;
			summary.creditTotal1 = thisTotal;
			summaryLines.add(summary);
		}
		
		accounts = incomeTotalExempt.keys();
		
		while (accounts.hasMoreElements()) {
			String thisAccount = accounts.nextElement();
			double thisTotal = (Double) incomeTotalExempt.get(thisAccount);
			JournalLine summary = new JournalLine();
			
			summary.reference1 = ref1;
			Reset reset = this.core.getReset(lastTill, lastSequence);
			summary.reference1Date = reset.start;
			summary.reference2 = lastSequence;
			summary.dateEntered = reset.start;
			summary.details = "הכ. פטורות";
			summary.details += " Z" + lastSequence + " " + lastTill;
			summary.debitAccount1 = thisAccount;
			// Exempt income has no VAT part, so the whole amount is both the single debit and the
			// credit.
			summary.debitTotal1 = thisTotal;
			summary.creditAccount1 = customerAccount;
			summary.creditTotal1 = thisTotal;
			summaryLines.add(summary);
		}
		
		Enumeration<String> tenderCodes = tenderTotals.keys();
		
		while (tenderCodes.hasMoreElements()) {
			String thisTenderCode = tenderCodes.nextElement();
			double thisTotal = (Double) tenderTotals.get(thisTenderCode);
			TenderCode tender = this.core.getTenderCode(thisTenderCode);
			JournalLine summary = new JournalLine();
			
			summary.moveType = "";
			summary.reference1 = ref1;
			Reset reset = this.core.getReset(lastTill, lastSequence);
			summary.reference1Date = reset.start;
			summary.reference2 = lastSequence;
			summary.dateEntered = reset.start;
			summary.details = "Z" + lastSequence + " " + lastTill + " ";
			summary.details += tender.description;
			// Tender rows turn the other way: the customer account is debited and the tender
			// code's GL account is credited with the same total.
			summary.debitAccount1 = customerAccount;
			summary.debitTotal1 = thisTotal;
			summary.creditAccount1 = tender.glAccount;
			summary.creditTotal1 = thisTotal;
			summaryLines.add(summary);
		}
	}
	
	class SortResetByStartDate implements Comparator {
		private boolean descending;

		public SortResetByStartDate(boolean descending) {
			this.descending = descending;
		}

		/**
		 * A null start date on either side counts as equal, so those resets keep no set place in
		 * the sort.
		 */
		public int compare(Object obj1, Object obj2) {
			Reset reset1 = (Reset) obj1;
			Reset reset2 = (Reset) obj2;
			
			if (reset1.start == null || reset2.start == null)
				return 0;
			
			if (this.descending)
				return reset2.start.compareTo(reset1.start);
			else
				return reset1.start.compareTo(reset2.start);
		}
	}

	class SortByTillSequence implements Comparator {
		/**
		 * Orders by the till string first, then by the sequence number, and returns -1, 0 or 1 for
		 * the sequence.
		 */
		public int compare(Object obj1, Object obj2) {
			Transaction trans1 = (Transaction) obj1;
			Transaction trans2 = (Transaction) obj2;
			
			int compareResult = trans1.till.compareTo(trans2.till);
			
			if (compareResult != 0)
				return compareResult;
			
			if (trans1.sequence > trans2.sequence)
				return 1;
			else if (trans1.sequence < trans2.sequence)
				return -1;
			else
				return 0;
		}
	}
	
	// One fixed-width journal entry row of the movein export
	class JournalLine {
		String moveType = "";
		long reference1;
		Timestamp reference1Date;
		int reference2;
		Timestamp dateEntered;
		String currencyCode = "";
		String pricingCode = "";
		String details = "";
		String creditAccount1;
		String creditAccount2 = "";
		String debitAccount1;
		String debitAccount2 = "";
		double creditTotal1;
		double creditTotal2;
		double debitTotal1;
		double debitTotal2;
		double foreignCurrencyCreditTotal1;
		double foreignCurrencycreditTotal2;
		double foreignCurrencydebitTotal1;
		double foreignCurrencydebitTotal2;
		String reference3Date = "";
		String reference3 = "";
		String quantity = "";
		String file = "";
		String moreDetails = "";
		String moreDetails2 = "";
		String branch = "";
		String taxId = "";
		
		/**
		 * Builds a narrower row than toMoveInDocLine: six-digit dates, a fixed "$" currency field,
		 * 22-character details with spaces turned into underscores, 8-character accounts and
		 * three-decimal totals. The foreign-currency fields are appended as raw doubles.
		 */
		String toMoveInDatLine() {
			String line = "";
			
			line += String.format("%1$-3s", moveType);
			line += String.format("%1$-5s", reference1);
			line += String.format("%1$-6s", dateFormatMovinDat.format(reference1Date));
			line += String.format("%1$-5s", reference2);
			
			line += String.format("%1$-6s", dateFormatMovinDat.format(dateEntered));
			line += String.format("%1$-3s", "$");
			
			if (details.length() > 22)
				details = details.substring(0, 21);
			
			line += String.format("%1$-22s", details.replaceAll(" ", "_"));
			line += String.format("%1$-8s", limitStringLength(creditAccount1, 8));
			line += String.format("%1$-8s", limitStringLength(creditAccount2, 8));
			line += String.format("%1$-8s", limitStringLength(debitAccount1, 8));
			line += String.format("%1$-8s", limitStringLength(debitAccount2, 8));
			
			line += String.format("%1$-12s", String.format("%.3f", creditTotal1));
			line += String.format("%1$-12s", String.format("%.3f", creditTotal2));
			line += String.format("%1$-12s", String.format("%.3f", debitTotal1));
			line += String.format("%1$-12s", String.format("%.3f", debitTotal2));
			line += String.format("%1$-12s", foreignCurrencyCreditTotal1);
			line += String.format("%1$-12s", foreignCurrencycreditTotal2);
			line += String.format("%1$-12s", foreignCurrencydebitTotal1);
			line += String.format("%1$-12s", foreignCurrencydebitTotal2);
			line += "\r\n";
			
			return line;
		}
		
		/**
		 * The widths of 3, 9, 9, 10, 10, 50, four of 15 and four of 12 match the non-zero entries
		 * of getMovinPrmRecordsLen in order, giving a 199-character row before the line break.
		 * Totals are padded to 12 characters, not cut.
		 */
		String toMoveInDocLine() {
			String line = "";
			
			line += String.format("%1$-3s", moveType);
			line += String.format("%1$-9s", reference1);
			line += String.format("%1$-9s", reference2);
			line += String.format("%1$-10s", dateFormatMovinDoc.format(reference1Date));
			line += String.format("%1$-10s", dateFormatMovinDoc.format(dateEntered));
			
			line += String.format("%1$-50s", limitStringLength(details, 50));
			line += String.format("%1$-15s", limitStringLength(creditAccount1, 15));
			line += String.format("%1$-15s", limitStringLength(creditAccount2, 15));
			line += String.format("%1$-15s", limitStringLength(debitAccount1, 15));
			line += String.format("%1$-15s", limitStringLength(debitAccount2, 15));
			
			line += String.format("%1$-12s", String.format("%.2f", creditTotal1));
			line += String.format("%1$-12s", String.format("%.2f", creditTotal2));
			line += String.format("%1$-12s", String.format("%.2f", debitTotal1));
			line += String.format("%1$-12s", String.format("%.2f", debitTotal2));
			line += "\r\n";
			
			return line;
		}
	}
	
	/**
	 * The widths match the fields of getHeshinPrmRecordsLen in order. After them come the 101
	 * characters that recordsLen[0] counts: email, fax, state and the VAT flag, for 357 characters
	 * in all.
	 */
	String toHeshInDatLine(Customer customer) {
		String line = "";
		
		line += String.format("%1$-15s", limitStringLength(customer.code, 15));
		String name = customer.first + " " + customer.last;
		line += String.format("%1$-50s", limitStringLength(name.trim(), 50));
		line += String.format("%1$-30s", limitStringLength(customer.phone, 30));
		String address = customer.address1;
		
		// The second address line is added after a comma only when it is non-empty, and the result
		// is trimmed before it is cut to 50 characters.
		if (!customer.address2.isEmpty())
			address += ", " + customer.address2;
		
		line += String.format("%1$-50s", limitStringLength(address.trim(), 50));
		line += String.format("%1$-20s", limitStringLength(customer.city, 20));
		line += String.format("%1$-5s", limitStringLength(customer.zip, 5));
		line += String.format("%1$-50s", limitStringLength(customer.note, 50));
		line += String.format("%1$-12s", String.format("%.3f", customer.creditLimit));
		line += String.format("%1$-12s", String.format("%.3f", customer.balance));
		// The discount is written as a percent: 0.05 becomes "5.000".
		line += String.format("%1$-12s", String.format("%.3f", customer.discountPercent * 100.0));
		line += String.format("%1$-50s", limitStringLength(customer.email, 50));
		line += String.format("%1$-30s", limitStringLength(customer.fax, 30));
		line += String.format("%1$-20s", limitStringLength(customer.state, 20));
		
		String exemptVat = "0";
		
		// The flag is "1" only when the customer's tax code is the same string that loadData
		// matches for the VAT rate.
		if (customer.taxCode.equals("מעמ"))
			exemptVat = "1";
		
		line += String.format("%1$-1s", exemptVat);
		line += "\r\n";
		
		return line;
	}
	
	String getCashCustomerLine() {
		// Only the code and the first name are set. Every other field this row reads keeps the
		// value a new Customer holds.
		Customer customer = new Customer();
		
		customer.code = cashSalesAccount;
		customer.first = "לקוח מזדמן";
		
		return toHeshInDatLine(customer);
	}
	
	// Builds the field start/end positions from the record lengths, starting at index 2. Index 0
	// is the width written after the last declared field, which the record length counts and no
	// field reads.
	String generatePrm(int[] recordsLen) {
		// For the movein array this gives "1 3", "4 12" and "13 21", then "0 0" for indices 7 and
		// 8, and "188 199" for the last total. The header is then 200 + 0 + 1 = 201.
		String text = "";
		int position = 1;
		
		for (int i = 2; i < recordsLen.length; i++) {
			// A zero length writes "0 0" and leaves the position unchanged, so the fields after it
			// keep running on without a gap.
			if (recordsLen[i] != 0) {
				text += position;
				position += recordsLen[i] - 1;
				text += " " + position + "\r\n";
				position++;
			}
			else
				text += "0 0\r\n";
		}
		
		// The header line is put before the field lines. For heshin, the position after the
		// discount is 257, and 257 + 101 + 1 = 359.
		position += recordsLen[0] + 1;
		text = position + "\r\n" + text;
		
		return text;
	}
	
	int[] getHeshinPrmRecordsLen() {
		// Indices not set here stay 0 and come out as "0 0" lines. They run up to index 69, which
		// gives 68 field lines.
		int[] recordsLen = new int[70];
		
		recordsLen[2] = 15; // code
		recordsLen[3] = 50; // company name
		
		recordsLen[6] = 30; // Phone
		recordsLen[7] = 50; // address
		
		recordsLen[9] = 20; // city
		recordsLen[10] = 5; // zip code
		
		recordsLen[13] = 50; // notes
		
		// credit limit
		recordsLen[20] = 12;
		
		// balance
		recordsLen[22] = 12;
		recordsLen[24] = 12; // discount
		recordsLen[0] = 50 + 30 + 20 + 1; // email, fax, state and VAT flag, after the discount
		
		return recordsLen;
	}
	
	int[] getMovinPrmRecordsLen() {
		// Indices 7 and 8 are set to 0 on purpose, so they print "0 0" between the dates and the
		// details, which match the doc row's layout.
		int[] recordsLen = new int[35];
		
		recordsLen[2] = 3; // transaction type
		recordsLen[3] = 9; // reference
		recordsLen[4] = 9; // second reference
		recordsLen[5] = 10; // date 1
		recordsLen[6] = 10; // date 2
		recordsLen[7] = 0;
		recordsLen[8] = 0;
		recordsLen[9] = 50; // details, header
		recordsLen[10] = 15; // main account
		recordsLen[11] = 15; // 2nd account
		recordsLen[12] = 15; // 3rd account
		recordsLen[13] = 15; // 4th account
		
		recordsLen[14] = 12;
		recordsLen[15] = 12;
		recordsLen[16] = 12;
		recordsLen[17] = 12;
		
		return recordsLen;
	}
	
	/**
	 * The length is actually in bytes, assuming one letter equals one byte.
	 */
	String limitStringLength(String text, int maxLength) {
		// Only cuts, never pads. The callers pad with String.format.
		if (text.length() > maxLength)
			text = text.substring(0, maxLength);
		
		return text;
	}
	
	/**
	 * Each key becomes an entry name and its value is written as that entry's bytes. The zip at
	 * reportFilename is overwritten, and an IOException is printed and then thrown again to
	 * getReportHtml.
	 */
	public void addFileToZip(Hashtable files) throws IOException {
		FileOutputStream fos = null;
		ZipOutputStream out = null;
		
		try {
			File f = new File(reportFilename);
			fos = new FileOutputStream(f);
			out = new ZipOutputStream(fos);
			
			for (Enumeration<String> fileNames = files.keys(); fileNames.hasMoreElements();) {
				String fileName = fileNames.nextElement();
				String text = (String) files.get(fileName);
				ZipEntry e = new ZipEntry(fileName);
				out.putNextEntry(e);
				// ISO8859_8 is a single-byte Hebrew character set, so each character written
				// becomes one byte, which the fixed widths depend on.
				byte[] data = text.getBytes("ISO8859_8");
				out.write(data, 0, data.length);
			}
			
			// putNextEntry closes the entry before it, so only the final entry needs an explicit
			// close. finish writes the zip's directory here, so that a failure to write it is thrown
			// too.
			out.closeEntry();
			out.finish();
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
			throw ex;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
		finally {
			try {
				out.close();
			}
			catch (IOException ex) {}
		}
	}
	
	/**
	 * Overwrites the file rather than appending, in the same character set as the zip entries. An
	 * IOException is swallowed, so the caller cannot tell whether the write worked.
	 */
	public void writeFileNoAppend(String fileName, String text) {
		Writer fw = null;
		
		try {
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, false), "ISO8859_8"));
			fw.write(text);
			fw.close();
		}
		catch (IOException ex) {}
		finally {
			try {
				if (fw != null)
					fw.close();
			}
			catch (IOException ex) {}
		}
	}
}

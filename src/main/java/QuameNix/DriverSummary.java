/*
 * Builds a per-driver delivery summary report from transaction data and writes it out as HTML or
 * XML. initialize supplies the server core, socket and export flag, and a setter picks a till
 * reset or a date range. loadData then collects the delivery orders and the list of drivers.
 * getReportHtml fills a template: for each driver it totals items, voids, tenders, tips and taxes
 * across that driver's orders into a repeated server block, then adds report-wide totals and
 * optional bar chart data. Unless exporting, the page is sent over the socket, and the result is
 * then written to a report file.
 */
package QuameNix;

import AccuServerBase.ServerCore;
import AccuServerBase.UserReportObject;
import AccuServerBase.Utility;

import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.POSDataContainer;
import POSDataObjects.ReceiptPrintSetup;
import POSDataObjects.Reset;
import POSDataObjects.Taxes;
import POSDataObjects.Tender;
import POSDataObjects.Transaction;
import POSDataObjects.TransactionReportOptions;
import POSDataObjects.User;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The calls are meant to run in order: initialize, a range setter, loadData, then getReportHtml,
 * since each relies on fields the one before it fills.
 */
public class DriverSummary implements UserReportObject
{
	ServerCore core = null;
	Socket socket = null;
	ReceiptPrintSetup companyInfo = null;
	/**
	 * Filled by loadData from core; replaced by an empty POSDataContainer when the query returns
	 * null, so later size and isEmpty calls have a list to work on.
	 */
	Vector transactions = null;
	/**
	 * Only delivery orders with a non-empty driver; getReportHtml matches them against
	 * driversList.
	 */
	Vector<Order> orders = new Vector<Order>();
	/**
	 * Only chooses the range text in the report header; loadData passes the dates and the reset to
	 * the query whatever this holds.
	 */
	boolean byReset = false;
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	Reset reset = null;
	String html = "";
	boolean export = false;
	/**
	 * Empty until getReportHtml sets it at its end.
	 */
	String reportFileName = "";
	String userName = "";
	boolean showGraphs = false;
	/**
	 * Driver ids, one filled server block per entry; filled by loadData.
	 */
	Vector<String> driversList = new Vector<String>();
	/**
	 * Read from core in initialize and compared with "IL" in getReportHtml to choose how lines
	 * split into taxable and nontaxable totals.
	 */
	private String countryCode;
	
	/**
	 * Base name for both the template file (".tml" when exporting, ".tmpl" otherwise) and the
	 * written report file.
	 */
	static final String template = "driver_summary";
	
	public void initialize(ServerCore core, Socket socket, boolean export) {
		this.core = core;
		this.socket = socket;
		this.export = export;
		// core is dereferenced here, so initialize must get a non-null core before any other
		// method runs.
		this.countryCode = core.getCountry();
	}	
	
	public String getReportFileName() {
		return reportFileName;
	}
	
	/**
	 * Leaves fromDate and thruDate as they were; they still go into the query built by loadData.
	 */
	public void setByReset(Reset thisReset) {
		reset = thisReset;
		byReset = true;
	}
	
	/**
	 * Range text then reads "From <fromDate> Through <thruDate>", formatted with the web server's
	 * date-time pattern.
	 */
	public void setByDates(Timestamp fromDate, Timestamp thruDate) {
		this.fromDate = fromDate;
		this.thruDate = thruDate;
		byReset = false;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public void setShowGraphs(boolean showGraphs) {
		this.showGraphs = showGraphs;
	}
	
	/**
	 * Fetches company info and transactions, keeps each delivery transaction's order if it has a
	 * driver, and builds the driver list; results are appended to orders and driversList.
	 */
	public void loadData() {
		TransactionReportOptions reportOptions;
		Transaction thisTransaction;
		Order thisOrder;
		int len, i;
		
		companyInfo = core.getReceiptPrintSetup();
		
		reportOptions = new TransactionReportOptions();
		reportOptions.fromDate = fromDate;
		reportOptions.thruDate = thruDate;
		reportOptions.reset = reset;
		reportOptions.userName = userName;
		// All four options go into one query, whichever range setter was called.
		transactions = core.getTransactionData(reportOptions);
		if (transactions == null) {
			transactions = new POSDataContainer();
		}
		len = transactions.size();
		for (i=0; i<len; i++) {
			thisTransaction = (Transaction)transactions.get(i);
			if (thisTransaction.delivery) {
				// The transaction number is narrowed to int for the order lookup; the order's line
				// items are then replaced by a new vector holding the transaction's lines, so item
				// totals come from the transaction.
				thisOrder = core.getOrder((int)thisTransaction.transaction, true);
				thisOrder.lineItems = new Vector<LineItem>(thisTransaction.lineItems);
				// Orders with an empty driver are dropped and never appear under any driver.
				if (!thisOrder.driver.isEmpty()) {
					orders.add(thisOrder);
				}
			}
		}
		// A named user reports only that driver; otherwise every user flagged isDriver gets a
		// block, even with no orders, which yields a block of zero totals.
		if (userName != null && !userName.isEmpty()) {
			driversList.add(userName);
		} else {
			POSDataContainer users = core.getUserList();
			if (users != null && !users.isEmpty()) {
				User thisUser;
				int size = users.size();
				for (int u = 0; u < size; u++) {
					thisUser = (User)users.get(u);
					if (thisUser.isDriver) {
						driversList.add(thisUser.id);
					}
				}
			}
		}				
	}
	
	/**
	 * Returns false only when the template cannot be loaded; otherwise returns true, even when
	 * writing the report file fails.
	 */
	public boolean getReportHtml() {
		SimpleDateFormat dateFormat = null;
		String dateFormatString;
		
		SimpleDateFormat titleFormat;
		String runTime;
		DecimalFormat currencyFormat = null;
		String currencyFormatString;
		DecimalFormat quantityFormat = null;
		String quantityFormatString;
		DecimalFormat priceFormat = null;
		String priceFormatString;
		
		Hashtable items;
		double itemQuantityTotal;
		double itemTotal;
		Hashtable tender;
		double tenderingTotal;
		Hashtable taxes;
		double taxTotal;
		Hashtable voids;
		double voidQuantityTotal;
		double voidTotal;
		int guestCount;
		double tipsTotal;
		double tipsPaid;
		double netCash;
		double taxable;
		String taxableString = "";
		double nonTaxable;
		String nontaxableString = "";
		int len, tenderLen, itemsLen, taxesLen, voidsLen;
		int checkCount;
		int creditCardCount;
		int debitCardCount;
		int l, n, x, t, v;
		String errors = "";
		Order thisOrder;
		LineItem thisLine;
		Summary thisSummary;
		Summary voidSummary;
		Summary thisVoid;
		Tender thisTender;
		Taxes thisTax;
		String thisServerBlock;
		StringBuilder typesText;
		StringBuilder serverText;
		StringBuilder tenderText;
		String thisTenderBlock;
		StringBuilder voidsText;
		StringBuilder taxesText;
		String thisTaxBlock;
		String thisItemTypeBlock;
		String thisVoidBlock;
		String serverBlock;
		String tenderBlock;
		String itemTypeBlock;
		String taxBlock;
		String voidBlock;
		Summary thisType;
		SimpleDateFormat rangeDate;
		String ranges;
		double reportTaxable = 0;
		double reportNontaxable = 0;
		double reportTax = 0;
		double autoGratuity = 0;
		double reportAutoGratuity = 0;
		double customerPayments;
		String driverId;
		int s, size;
		
		if (transactions == null || transactions.isEmpty()) {
			transactions = new Vector<Transaction>();
		}
		// The export flag picks the ".tml" template here and an ".xml" output file at the end.
		if (export) {
			html = core.getWebServer().getTemplateHtml(template + ".tml");
		} else {
			html = core.getWebServer().getTemplateHtml(template + ".tmpl");
		}
		if (html == null) {
			return false;
		}
		// The style block is inserted only for exports.
		if (export) {
			String reportStylesXml = core.getWebServer().getReportStylesXml();
			html = Utility.replaceDataTag(html,"ReportStylesBlock",reportStylesXml);			
		}
		
		titleFormat = new SimpleDateFormat(core.getWebServer().getDateFormat());
		runTime = titleFormat.format(new Date());
		html = Utility.replaceDataTag(html,"DateRun",runTime);
		ranges = "";
		rangeDate = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
		// For a reset with till 3 and sequence 12 the header reads "For Till 3 Sequence 12".
		if (byReset) {
			ranges = "For Till " + reset.till + " Sequence " + reset.sequence;
		} else {
			ranges = "From " + rangeDate.format(fromDate) + " Through " + rangeDate.format(thruDate);
		}
		html = Utility.replaceDataTag(html,"Range",ranges);
		// Each block is read as raw template text before any filling; TenderBlock, ItemTypeBlock,
		// VoidBlock and TaxBlock are later filled inside each copy of the server block, not in
		// html.
		serverBlock = Utility.getDataBlockContents("ServerBlock", html);
		tenderBlock = Utility.getDataBlockContents("TenderBlock", html);
		itemTypeBlock = Utility.getDataBlockContents("ItemTypeBlock", html);
		taxBlock = Utility.getDataBlockContents("TaxBlock", html);
		voidBlock = Utility.getDataBlockContents("VoidBlock", html);
		
		// Format strings and label texts live in the template; each is read first and then its
		// block removed, so it does not appear in the output.
		dateFormatString = Utility.getDataBlockContents("DateFormat", html);
		html = Utility.replaceBlock(html, "DateFormat", "");
		currencyFormatString = Utility.getDataBlockContents("CurrencyFormat", html);
		html = Utility.replaceBlock(html, "CurrencyFormat", "");
		priceFormatString = Utility.getDataBlockContents("PriceFormat", html);
		html = Utility.replaceBlock(html, "PriceFormat", "");
		quantityFormatString = Utility.getDataBlockContents("QuantityFormat", html);
		html = Utility.replaceBlock(html, "QuantityFormat", "");
		taxableString = Utility.getDataBlockContents("TaxableText", html);
		html = Utility.replaceBlock(html, "TaxableText", "");
		nontaxableString = Utility.getDataBlockContents("NontaxableText", html);
		html = Utility.replaceBlock(html, "NontaxableText", "");
		// Without company info the tags are still replaced with empty text so no placeholders are
		// left in the page.
		if (companyInfo != null) {
			html = Utility.replaceDataTag(html, "CompanyName", escapeMarkup(companyInfo.companyName));
			html = Utility.replaceDataTag(html, "CompanyAddress1", escapeMarkup(companyInfo.companyAddress1));
			html = Utility.replaceDataTag(html, "CompanyAddress2", escapeMarkup(companyInfo.companyAddress2));
			html = Utility.replaceDataTag(html, "CompanyCity", escapeMarkup(companyInfo.companyCity));
			html = Utility.replaceDataTag(html, "CompanyState", escapeMarkup(companyInfo.companyState));
			html = Utility.replaceDataTag(html, "CompanyZip", escapeMarkup(companyInfo.companyZip));
		} else {
			html = Utility.replaceDataTag(html, "CompanyName", "");
			html = Utility.replaceDataTag(html, "CompanyAddress1", "");
			html = Utility.replaceDataTag(html, "CompanyAddress2", "");
			html = Utility.replaceDataTag(html, "CompanyCity", "");
			html = Utility.replaceDataTag(html, "CompanyState", "");
			html = Utility.replaceDataTag(html, "CompanyZip", "");
		}
		dateFormat = new SimpleDateFormat(dateFormatString);
		currencyFormat = new DecimalFormat(currencyFormatString);
		quantityFormat = new DecimalFormat(quantityFormatString);
		priceFormat = new DecimalFormat(priceFormatString);
		
		// Report-wide sums, accumulated across all drivers.
		reportTaxable = 0;
		reportNontaxable = 0;
		reportTax = 0;
		len = orders.size();
		
		// Item total per driver for the bar chart; a driver id listed twice gets its totals added
		// together.
		Hashtable<String, Double> usersTable = new Hashtable<String, Double>();
		
		size = driversList.size();
		serverText = new StringBuilder();
		// Every per-driver tally and table is reset at the top of each pass, so no figures carry
		// over between drivers.
		for (s=0; s<size; s++) {
			driverId = driversList.get(s);
			thisServerBlock = serverBlock;
			items = new Hashtable();
			tender = new Hashtable();
			taxes = new Hashtable();
			voids = new Hashtable();
			itemQuantityTotal = 0;
			itemTotal = 0;
			tenderingTotal = 0;
			taxTotal = 0;
			voidQuantityTotal = 0;
			voidTotal = 0;
			guestCount = 0;
			tipsTotal = 0;
			tipsPaid = 0;
			netCash = 0;
			autoGratuity = 0;
			customerPayments = 0;
			creditCardCount = 0;
			debitCardCount = 0;
			checkCount = 0;

			for (t=0; t<len; t++) {
				thisOrder = orders.get(t);
				// Driver names match case-insensitively; every order is scanned once per driver.
				if (thisOrder.driver.compareToIgnoreCase(driverId) == 0) {
					guestCount += thisOrder.guestCount;
					itemsLen = thisOrder.lineItems.size();
					tenderLen = thisOrder.tenderings.size();
					taxesLen = thisOrder.taxAuthorities.size();
					
					for (l=0; l<itemsLen; l++) {
						thisLine = (LineItem)thisOrder.lineItems.get(l);
						// Items are grouped by itemType; a new Summary starts at zero quantity and
						// total.
						thisSummary = (Summary)items.get(thisLine.itemType);
						if (thisSummary == null) {
							thisSummary = new Summary();
						}
						thisSummary.name = thisLine.itemType;
						thisSummary.quantity += thisLine.quantity;
						thisSummary.total += thisLine.total;
						itemTotal += thisLine.total;
						itemQuantityTotal += thisLine.quantity;
						// Line totals go straight into the report-wide taxable and nontaxable sums
						// here, once per matching order line.
						if (countryCode.equals("IL")) {
							// In Israel, lines carrying the VAT tax code count as taxable
							if (thisLine.taxCode.equals("\u05de\u05e2\u05de")) {
								reportTaxable += thisLine.total;
							} else {
								reportNontaxable += thisLine.total;
							}
						} else {
							if (thisLine.taxable) {
								reportTaxable += thisLine.total;
							} else {
								reportNontaxable += thisLine.total;
							}
						}
						items.put(thisLine.itemType, thisSummary);
						// A vatGross beyond ±0.0001 is treated as set: with vatGross 11.70 and
						// total 10.00 the tax adds 1.70; otherwise vatTax1 plus vatTax2 is added.
						if (thisLine.vatGross < -0.0001 || thisLine.vatGross > 0.0001) 
						{
							taxTotal += (thisLine.vatGross - thisLine.total);
						} else {
							taxTotal += (thisLine.vatTax1 + thisLine.vatTax2);
						}
						// A void is any line with negative quantity whose itemId is not "Discount"
						// or "Disc" (case-insensitive); it still counts in the item totals above.
						if (thisLine.quantity < -0.0001 && 
							!thisLine.itemId.equalsIgnoreCase("Discount") &&
							!thisLine.itemId.equalsIgnoreCase("Disc")) {
							voidSummary = (Summary)voids.get(thisLine.itemType);
							if (voidSummary == null) {
								voidSummary = new Summary();
							}
							voidSummary.name = thisLine.itemType;
							voidSummary.quantity += thisLine.quantity;
							voidSummary.total += thisLine.total;
							voidTotal += thisLine.total;
							voidQuantityTotal += thisLine.quantity;
							voids.put(thisLine.itemType, voidSummary);
						}
					}
					
					for (n=0; n<tenderLen; n++) {
						thisTender = (Tender)thisOrder.tenderings.get(n);
						// Type "Y" amounts are negated into customerPayments and kept out of every
						// other tender tally.
						if (thisTender.type.equals("Y")) {
							customerPayments += (thisTender.amount * -1);
						} else {
							// Types "$" and "P" add to netCash unless the status is "A".
							if (thisTender.type.compareToIgnoreCase("$") == 0 || 
								thisTender.type.compareToIgnoreCase("P") == 0) 
							{
								if (thisTender.status.compareToIgnoreCase("A") != 0) {
									netCash +=thisTender.amount;
								}
							}
							// "C" and "D" count as credit cards and "B" as debit; each matching
							// tender counts once.
							if (thisTender.type.equals("C") || thisTender.type.equals("D")) {
								creditCardCount++;
							}
							if (thisTender.type.equals("B")) {
								debitCardCount++;
							}
							// With status "T", an amount of -5 adds 5 to tipsTotal; with status
							// "A", -8 adds 8 to both tipsTotal and autoGratuity; status "G" on a
							// "C" or "D" tender adds its amount to tipsPaid.
							if (thisTender.status.compareToIgnoreCase("G") == 0 && (thisTender.type.equals("C") || thisTender.type.equals("D"))) {
								tipsPaid += thisTender.amount;
							} else if (thisTender.status.compareToIgnoreCase("T") == 0) {
								tipsTotal += (thisTender.amount * -1);
							} else if (thisTender.status.compareToIgnoreCase("A") == 0) { //auto-gratuity
								tipsTotal += (thisTender.amount * -1); 
								autoGratuity += (thisTender.amount * -1);
							}
							// Status "A" tenders stay out of the per-description tender summary,
							// tenderingTotal and checkCount.
							if (thisTender.status.compareToIgnoreCase("A") != 0) {
								thisSummary = (Summary)tender.get(thisTender.description);
								if (thisSummary == null) {
									thisSummary = new Summary();
								}
								thisSummary.name = thisTender.description;
								thisSummary.total += thisTender.amount;
								tenderingTotal += thisTender.amount;
								tender.put(thisTender.description, thisSummary);
								// Only positive tenders not marked "V" or "G" count as checks.
								if (thisTender.amount > 0.0001 && !thisTender.status.equalsIgnoreCase("V") && !thisTender.status.equalsIgnoreCase("G")) {
									checkCount++;
								}
							}
						}
					}
					// Tax authority amounts add to taxTotal, which already holds the line-level
					// VAT from above.
					for (x=0; x<taxesLen; x++) {
						thisTax = (Taxes)thisOrder.taxAuthorities.get(x);
						thisSummary = (Summary)taxes.get(thisTax.authority);
						if (thisSummary == null) {
							thisSummary = new Summary();
						}
						thisSummary.name = thisTax.authority;
						thisSummary.total += thisTax.amount;
						taxTotal += thisTax.amount;
						taxes.put(thisTax.authority, thisSummary);
					}
				}
			}

			taxable = 0;
			nonTaxable = 0;
			// Hashtable values come back in no set order, so tender rows, like the item, void and
			// tax rows below, have no fixed order.
			ArrayList tenderList = new ArrayList(tender.values());
			tenderText = new StringBuilder();
			tenderLen = tenderList.size();
			for (n=0; n<tenderLen; n++) {
				thisTenderBlock = tenderBlock;
				Summary thisTenderSummary = (Summary)tenderList.get(n);
				thisTenderBlock = Utility.replaceDataTag(thisTenderBlock, "TenderName", escapeMarkup(thisTenderSummary.name));
				thisTenderBlock = Utility.replaceDataTag(thisTenderBlock, "TenderAmount", currencyFormat.format(thisTenderSummary.total));
				tenderText.append(thisTenderBlock);
			}
			thisServerBlock = Utility.replaceBlock(thisServerBlock, "TenderBlock", tenderText.toString());
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "TenderTotal", currencyFormat.format(tenderingTotal));
			// Average check is item total over guests, e.g. 120.00 over 4 guests gives 30.00; with
			// no guests the tag is blanked to avoid dividing by zero.
			if (guestCount > 0) {
				thisServerBlock = Utility.replaceDataTag(thisServerBlock, "AverageCheck", currencyFormat.format(itemTotal / guestCount));
			} else {
				thisServerBlock = Utility.replaceDataTag(thisServerBlock, "AverageCheck", "");
			}
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "CreditCardTips", currencyFormat.format(tipsPaid));
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "TotalCreditCardTips", currencyFormat.format(tipsTotal));
			// Other tips are all tips less card tips paid and auto-gratuity: 20.00 − 7.00 − 8.00
			// gives 5.00.
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "TotalOtherTips", currencyFormat.format(tipsTotal - tipsPaid - autoGratuity));
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "AutoGratuity", currencyFormat.format(autoGratuity));
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "NetCash", currencyFormat.format(netCash));

			ArrayList typesList = new ArrayList(items.values());
			typesText = new StringBuilder();
			itemsLen = typesList.size();
			for (t=0; t<itemsLen; t++) {
				thisItemTypeBlock = itemTypeBlock;
				thisType = (Summary)typesList.get(t);
				thisItemTypeBlock = Utility.replaceDataTag(thisItemTypeBlock, "ItemType", escapeMarkup(thisType.name));
				thisItemTypeBlock = Utility.replaceDataTag(thisItemTypeBlock, "ItemQuantity", quantityFormat.format(thisType.quantity));
				thisItemTypeBlock = Utility.replaceDataTag(thisItemTypeBlock, "ItemAmount", currencyFormat.format(thisType.total));
				typesText.append(thisItemTypeBlock);
			}
			thisServerBlock = Utility.replaceBlock(thisServerBlock, "ItemTypeBlock", typesText.toString());
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "ItemTotal", currencyFormat.format(itemTotal));
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "ItemQuantityTotal", quantityFormat.format(itemQuantityTotal));
			ArrayList voidsList = new ArrayList(voids.values());
			voidsText = new StringBuilder();
			voidsLen = voidsList.size();
			for (v=0; v<voidsLen; v++) {
				thisVoidBlock = voidBlock;
				thisVoid = (Summary)voidsList.get(v);
				thisVoidBlock = Utility.replaceDataTag(thisVoidBlock, "VoidItemType", escapeMarkup(thisVoid.name));
				thisVoidBlock = Utility.replaceDataTag(thisVoidBlock, "VoidItemQuantity", quantityFormat.format(thisVoid.quantity));
				thisVoidBlock = Utility.replaceDataTag(thisVoidBlock, "VoidItemAmount", currencyFormat.format(thisVoid.total));
				voidsText.append(thisVoidBlock);
			}
			thisServerBlock = Utility.replaceBlock(thisServerBlock, "VoidBlock", voidsText.toString());
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "VoidItemTotal", currencyFormat.format(voidTotal));
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "VoidItemQuantityTotal", quantityFormat.format(voidQuantityTotal));
			ArrayList taxList = new ArrayList(taxes.values());
			taxesText = new StringBuilder();
			taxesLen = taxList.size();
			for (x=0; x<taxesLen; x++) {
				thisTaxBlock = taxBlock;
				thisType = (Summary)taxList.get(x);
				thisTaxBlock = Utility.replaceDataTag(thisTaxBlock, "TaxAuthority", escapeMarkup(thisType.name));
				thisTaxBlock = Utility.replaceDataTag(thisTaxBlock, "TaxAmount", currencyFormat.format(thisType.total));
				taxesText.append(thisTaxBlock);
			}
			thisServerBlock = Utility.replaceBlock(thisServerBlock, "TaxBlock", taxesText.toString());
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "TaxTotal", currencyFormat.format(taxTotal));
			reportTaxable += taxable;
			reportNontaxable += nonTaxable;
			// Each driver's tax and auto-gratuity roll into the report totals printed after the
			// loop.
			reportTax += taxTotal;
			reportAutoGratuity += autoGratuity;
			
			// Guest and check counts are inserted as plain integers, without a format.
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "GuestCount", guestCount + "");
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "CheckCount", checkCount + "");
			thisServerBlock = Utility.replaceDataTag(thisServerBlock, "ServerId", escapeMarkup(driverId));
			serverText.append(thisServerBlock);
			
			// Adds to any earlier total for the same id, else starts one.
			if (usersTable.containsKey(driverId)) {
				double usersTotal = usersTable.get(driverId);
				usersTable.put(driverId, usersTotal + itemTotal);
			} else {
				usersTable.put(driverId, itemTotal);
			}
		}
		// Chart values use two decimals; with the absolute value taken below, -12.5 becomes
		// "12.50".
		DecimalFormat decimal = new DecimalFormat("#0.00;-#0.00");

		// The chart is filled only when graphs are asked for and at least one driver was
		// processed.
		if (showGraphs && usersTable != null && !usersTable.isEmpty()) {
		
			int colorCount = 0;
			String[] barColors = { "#6495ED" /* Light Blue */, "#DAA520" /* Golden Rod */,
					"#DC143C" /* Crimson */, "#2E8B57" /* Sea Green */, "#708090" /* Slate Gray */,
					"#8B4513" /* Saddle Brown */, "#000080" /* Navy */, "#3CB371" /* Medium Sea Green */,
					 "#FA8072" /* Salmon */, "#4B0082" /* Indigo */ };

			String userName;
			double userValue;
			String barColor;
			StringBuilder labels = new StringBuilder();
			StringBuilder fillColors = new StringBuilder();
			StringBuilder data = new StringBuilder();
			// Label, color and value are appended in the same pass, so the nth entry of each list
			// belongs to the same driver.
			Enumeration e = usersTable.keys();
			while (e.hasMoreElements()) {
				userName = (String) e.nextElement();
				userValue = usersTable.get(userName);
				if (labels.length()== 0) {
					labels.append("'" + escapeScriptString(userName) + "'");
				} else {
					labels.append(", '" + escapeScriptString(userName) + "'");
				}
				// The ten colors cycle: the eleventh driver reuses the first color.
				barColor = barColors[colorCount];
				if (fillColors.length() == 0) {
					fillColors.append("'" + barColor + "'");
				} else {
					fillColors.append(", '" + barColor + "'");
				}
				if (data.length() == 0) {
					data.append(decimal.format(Math.abs(userValue)));
				} else {
					data.append(", " + decimal.format(Math.abs(userValue)));
				}
				colorCount++;
				if (colorCount > barColors.length - 1) {
					colorCount = 0;
				}
			}

			// The fragment holds one labels list and one dataset with matching fill colors and
			// values, and is placed into the BarChartData tag.
			StringBuilder barChartData = new StringBuilder();
			barChartData.append("labels: [" + labels + "],\r\n");
			barChartData.append("datasets:\r\n");
			barChartData.append("[{\r\n");
			barChartData.append("  fillColor: [" + fillColors + "],\r\n");
			barChartData.append("  strokeColor: '#FFFFFF', \r\n");
			barChartData.append("  data: [" + data + "]\r\n");
			barChartData.append("}]");
			html = Utility.replaceDataTag(html, "BarChartData", barChartData.toString());
			// The display style tag shows or hides the chart area to match whether data was
			// supplied.
			html = Utility.replaceDataTag(html, "ShowChartData", "display: inline-block;");
		} else {
			html = Utility.replaceDataTag(html, "BarChartData", "");
			html = Utility.replaceDataTag(html, "ShowChartData", "display: none;");
		}
		// All driver blocks replace the one server block template in the page.
		html = Utility.replaceBlock(html, "ServerBlock", serverText.toString());
		html = Utility.replaceDataTag(html, "ReportTaxableTotal", currencyFormat.format(reportTaxable));
		html = Utility.replaceDataTag(html, "ReportNontaxableTotal", currencyFormat.format(reportNontaxable));
		html = Utility.replaceDataTag(html, "ReportTaxTotal", currencyFormat.format(reportTax));
		// The auto-gratuity of every driver, summed per pass like the tax. It also feeds ReportTotal below.
		html = Utility.replaceDataTag(html, "AutoGratuity", currencyFormat.format(reportAutoGratuity));
		// The grand total sums the four report figures: 100.00 taxable, 20.00 nontaxable, 8.00 tax
		// and 5.00 auto-gratuity give 133.00.
		html = Utility.replaceDataTag(html, "ReportTotal", currencyFormat.format(reportTaxable + reportNontaxable + reportTax + reportAutoGratuity));
		html = Utility.replaceDataTag(html, "Errors", errors);
		// Only the non-export path sends the page over the socket; both paths write a file.
		if (!export) {
			core.getWebServer().sendHtmlResponse(socket, html, true, true);
		}
		if (export) {
			// The file name is the report path plus "driver_summary.xml", or ".html" when not
			// exporting.
			reportFileName = core.getWebServer().getReportPath() + template + "." + "xml";
		} else {
			reportFileName = core.getWebServer().getReportPath() + template + "." + "html";
		}
		// A write failure goes to core.raiseException, and the method still returns true.
		try {
			Utility.writeXml(reportFileName, html);
		} catch(IOException ex) {
			core.raiseException(ex);
		}
		
		return true;
	}
	
	/**
	 * Replaces the five markup-special characters with entities, e.g. "A&B" becomes "A&amp;B";
	 * null passes through as null.
	 */
	private static String escapeMarkup(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	private static String escapeScriptString(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Running name, quantity and total for one group key; quantity is only used for item and void
	 * rows.
	 */
	class Summary
	{
		public String name = "";
		public double quantity = 0;
		public double total = 0;
	}
	
}

/*
 * Builds a periodic Z-out report, grouping each till's transactions by sequence and writing the
 * rows through HTML or XML templates. Call order matters: initialize, then setByReset or
 * setByDates, then loadData, then getReportHtml; getReportFileName returns the file written.
 * loadData fetches and sorts the transactions, picks the template and builds the tender code list
 * that every ReportLine is seeded from. getReportHtml writes the header, gathers one ReportLine
 * per till per sequence, and flushes each batch through addLinesToList when the sequence changes.
 * It then sorts the rows newest first, writes each one, folds it into summaryLine through
 * calculateSummary, and appends the summary and the footer.
 */
package QuameNix;

import AccuServerBase.ReportObject;
import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import AccuServerBase.WebServerBase;

import POSDataObjects.LineItem;
import POSDataObjects.POSDataContainer;
import POSDataObjects.ReceiptPrintSetup;
import POSDataObjects.Reset;
import POSDataObjects.Tender;
import POSDataObjects.TenderCode;
import POSDataObjects.Till;
import POSDataObjects.Transaction;
import POSDataObjects.TransactionReportOptions;
import POSDataObjects.ValueAddedTax;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ZOutPeriodic implements ReportObject
{
	/**
	 * Source of transactions, literals, tender codes, VAT records, tills and resets; every later
	 * method reads through it, so initialize must run first.
	 */
	ServerCore core = null;
	Socket socket = null;                                    
	ReceiptPrintSetup companyInfo = null;
	/**
	 * Filled in getReportHtml; addLinesToList walks tills in this order when moving pending lines
	 * into reportLines.
	 */
	Vector tills = null;

    /**
     * Country code from core; "IL" turns on the VAT-rate lookup, tip tracking and the tax-code
     * based taxable split in getReportHtml.
     */
    private String countryCode;

    boolean byReset = false;
	/**
	 * Query range, also printed as StartDate and EndDate in the header.
	 */
	Timestamp fromDate = null;
	Timestamp thruDate = null;
	/**
	 * Passed to the transaction query; only setByReset assigns it, so it stays null in a by-dates
	 * run on a fresh object.
	 */
	Reset reset = null;
	/**
	 * Whole template text; header, footer, report and summary blocks are cut out of it in
	 * getReportHtml.
	 */
	String html = "";
	
	/**
	 * True selects the .tml template and an .xml file and writes every tender cell, zeros
	 * included; false selects .tmpl and .html, skips zero tenders and puts the tender name into
	 * each cell.
	 */
	boolean export = true;
	/**
	 * Output path; the header write replaces the file's contents and every later write appends to
	 * it.
	 */
	String reportFileName = "";
	
	boolean hasCompReasons = false;
	
	boolean showGraphs = false;
	
	SimpleDateFormat dateFormat = null;
	SimpleDateFormat timeFormat = null;
	
	/**
	 * Always two decimals with a leading minus for negatives, e.g. 12.5 gives "12.50" and -3 gives
	 * "-3.00".
	 */
	DecimalFormat priceFormat = new DecimalFormat("#####0.00;-#####0.00");
	String[] weekDays = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
	
	//Transaction totals
	Till till = null;
	int noSaleCount = 0;
	/**
	 * Vector of Transaction objects from core, sorted ascending by sequence in loadData so that
	 * equal sequences sit next to each other.
	 */
	Vector transactions = null;
	/**
	 * Tender codes from core plus the "cct" and tips entries; each ReportLine seeds one
	 * TenderTotal per entry when it is built, so this must be filled before any ReportLine exists.
	 */
	POSDataContainer tenderCodesList;
	/**
	 * Template fragments for one report row and one tender cell inside it, cut once in
	 * getReportHtml and reused for every row by writeDayLines.
	 */
	String reportLineBlock, tenderDataBlock;
    WebServerBase webserver;
    /**
     * Running totals over all written rows, filled by calculateSummary and printed by
     * writeSummaryLine.
     */
    ReportLine summaryLine;
    /**
     * Finished per-till, per-sequence lines that addLinesToList moves here from the pending map.
     */
    ArrayList<ReportLine> reportLines;
	
	/**
	 * Base name of the template and of the output file; loadData adds the extension according to
	 * export.
	 */
	final static String template = "z_out_periodic";
	
    /**
     * Stores the core, the web server and the country code that every other method reads;
     * exportData chooses between XML and HTML output.
     */
    public void initialize(ServerCore server, Socket socket, boolean exportData)	
	{
		core = server;
		this.socket = socket;
		export = exportData;
        webserver = server.getWebServer();
        countryCode = core.getCountry();
	}

	//Used to run a report of one till reset: its start and end are the dates
	@Override
    public void setByReset(Reset resetObj)
    {
		// A by-reset run takes the range from the reset's own start and end, and also passes the
		// reset itself to the query.
		reset = resetObj;
		fromDate = resetObj.start;
		thruDate = resetObj.end;
		byReset = true;
	}

	//Used to run a by-dates report
	@Override
    public void setByDates(Timestamp from, Timestamp thru)
	{
		// Only the range is set; the reset field keeps whatever it held before.
		fromDate = from;
		thruDate = thru;
	}
	  
	/**
	 * Needs initialize and a range first. It queries transactions, orders them by sequence, loads
	 * the company info and formats, and picks the template and output file. It then rebuilds
	 * tenderCodesList with two extra entries at its end.
	 */
	public void loadData()
    {
        TransactionReportOptions reportOptions = new TransactionReportOptions();
        reportOptions.fromDate = this.fromDate;
        reportOptions.thruDate = this.thruDate;
        reportOptions.reset = reset;
        // The query takes both the range and the reset, which stays null for a by-dates run.
        transactions = core.getTransactionData(reportOptions);
        
        //Sort the transactions by sequence.
        Collections.sort(transactions, compareBySequence);		

        //Get the necessary HTML templates and tags.
        companyInfo = core.getReceiptPrintSetup();
		// This pattern comes from the web server and formats the header dates and each row's reset
		// start and end.
		dateFormat = new SimpleDateFormat(webserver.getDateTimeFormat());
		timeFormat = new SimpleDateFormat("HH:mm");
		
		// The export flag picks both the template extension and the output extension, so the two
		// always match.
		if (export)
		{
			html = webserver.getTemplateHtml(template + ".tml");
			reportFileName = webserver.getReportPath() + template + ".xml";
		}
		else
		{
			html = webserver.getTemplateHtml(template + ".tmpl");
			reportFileName = webserver.getReportPath() + template + ".html";
		}
		// A new container each load, so the two extra entries are added to this report's list
		// only.
		tenderCodesList = new POSDataContainer();
		tenderCodesList.addAll(core.getTenderCodesList());
		// Synthetic "cct" entry; getReportHtml adds every type "D" tender here as well as under
		// its own code.
		tenderCodesList.add(new TenderCode("cct", core.getLiteral("Credit Card Total"), "", "", "", false, 0.0, "", "", "", ""));
		// Tips column keyed by core's tips tender code, so tenders with that code total here.
		tenderCodesList.add(new TenderCode(core.getTipsTenderCode(), core.getLiteral("Tip"), "", "", "", false, 0.0, "", "", "", ""));
    }
	  
	/**
	 * Returns true only when at least one transaction has a nonzero sequence; only then are rows,
	 * the summary and the footer appended. Otherwise the file holds just the header. Needs
	 * loadData to have run, since html, dateFormat and tenderCodesList come from it.
	 */
	public boolean getReportHtml()
	{
		//Avoid a null pointer when no transactions were loaded.
		if (transactions == null)
			transactions = new Vector();		

		//Replace the data and labels in the header.
		String headerBlock = Utility.getDataBlockContents("HeaderBlock", html);

		// Cut out now, but appended only at the end of a run that found transactions.
		String footerBlock = Utility.getDataBlockContents("FooterBlock", html);



		// DateRun is the time of this call, while StartDate and EndDate come from the query range.
		headerBlock = Utility.replaceDataTag(headerBlock, "DateRun", dateFormat.format(new Timestamp(System.currentTimeMillis())));
		headerBlock = Utility.replaceDataTag(headerBlock, "StartDate", dateFormat.format(fromDate));
		headerBlock = Utility.replaceDataTag(headerBlock, "EndDate", dateFormat.format(thruDate));
		
		headerBlock = Utility.replaceDataTag(headerBlock, "From", core.getLiteral("From"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Through", core.getLiteral("Through"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Company Name", core.getLiteral("Company Name"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Start Time", core.getLiteral("Start Time"));
		headerBlock = Utility.replaceDataTag(headerBlock, "End Time", core.getLiteral("End Time"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Sequence", core.getLiteral("Sequence"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Till", core.getLiteral("Till"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Subtotal", core.getLiteral("Subtotal"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Vat Tax", core.getLiteral("Vat Tax"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Check Count", core.getLiteral("Check Count"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Avg Check Amount", core.getLiteral("Avg Check Amount"));
		headerBlock = Utility.replaceDataTag(headerBlock, "Total", core.getLiteral("Total"));

		// The tender name cell is taken from the header and also used to build the summary's
		// tender headings.
		String tenderNameBlock = Utility.getDataBlockContents("TenderNameBlock", headerBlock);
		String reportBlock = Utility.getDataBlockContents("ReportBlock", html);
		// ReportLine is nested in ReportBlock and TenderDataBlock is nested in ReportLine; both
		// are kept in fields for writeDayLines.
		reportLineBlock = Utility.getDataBlockContents("ReportLine", reportBlock);
		tenderDataBlock = Utility.getDataBlockContents("TenderDataBlock", reportLineBlock);

		String summaryBlock = Utility.getDataBlockContents("SummaryBlock", html);

		// replace in summary block:
		summaryBlock = Utility.replaceDataTag(summaryBlock, "Total", core.getLiteral("Total"));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "Avg Check Amount", core.getLiteral("Avg Check Amount"));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "Check Count", core.getLiteral("Check Count"));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "Subtotal", core.getLiteral("Subtotal"));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "Vat Tax", core.getLiteral("Vat Tax"));

		// Without company info the tags are still replaced, with empty strings, so the
		// placeholders do not reach the output.
		if (companyInfo != null)
		{
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", companyInfo.companyName);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", companyInfo.companyAddress1);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", companyInfo.companyAddress2);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", companyInfo.companyCity);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", companyInfo.companyState);
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", companyInfo.companyZip);
		}
		else
		{
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyName", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress1", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyAddress2", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyCity", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyState", "");
			headerBlock = Utility.replaceDataTag(headerBlock, "CompanyZip", "");
		}

		// Tender headings are built only for export; in HTML mode the block is replaced with an
		// empty string and the names appear inside each tender cell instead.
		StringBuilder tenderNamesToWrite = new StringBuilder();

		String block;
		// The loops run from the last entry down to the first, so the two entries appended in
		// loadData come out first, tips before the credit card total.
		int tenderCodesSize = tenderCodesList.size() - 1;		
		if (export)
		{
			for (int i = tenderCodesSize; i >= 0; --i)
			{
				block = tenderNameBlock;

				String tenderDescription = ((TenderCode)tenderCodesList.get(i)).description;
				tenderNamesToWrite.append(Utility.replaceDataTag(block, "TenderName", tenderDescription));	
			}
		}
		// The same heading text goes into the header and the summary, so both list tenders in the
		// same reversed order as the rows.
		headerBlock = Utility.replaceBlock(headerBlock, "TenderNameBlock", tenderNamesToWrite.toString());
		summaryBlock = Utility.replaceBlock(summaryBlock, "TenderNameBlock", tenderNamesToWrite.toString());

		// Replaces any earlier file contents; every later write in this class appends.
		webserver.writeFileNoAppend(reportFileName, headerBlock);

		tills = core.getTillsList();			

		//Transaction totals
		int tIndex, tSize = transactions.size();
		Transaction thisTransaction = null;
		ReportLine reportLine = null;

		summaryLine = new ReportLine();
		// The ReportLine constructor does not create vatTaxes, so the summary needs its own before
		// calculateSummary puts into it.
		summaryLine.vatTaxes = new Hashtable();			
		// Marks the first nonzero sequence, so the first transaction sets previousSequence instead
		// of causing a flush.
		boolean isSecondSequence = false;
		int previousSequence = 0, thisSequence = 0;
		
		// Pending lines keyed by till name, holding at most one line per till for the sequence now
		// being read.
		Map<String, ReportLine> linesByTill = new HashMap();
	    reportLines = new ArrayList();
		POSDataContainer vatRecords = core.getVatRecords();
        double vatRateIL = 0;
	    // For "IL", the rate of the VAT record whose code equals this literal is used; the last
	    // match wins, and with no match the rate stays 0, so the order split below books no VAT.
	    if (countryCode.equalsIgnoreCase("IL"))
        {
	        int len=vatRecords.size();
	        for (int i=0; i<len; i++)
	        {
	            ValueAddedTax tax = (ValueAddedTax)vatRecords.get(i);
	            if (tax.code.equals("מעמ"))
	                vatRateIL = tax.rate;
	        }
        }
		
		// Tip sums for "IL"; they are set back to zero at each new sequence and are not written to
		// the report.
		double tipsTotal = 0, tipsPaid = 0;
		boolean hasTransactions = false;
		
		for (tIndex = 0; tIndex < tSize; ++tIndex)
		{
			double taxable = 0;
			double nonTaxable = 0;
			double vatTax = 0;
			double vat1Total = 0, vat2Total = 0;
			double vatGrossTotal = 0;
			
			thisTransaction = (Transaction)transactions.get(tIndex);
			thisSequence = thisTransaction.sequence;
			
			// Transactions with sequence 0 are skipped entirely: they add no counts or totals and
			// do not set hasTransactions.
			if (thisSequence != 0)
			{
				hasTransactions = true;
				if (isSecondSequence == false)
				{
					previousSequence = thisSequence;
					isSecondSequence = true;		
				}
				
				// A new sequence means the previous one is finished: pending per-till lines are
				// moved to reportLines.
				if (previousSequence != thisSequence)
				{
					tipsPaid = 0;
					tipsTotal = 0;
					addLinesToList(linesByTill);
				}
				
				// The first transaction of a till in this sequence creates its line. A line that
				// addLinesToList left in the map is reused, so it keeps its totals and takes the
				// new sequence.
				reportLine = linesByTill.get(thisTransaction.till);
				if (reportLine == null)
				{
					reportLine = new ReportLine();
					linesByTill.put(thisTransaction.till, reportLine);
				}				
				
				// The subtotal sums transaction totals and the check count counts every
				// transaction in the sequence; neither looks at tender or item status.
				reportLine.subtotal += thisTransaction.total;
				reportLine.checkCount += 1;			
				reportLine.till = thisTransaction.till;				
				reportLine.sequence = thisSequence;
				
				if (reportLine.vatTaxes == null)
					reportLine.vatTaxes = new Hashtable();

				int i, tenderLen = thisTransaction.tendering.size();
				int lineItemsSize = thisTransaction.lineItems.size();
				boolean tipsAlreadyIncluded = false;

				for (i = 0; i < tenderLen; i++)
				{
					Tender thisTender = (Tender)thisTransaction.tendering.get(i);
					
					// Tenders with status "V" add to no total.
					if (!thisTender.status.equalsIgnoreCase("V"))
					{	
						// Each code in tenderCodesList already has a TenderTotal, put there by the
						// ReportLine constructor.
						TenderTotal tenderTotal = (TenderTotal)reportLine.tenderTotals.get(thisTender.code);
						tenderTotal.total += thisTender.amount;

						// Type "D" tenders also add to the synthetic "cct" entry of their till's line.
						if (thisTender.type.equalsIgnoreCase("D"))
							((TenderTotal)reportLine.tenderTotals.get("cct")).total += thisTender.amount;
						// A tip tender has status "T" and its amount is negated, so an amount of
						// -5 adds 5. tipsPaid also grows unless another, non-tip tender of type
						// "P" is found in the same transaction.
						if (countryCode.equalsIgnoreCase("IL")) 
						{
    						if (thisTender.status.equalsIgnoreCase("T"))
    						{
    						    // if tip was done on cash, there should be a cash tender as well
         						boolean hasCashTender = false;
    							int tt, numTenders = thisTransaction.tendering.size();
    						    for (tt = 0; tt < numTenders; tt++)
    						    {
    						        Tender thisOtherTender = (Tender)thisTransaction.tendering.get(tt);
    						        if (!thisOtherTender.status.equalsIgnoreCase("T") && thisOtherTender.type.equalsIgnoreCase("P"))
    						        {
    						            hasCashTender = true;
    						            break;
    						        }
    						    }
    						    tipsTotal += (thisTender.amount * (-1));
    						    if (!hasCashTender)
    						        tipsPaid += (thisTender.amount * (-1));
    						}
    					}
						
						// Tenders of types H, U, T or W are summed as orders under their tender
						// code, with the amount split into a net part and VAT.
						if ((thisTender.type.equalsIgnoreCase("H")) || (thisTender.type.equalsIgnoreCase("U")) || (thisTender.type.equalsIgnoreCase("T")) || (thisTender.type.equalsIgnoreCase("W"))) 
						{
							double tip = 0;
							boolean hasCashTip = false;
							
							OrdersSummary thisOrdersSummary = (OrdersSummary)reportLine.orders.get(thisTender.code);
							if (thisOrdersSummary == null)
								thisOrdersSummary = new OrdersSummary();

							// The tip is looked for only when there are several tenders and no
							// earlier order tender in this transaction has claimed it; the tip is
							// the absolute amount of the last tender with status "T".
							if ((tenderLen > 1) && !tipsAlreadyIncluded)
							{
								int k;
								for (k=0; k < tenderLen; k++)
								{
									Tender thisTender2 = (Tender)thisTransaction.tendering.get(k);
									if (thisTender2.status.equals("T"))
										tip = Math.abs(thisTender2.amount);
								}
							
								// If any tender outside the four order types is larger than the
								// tip, the tip counts as paid separately: hasCashTip is set and
								// the tip is not taken off the order amount.
								if (tip > 0)
								{
									// check if other tenders include something else except for a tip...
									for (k=0; k < tenderLen; k++)
									{
										Tender thisTender2 =(Tender)thisTransaction.tendering.get(k);
										if (!(thisTender2.type.equals("U") || thisTender2.type.equals("T") || thisTender2.type.equals("W") || thisTender2.type.equalsIgnoreCase("H")) && thisTender2.amount > tip)
											hasCashTip = true;
									}	
								}
							}
							
							// Example: with rate 17, a tender of 127 and a tip of 10 give an
							// amount of 117, a subTotal of 11700 / 117 = 100 and VAT of 17. With
							// rate 0 the subTotal equals the amount and VAT is 0.
							double amount = hasCashTip ? thisTender.amount : thisTender.amount - tip;
							double subTotal = amount * 100 / (100 + vatRateIL);
							double vatAmount = amount - subTotal;
							thisOrdersSummary.subTotal += subTotal;
							thisOrdersSummary.vatAmount += vatAmount;
							thisOrdersSummary.description = thisTender.description;
							thisOrdersSummary.total += amount;								
							// The tip is added to at most one order tender per transaction,
							// because tipsAlreadyIncluded is set just below.
							if (tip > 0 && !hasCashTip && !tipsAlreadyIncluded)
								thisOrdersSummary.tips += tip;
							// Stored back because a new summary may have been created above, and
							// the orders map is keyed by tender code.
							reportLine.orders.put(thisTender.code, thisOrdersSummary);								    
								
							reportLine.orderSummary.subTotal += subTotal; 
							reportLine.orderSummary.vatAmount += vatAmount;
							reportLine.orderSummary.total += amount;
							if (tip > 0 && !hasCashTip && !tipsAlreadyIncluded)
								reportLine.orderSummary.tips += tip;
								
							if (tip > 0)
							    tipsAlreadyIncluded = true;	
						}						
					}
				}
				
				// Line items that are not voided feed the per-tax-code VatSummary and this
				// transaction's VAT figure.
				for (i=0; i < lineItemsSize; i++)
				{
					LineItem thisLineItem = (LineItem)thisTransaction.lineItems.get(i);
					if (!thisLineItem.status.equalsIgnoreCase("V"))
					{
						VatSummary vatSummary = (VatSummary)reportLine.vatTaxes.get(thisLineItem.taxCode);
						if (vatSummary == null)
							vatSummary = new VatSummary();
			
						vatSummary.vatCode = thisLineItem.taxCode;
						
						vatSummary.vatAmount += thisLineItem.vatTax1;
						vatSummary.total += thisLineItem.vatGross;
						// The net amount per tax code is the gross amount minus only vatTax1.
						vatSummary.subTotal += thisLineItem.vatGross - thisLineItem.vatTax1;
						if (vatRecords != null)
						{
							// A probe built from the item's tax code is looked up in the VAT
							// records; the description is copied only when a record is found.
							ValueAddedTax search = new ValueAddedTax(0, thisLineItem.taxCode, "", 0, 0, false);
							int pos = vatRecords.indexOf(search);
							if (pos >= 0)
							{
								ValueAddedTax thisVat = (ValueAddedTax)vatRecords.get(pos);
								if (thisVat != null)
									vatSummary.vatDescription = thisVat.description;
							}
						}

						reportLine.vatTaxes.put(thisLineItem.taxCode, vatSummary);
						
						// For "IL", the tax code alone decides taxable versus non-taxable; for
						// other countries the item's own taxable flag decides.
						if (countryCode.equals("IL"))
                            if (thisLineItem.taxCode.equals("מעמ"))
    							taxable += thisLineItem.total;
                            else
                                nonTaxable += thisLineItem.total;
						else // not Israel
						{
							if (thisLineItem.taxable)
								taxable += thisLineItem.total;
							else
								nonTaxable += thisLineItem.total;
						}
						vat1Total += thisLineItem.vatTax1;
						vat2Total += thisLineItem.vatTax2;
						vatGrossTotal += thisLineItem.vatGross;
						
						// A vatGross within ±0.0001 counts as zero. The VAT is then vatTax1 plus
						// vatTax2; otherwise it is gross minus total, e.g. 11.70 minus 10.00 gives
						// 1.70.
						if ((thisLineItem.vatGross < -0.0001) || (thisLineItem.vatGross > 0.0001))
						{
							vatTax += thisLineItem.vatGross - thisLineItem.total;
						}
						else
						{
							vatTax += thisLineItem.vatTax1 + thisLineItem.vatTax2;
						}
					}
				}
				// Adds this transaction's VAT to the till's line for the sequence.
				reportLine.vatTax += vatTax;

				// Updated after processing, so the next transaction's comparison sees whether the
				// sequence changed.
				previousSequence = thisSequence;
				
			}
		}
		
		// The loop flushes a sequence only when the next one starts, so the last sequence's lines
		// are flushed here.
		if (hasTransactions)
		{
			addLinesToList(linesByTill);
			// Rows are ordered by reset end date, newest first; see compareReportLineByDate.
			Collections.sort(reportLines, compareReportLineByDate);
			for (int i = 0 ; i < reportLines.size(); i++)
			{
				ReportLine thisReportLine = reportLines.get(i);
				// Each row is written, then added into summaryLine, so the summary is complete
				// only after the loop.
				writeDayLines(thisReportLine, reportLineBlock);
				calculateSummary(thisReportLine);
			}
			writeSummaryLine(summaryLine, summaryBlock);
			webserver.writeFileAppend(reportFileName, footerBlock);
		    return true;
		}
		return false;
	}
  
	/**
	 * Adds one written row into summaryLine: the check count and subtotal, nonzero tender totals,
	 * VAT per tax code, and orders grouped by description.
	 */
	private void calculateSummary(ReportLine reportLine)
	{
		summaryLine.checkCount += reportLine.checkCount;
		summaryLine.subtotal += reportLine.subtotal;
		int tc;
		for (tc = tenderCodesList.size() - 1; tc >= 0; --tc)
		{
			TenderCode tenderCode = (TenderCode)tenderCodesList.get(tc);
			String code = tenderCode.code;
			TenderTotal tenderTotalObject = (TenderTotal)reportLine.tenderTotals.get(code);
			TenderTotal tenderTotalSummary = (TenderTotal)summaryLine.tenderTotals.get(code);
			// Only nonzero tender totals are added. summaryLine was seeded with every code when it
			// was built, so the create branch is reached only for a code missing from it.
			if (tenderTotalObject.total != 0)
			{
				if (tenderTotalSummary == null)
				{
					tenderTotalSummary = new TenderTotal(tenderTotalObject.description);
					summaryLine.tenderTotals.put(code, tenderTotalSummary);
				}
				tenderTotalSummary.total += tenderTotalObject.total;
			}
		}

		ArrayList taxList = new ArrayList(reportLine.vatTaxes.values());
		int vat, taxesLen = taxList.size();
		for (vat = 0; vat < taxesLen; vat++)
		{
			VatSummary thisVatDetail = (VatSummary)taxList.get(vat);
			VatSummary vatSummary = (VatSummary)summaryLine.vatTaxes.get(thisVatDetail.vatCode);
			if (vatSummary == null)
			{
				vatSummary = new VatSummary();
				vatSummary.vatDescription = thisVatDetail.vatDescription;
				vatSummary.vatCode = thisVatDetail.vatCode;
				summaryLine.vatTaxes.put(thisVatDetail.vatCode, vatSummary);
			}	
			// For this tax code the row's order amounts are taken off, so order sales are not
			// counted twice; e.g. a code total of 300 with orders of 117 adds 183.
			if (thisVatDetail.vatCode.equals("מעמ"))
			{
				vatSummary.subTotal += (thisVatDetail.subTotal - reportLine.orderSummary.subTotal);
				vatSummary.vatAmount += (thisVatDetail.vatAmount - reportLine.orderSummary.vatAmount);
				vatSummary.total += (thisVatDetail.total - reportLine.orderSummary.total);
			}
			else
			{
				vatSummary.subTotal += thisVatDetail.subTotal;
				vatSummary.vatAmount += thisVatDetail.vatAmount;
				vatSummary.total += thisVatDetail.total;
			}
		}
		
		// Row orders are keyed by tender code, but summary orders are keyed by description, so
		// codes that share a description merge into one summary entry.
		ArrayList orderDescriptions = new ArrayList(reportLine.orders.values());
		int ordersi, orderDescriptionsLen = orderDescriptions.size();
		for (ordersi = 0; ordersi < orderDescriptionsLen; ordersi++)
		{
			OrdersSummary thisOrderDetail = (OrdersSummary)orderDescriptions.get(ordersi);
			OrdersSummary orderSummary = (OrdersSummary)summaryLine.orders.get(thisOrderDetail.description);
			if (orderSummary == null)
			{
				orderSummary = new OrdersSummary();
				orderSummary.description = thisOrderDetail.description;
				summaryLine.orders.put(thisOrderDetail.description, orderSummary);
			}	

			orderSummary.subTotal += thisOrderDetail.subTotal;
			orderSummary.vatAmount += thisOrderDetail.vatAmount;
			orderSummary.total += thisOrderDetail.total;
			orderSummary.tips += thisOrderDetail.tips;
		}
	}
	
	@Override
    public String getReportFileName()
	{
		return reportFileName;
	}
	
	/**
	 * Moves pending lines into reportLines in the order of tills. A line moves only when core
	 * returns a reset with a nonzero sequence for its till and sequence; otherwise it stays in the
	 * map and keeps collecting totals.
	 */
	private void addLinesToList(Map<String, ReportLine> linesByTill)
	{
		for (int i = 0 ; i < tills.size(); i++)
		{
			String tillName = ((Till)tills.get(i)).name;
			ReportLine rl = linesByTill.get(tillName);
			if (rl != null)
			{
				// This local reset hides the field; it is looked up by the line's till and
				// sequence.
				Reset reset = core.getReset(rl.till, rl.sequence);
				if (reset.sequence != 0)
				{
					// The reset's start and end are copied, because the rows are sorted by endDate
					// and print both dates.
					rl.startDate = reset.start;
					rl.endDate = reset.end;
					reportLines.add(rl);
					linesByTill.remove(tillName);
				}
			}
		}
	}
	
	/**
	 * Fills one row from a ReportLine and appends it to the file: till and sequence, reset dates,
	 * count and average, tender cells, VAT per tax code with totals, and orders with totals.
	 */
	private void writeDayLines(ReportLine reportLine, String lineBlock)
	{
		String line = lineBlock;
		line = Utility.replaceDataTag(line, "Till", reportLine.till);			
		line = Utility.replaceDataTag(line, "Sequence", String.valueOf(reportLine.sequence));
		line = Utility.replaceDataTag(line, "StartSequence", dateFormat.format(reportLine.startDate));
		line = Utility.replaceDataTag(line, "EndSequence", dateFormat.format(reportLine.endDate));
					
		line = Utility.replaceDataTag(line, "CheckCount", String.valueOf(reportLine.checkCount));
		// Every flushed line counted at least one transaction, e.g. a subtotal of 250 over 4
		// checks prints "62.50".
		line = Utility.replaceDataTag(line, "AvgCheckAmount", priceFormat.format(reportLine.subtotal / (double)reportLine.checkCount));

		double tenderTotal;
		StringBuilder sb = new StringBuilder();
		int tc;
		for (tc = tenderCodesList.size() - 1; tc >= 0; --tc)
		{
			String code = ((TenderCode)tenderCodesList.get(tc)).code;
			TenderTotal tenderTotalObject = (TenderTotal)reportLine.tenderTotals.get(code);
			// Zero tenders are dropped in HTML. In export every cell is written so the cells stay
			// in step with the header's tender headings, which list every code.
			if ((tenderTotalObject.total != 0) || export)
			{
				tenderTotal = tenderTotalObject.total;
				String dataBlock = tenderDataBlock;
				if (!export)
				{
					String tenderName = ((TenderCode)tenderCodesList.get(tc)).description;
					dataBlock = Utility.replaceDataTag(dataBlock, "TenderName", tenderName);
				}
				dataBlock = Utility.replaceDataTag(dataBlock, "TotalTender", priceFormat.format(tenderTotal));
				sb.append(dataBlock);
			}
		}

		//VAT details per tax code.
		String vatDetailBlock = Utility.getDataBlockContents("VATDetailBlock", line);		
		ArrayList taxList = new ArrayList(reportLine.vatTaxes.values());
		StringBuilder taxesText = new StringBuilder();
		int vat, taxesLen = taxList.size();
		double total = 0, subTotal = 0, vatTotal = 0;		
		for (vat = 0; vat < taxesLen; vat++)
		{
			String thisDetailBlock = vatDetailBlock;
			VatSummary thisVatDetail = (VatSummary)taxList.get(vat);

			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "VatCode", thisVatDetail.vatCode);
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "VatDescription", thisVatDetail.vatDescription);
			// This tax code is shown net of the row's orders, as in calculateSummary; e.g. a net
			// of 200 with an order net of 100 prints 100.
			if (thisVatDetail.vatCode.equals("מעמ"))
			{
				total += thisVatDetail.vatAmount + thisVatDetail.subTotal - reportLine.orderSummary.total;
				subTotal += thisVatDetail.subTotal - reportLine.orderSummary.subTotal;
				vatTotal += thisVatDetail.vatAmount - reportLine.orderSummary.vatAmount;
				thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "VatTotal", priceFormat.format(thisVatDetail.subTotal - reportLine.orderSummary.subTotal));
				thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "VatAmount", priceFormat.format(thisVatDetail.vatAmount - reportLine.orderSummary.vatAmount));
				thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "Total", priceFormat.format(thisVatDetail.vatAmount + thisVatDetail.subTotal - reportLine.orderSummary.total));
			}
			else
			{
				total += thisVatDetail.vatAmount + thisVatDetail.subTotal;
				subTotal += thisVatDetail.subTotal;
				vatTotal += thisVatDetail.vatAmount;
				thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "VatTotal", priceFormat.format(thisVatDetail.subTotal));
				thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "VatAmount", priceFormat.format(thisVatDetail.vatAmount));
				thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "Total", priceFormat.format(thisVatDetail.vatAmount + thisVatDetail.subTotal));
			}
			taxesText.append(thisDetailBlock);
		}
		line = Utility.replaceBlock(line, "VATDetailBlock", taxesText.toString());
		// Row totals are the sums over all tax codes, after the order amounts were taken off.
		line = Utility.replaceDataTag(line, "Total", priceFormat.format(total));
		line = Utility.replaceDataTag(line, "SubTotal", priceFormat.format(subTotal));
		line = Utility.replaceDataTag(line, "VATTotal", priceFormat.format(vatTotal));
		// The VatTax tag gets the same VAT total, filled only in export.
		if (export)
		    line = Utility.replaceDataTag(line, "VatTax", priceFormat.format(vatTotal));
		
		String orderDetailBlock = Utility.getDataBlockContents("OrdersDetailBlock", line);		
		ArrayList orderDescription = new ArrayList(reportLine.orders.values());
		StringBuilder ordersText = new StringBuilder();
		int x, ordersLen = orderDescription.size();
		for (x = 0; x < ordersLen; x++)
		{
			String thisDetailBlock = orderDetailBlock;
			OrdersSummary thisOrderDetail = (OrdersSummary)orderDescription.get(x);
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "OrderTips", priceFormat.format(thisOrderDetail.tips));
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "OrderDescription", thisOrderDetail.description);
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "OrderVatTotal", priceFormat.format(thisOrderDetail.subTotal));
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "OrderVatAmount", priceFormat.format(thisOrderDetail.vatAmount));
			// A row's order total includes the tips, while the summary's OrderTotal below does
			// not.
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "OrderTotal", priceFormat.format(thisOrderDetail.total + thisOrderDetail.tips));
			ordersText.append(thisDetailBlock);
		}
		line = Utility.replaceBlock(line, "OrdersDetailBlock", ordersText.toString());
		// As in the detail cells, the orders total on the row adds the tips to the amounts.
		line = Utility.replaceDataTag(line, "OrdersTotal", priceFormat.format(reportLine.orderSummary.total + reportLine.orderSummary.tips));
		line = Utility.replaceDataTag(line, "OrdersSubTotal", priceFormat.format(reportLine.orderSummary.subTotal));
		line = Utility.replaceDataTag(line, "OrdersVATTotal", priceFormat.format(reportLine.orderSummary.vatAmount));
		line = Utility.replaceDataTag(line, "OrdersTips", priceFormat.format(reportLine.orderSummary.tips));
		line = Utility.replaceBlock(line, "TenderDataBlock", sb.toString());

		webserver.writeFileAppend(reportFileName, line);
	}
	
	/**
	 * Fills the summary block from summaryLine and appends it to the file: count and average,
	 * tender cells, VAT per tax code, and orders.
	 */
	private void writeSummaryLine(ReportLine summaryLine, String summaryBlock)
	{
		summaryBlock = Utility.replaceDataTag(summaryBlock,  "CheckCount", String.valueOf(summaryLine.checkCount));
		// With a zero count or subtotal the average is the plain string "0" rather than a
		// formatted "0.00".
		if ((summaryLine.subtotal != 0) && (summaryLine.checkCount != 0))
			summaryBlock = Utility.replaceDataTag(summaryBlock, "AvgCheckAmount", priceFormat.format(summaryLine.subtotal / (double)summaryLine.checkCount));
		else
			summaryBlock = Utility.replaceDataTag(summaryBlock, "AvgCheckAmount", "0");
				
		double tenderTotal;
		// This tender cell is cut from the summary block itself, not from the field of the same
		// name.
		String tenderDataBlock = Utility.getDataBlockContents("TenderDataBlock", summaryBlock);
		StringBuilder sb = new StringBuilder();
		int tc;
		for (tc = tenderCodesList.size() - 1; tc >= 0; --tc)
		{
			String code = ((TenderCode)tenderCodesList.get(tc)).code;
			TenderTotal tenderTotalObject = (TenderTotal)summaryLine.tenderTotals.get(code);
			if ((tenderTotalObject.total != 0) || export)
			{
				tenderTotal = tenderTotalObject.total;
				String dataBlock = tenderDataBlock;
				if (!export)
				{
					String tenderName = ((TenderCode)tenderCodesList.get(tc)).description;
					dataBlock = Utility.replaceDataTag(dataBlock, "TenderName", tenderName);
				}
				sb.append(Utility.replaceDataTag(dataBlock, "TotalTender", priceFormat.format(tenderTotal)));
			}
		}

		double subTotal = 0, vatAmount = 0, total = 0;
		String vatDetailBlock = Utility.getDataBlockContents("VATDetailBlock", summaryBlock);
		ArrayList taxList = new ArrayList(summaryLine.vatTaxes.values());
		StringBuilder taxesText = new StringBuilder();
		int vat, taxesLen = taxList.size();
		for (vat = 0; vat < taxesLen; vat++)
		{
			String thisDetailBlock = vatDetailBlock;
			VatSummary thisVatDetail = (VatSummary)taxList.get(vat);
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "VatCode", thisVatDetail.vatCode);
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "VatDescription", thisVatDetail.vatDescription);

			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "VatTotal", priceFormat.format(thisVatDetail.subTotal));
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "VatAmount", priceFormat.format(thisVatDetail.vatAmount));
			// The summary uses the Total1 tag and the stored total per tax code, which
			// calculateSummary already reduced by orders for the special code.
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "Total1", priceFormat.format(thisVatDetail.total));
			taxesText.append(thisDetailBlock);

			subTotal += thisVatDetail.subTotal;
			vatAmount += thisVatDetail.vatAmount;
			total += thisVatDetail.total;
		}
		summaryBlock = Utility.replaceBlock(summaryBlock, "VATDetailBlock", taxesText.toString());

		summaryBlock = Utility.replaceDataTag(summaryBlock, "Total1", priceFormat.format(total));
		// Total1 and Total_ both get the VAT grand total.
		summaryBlock = Utility.replaceDataTag(summaryBlock, "Total_", priceFormat.format(total));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "SubTotal", priceFormat.format(subTotal));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "VATTotal", priceFormat.format(vatAmount));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "VatTax", priceFormat.format(vatAmount));

		// Tender cells go in after the VAT tags, so the tags inside the cells are not touched by
		// those replacements.
		summaryBlock = Utility.replaceBlock(summaryBlock, "TenderDataBlock", sb.toString());
		double ordersSubTotal = 0, ordersVatAmount = 0, ordersTotal = 0, ordersTips = 0;
		
		String ordersDetailBlock = Utility.getDataBlockContents("OrdersDetailBlock", summaryBlock);
		ArrayList orderDetails = new ArrayList(summaryLine.orders.values());
		StringBuilder ordersText = new StringBuilder();
		int order, ordersLen = orderDetails.size();
		for (order = 0; order < ordersLen; order++)
		{
			String thisDetailBlock = ordersDetailBlock;
			OrdersSummary thisOrderDetail = (OrdersSummary)orderDetails.get(order);
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "OrderDescription", thisOrderDetail.description);

			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "OrderSubTotal", priceFormat.format(thisOrderDetail.subTotal));
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "OrderVatAmount", priceFormat.format(thisOrderDetail.vatAmount));
			// OrderTotal here leaves the tips out; they are shown on their own in OrderTips.
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "OrderTotal", priceFormat.format(thisOrderDetail.total));
			thisDetailBlock = Utility.replaceDataTag(thisDetailBlock, "OrderTips", priceFormat.format(thisOrderDetail.tips));
			ordersText.append(thisDetailBlock);

			ordersSubTotal += thisOrderDetail.subTotal;
			ordersVatAmount += thisOrderDetail.vatAmount;
			ordersTotal += thisOrderDetail.total;
			ordersTips += thisOrderDetail.tips;
		}
		summaryBlock = Utility.replaceBlock(summaryBlock, "VATDetailBlock", ordersText.toString());

		summaryBlock = Utility.replaceDataTag(summaryBlock, "OrdersTotal", priceFormat.format(ordersTotal));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "OrdersSubTotal", priceFormat.format(ordersSubTotal));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "OrdersVATTotal", priceFormat.format(ordersVatAmount));
		summaryBlock = Utility.replaceDataTag(summaryBlock, "OrdersTips", priceFormat.format(ordersTips));
		// Puts the order rows in place, after the four totals above have been replaced in the
		// block.
		summaryBlock = Utility.replaceBlock(summaryBlock, "OrdersDetailBlock", ordersText.toString());

		webserver.writeFileAppend(reportFileName, summaryBlock);
	}
		
	/**
	 * Adds every map line with a nonzero sequence into the given summary: its check count, each
	 * tender code's total, and VAT per tax code, creating summary VAT entries as needed.
	 */
	private void addToSummary(Map<String, ReportLine> linesByTill, ReportLine summaryLine)
	{
		Iterator iterator = linesByTill.entrySet().iterator();
		Map.Entry<String, ReportLine> lineByTill;
		while (iterator.hasNext())
		{
			lineByTill = (Map.Entry)iterator.next();
			if (lineByTill.getValue().sequence == 0)
				continue;
			
			//Add totals to the report.
			summaryLine.checkCount += lineByTill.getValue().checkCount;

			int i;
			int tenderCodesSize = tenderCodesList.size();
			for (i = 0; i < tenderCodesSize; i++)
			{
				String tenderCode = ((TenderCode)tenderCodesList.get(i)).code;
				
				TenderTotal summaryTenderTotal = (TenderTotal)summaryLine.tenderTotals.get(tenderCode);
				TenderTotal lineTender = (TenderTotal)lineByTill.getValue().tenderTotals.get(tenderCode);
				// Both lines were seeded from the same tenderCodesList, so every code has a
				// TenderTotal on each side.
				summaryTenderTotal.total += lineTender.total;
			}
			//VAT
			Hashtable vatTaxes = lineByTill.getValue().vatTaxes;
			ArrayList<String> vatCodes = new ArrayList<String>(vatTaxes.keySet());
			for (i = 0; i < vatCodes.size(); i++)
			{
				String thisVatCode = vatCodes.get(i);
				VatSummary thisVatSummary = (VatSummary)vatTaxes.get(thisVatCode);
				VatSummary vatSummary = (VatSummary)summaryLine.vatTaxes.get(thisVatSummary.vatCode);
				if (vatSummary == null)
				{
					vatSummary = new VatSummary();
					vatSummary.vatCode = thisVatSummary.vatCode;
					vatSummary.vatDescription = thisVatSummary.vatDescription;
					summaryLine.vatTaxes.put(thisVatCode, vatSummary);
				}	

				vatSummary.subTotal += thisVatSummary.subTotal;
				vatSummary.total += thisVatSummary.total;				
				vatSummary.vatAmount += thisVatSummary.vatAmount;
			}
		}
	}
	
	//Subclass for each row in the report.
	private class ReportLine implements Cloneable
	{
		/**
		 * subtotal sums transaction totals for one till in one sequence.
		 */
		public double subtotal, total;
		public int checkCount;
		public double vatTax;
		/**
		 * Tender code to TenderTotal, seeded with every code in the constructor.
		 */
		public Hashtable tenderTotals;
		public int sequence;
		public String till;
		/**
		 * Filled from the reset in addLinesToList; endDate decides the row order.
		 */
		private Timestamp startDate, endDate;
		/**
		 * Created lazily in getReportHtml, or set explicitly for summaryLine.
		 */
		Hashtable vatTaxes;
		/**
		 * Keyed by tender code in till lines and by description in summaryLine.
		 */
		Hashtable orders;
		/**
		 * The row's order totals, which are subtracted from the special tax code when shown.
		 */
		OrdersSummary orderSummary;
		
		/**
		 * Reads the outer tenderCodesList, so it must be built after loadData has filled it.
		 */
		public ReportLine()
		{
			tenderTotals = new Hashtable();
			orders = new Hashtable();
			orderSummary = new OrdersSummary();
			
			int i, tenderCodesSize = tenderCodesList.size();
			for (i = 0; i < tenderCodesSize; i++)
			{
				TenderCode tender = (TenderCode)tenderCodesList.get(i);
				tenderTotals.put(tender.code, new TenderTotal(tender.description));
			}
		}
	}
	
	/**
	 * Running amount for one tender code, with the description used when a summary entry has to be
	 * created.
	 */
	class TenderTotal
	{
		public String description;
		public double total;
		
		public TenderTotal(String tenderDescription)
		{
			description = tenderDescription;
		}

	}
	  
	/**
	 * Per-tax-code totals: subTotal is gross minus vatTax1, vatAmount is vatTax1 and total is
	 * gross.
	 */
	private class VatSummary
	{
		public String vatCode = "";
		public String vatDescription = "";
		public double subTotal = 0;
		public double vatAmount = 0;
		public double total = 0;
	}


	/**
	 * Order figures for one tender code or description; total leaves the tips out and tips holds
	 * them.
	 */
	class OrdersSummary
	{
		public String description = "";
		public double total = 0;	
		public double subTotal = 0;
		public double vatAmount = 0;
		public double tips = 0;		
	}
	
	  //Used to sort the ArrayList.
	Comparator<Transaction> compareBySequence = new Comparator<Transaction>(){
		// Ascending by sequence with explicit comparisons. Collections.sort is stable, so
		// transactions of equal sequence keep the order the query gave.
		public int compare(Transaction trans1, Transaction trans2){
			if (trans1.sequence > trans2.sequence)
				return 1;
			else if (trans1.sequence < trans2.sequence)
				return -1;
			else
				return 0;
			}
		};
  
	/**
	 * Descending by endDate, e.g. a row ending at 12:00 comes before one ending at 10:00.
	 */
	Comparator<ReportLine> compareReportLineByDate = new Comparator<ReportLine>(){
		public int compare(ReportLine rl1, ReportLine rl2){
			long date1 = rl1.endDate.getTime();
			long date2 = rl2.endDate.getTime();
			if (date1 < date2)
				return 1;
			else if (date1 > date2)
				return -1;
			else
				return 0;
			}
		};

}

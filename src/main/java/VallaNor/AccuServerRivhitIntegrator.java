/*
 * Connects the point-of-sale server core to the Rivhit online accounting API: it pulls items and
 * customers in, and pushes sales out as Rivhit documents and receipts. Every remote call goes
 * through sendQuery, which posts a JSON payload carrying the API token and returns the parsed
 * reply, or null on an HTTP error. initialize must run first, because it reads the parameters and
 * loads the lookup tables (VAT rates, cash customer, projects, storages, customer types, VAT
 * summary items) that the request builders later read. Sales leave either in batches per till and
 * reset sequence through ExportSalesThread, or order by order through ExportLiveThread when live
 * accounting is on. Busy flags shared by these paths keep overlapping imports and exports from
 * starting.
 */
package VallaNor;

import AccuCountDataObjects.AdjustmentSession;

import AccuServerBase.VallaNorBase;
import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;
import AccuServerBase.Utility;

import POSDataObjects.CompanySetupInfo;
import POSDataObjects.Customer;
import POSDataObjects.Item;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.POSDataContainer;
import POSDataObjects.Reset;
import POSDataObjects.Tender;
import POSDataObjects.TenderCode;
import POSDataObjects.Transaction;
import POSDataObjects.User;
import POSDataObjects.ValueAddedTax;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccuServerRivhitIntegrator implements ServerObject, VallaNorBase {

	private ServerCore core;
	/**
	 * Formats prices and the version number with at least two integer digits and one to three
	 * decimals, e.g. 5.2 becomes "05.2" and 100 becomes "100.0".
	 */
	private final DecimalFormat decimal = new DecimalFormat("00.0##");
	private final DecimalFormat decimalPercent = new DecimalFormat("00.0%");
	/**
	 * issue_date, from_date and to_date are sent as day/month/year, and issue_time as 24-hour
	 * hours:minutes.
	 */
	private final SimpleDateFormat invoiceDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	private final SimpleDateFormat invoiceTimeFormat = new SimpleDateFormat("HH:mm");
	private VallaNorLogger logger;
	/**
	 * Default endpoint root; each query name such as "Item.List" is appended to it, and a
	 * non-empty Url parameter replaces it.
	 */
	private String baseUrl = "https://api.rivhit.co.il/online/RivhitOnlineAPI.svc/";
	/**
	 * API token from the Token parameter; sendQuery adds it to each payload under api_token.
	 */
	private String token = "";
	private String siteName;
	private IntegratorStatusLogger statusLogger;
	private boolean debug = false;
	private boolean verbose = false;
	/**
	 * Set while importInventory runs; checkExistingRequest refuses new imports and batch exports
	 * while this flag, importingCustomers or exportingSales is true.
	 */
	private boolean importingInventory = false;
	private boolean importingCustomers = false;
	private boolean exportingSales = false;
	private boolean exportingItems = false;
	/**
	 * Guards ExportLiveThread, so a live export started while another runs returns at once;
	 * cleared in that thread's finally block.
	 */
	private boolean isExportingLive = false;
	/**
	 * When true, positive sales without an A/R tender are folded into the summary invoice even if
	 * they name a customer, and createOrder then uses the cash customer for documents built
	 * without addCustomer.
	 */
	private boolean summarizeAllCashSales = false;
	/**
	 * When true, importInventory overwrites prices of existing items; new items always get prices.
	 * Defaults to true when the ItemUpdate parameter is absent.
	 */
	private boolean itemPriceUpdate = false;
	/**
	 * Switches exportSales to the per-order ExportLiveThread, which passes liveAccountingStartDate
	 * to the core to fetch orders; addItems then moves discount lines into a document-level
	 * percentage and adds the agent.
	 */
	private boolean liveAccounting = false;
	private Timestamp liveAccountingStartDate;
	private boolean createCustomers = false;
	private boolean createItems = false;
	/**
	 * Switches batch export to prepareSalesByVatTypeExport, where each VAT code becomes one
	 * summary line; that path needs vatSummaryItems, which initialize only loads when this flag is
	 * set.
	 */
	private boolean summarizeItemsByVat = false;
	@SuppressWarnings("unused")
	private boolean hasExportError = false;
	/**
	 * Rivhit id of the walk-in customer found or created by getCashCustomerId; addCustomer uses it
	 * whenever it is given no customer.
	 */
	private int cashCustomerId;
	private CompanySetupInfo companyInfo;
	/**
	 * Storage name to Rivhit storage id; the company's qbClassExports value is looked up here to
	 * set storage_id.
	 */
	private Hashtable storageList = new Hashtable();
	/**
	 * Document type id to DocumentType, filled only by getDocumnetTypeList.
	 */
	private Hashtable documentTypeList = new Hashtable();
	private String tillSequence;
	/**
	 * Accumulator for the current batch export: each prepare method starts a fresh one and adds
	 * cash or summarized sales into its lines, tenders and total, and getSummaryLineItem and
	 * getSummaryTender search and extend it.
	 */
	private Transaction summaryTransaction;
	private POSDataContainer tenderCodes;
	private LineItem summaryLine;
	private Tender summaryTender;
	/**
	 * Project name to Rivhit project id; a document gets project_id when the company's site name
	 * is a key here.
	 */
	private Hashtable projectList;
	/**
	 * Customer type id to type name, used to label imported customers and to find the agent type
	 * in importCustomers.
	 */
	private Hashtable customerTypeList;
	/**
	 * VAT code to VatItem, the Rivhit item that stands for all sales of that code in by-VAT
	 * summaries.
	 */
	private Hashtable vatSummaryItems;
	/**
	 * VAT code to rate, loaded from the core's VAT records; addItems divides by (100 + rate)/100,
	 * so the formula treats rates as percentages.
	 */
	private Hashtable vatRates = new Hashtable();
	/**
	 * Cleared when the Token parameter is missing or empty; initialize then does not register this
	 * integrator with the core.
	 */
	private boolean paramsValid=true;
	/**
	 * When true, the imported sale_nis is taken as the price without VAT; otherwise the core
	 * strips VAT from it.
	 */
	private boolean importedItemsVatNotIncluded;

	/**
	 * Order matters: parameters come first because sendQuery needs baseUrl and token and the
	 * lookups read debug. The lookups run even when the token is missing; only registration with
	 * the core depends on paramsValid. Each remote lookup waits at least two seconds per call
	 * inside sendQuery.
	 */
	public void initialize(ServerCore core, Hashtable parameters) {
		this.core = core;
		logger = VallaNorLogger.getInstance(getApVersion());
		statusLogger = new IntegratorStatusLogger(core);
		pause(500);
		updateParameters(parameters);
		siteName = core.getSiteName();
		// VAT rates come from local records and must be loaded before any export, since addItems
		// reads them for discounted lines.
		getVatRates();
		getCashCustomerId();
		// Only the by-VAT export needs the summary items, so the Item.List scan and any Item.New
		// calls are skipped otherwise.
		if(summarizeItemsByVat)
			getVatSummaryItemIds();
		getProjectList();
		getStorageList();
		getCustomerTypeList();
		if (paramsValid){
		core.setIntegratorHandler(this);
		core.input(core.getLiteral("\nRivhit Integrator started...\n"));
	} else {
		core.input(core.getLiteral("\nRivhit Integrator NOT started\n")); 
	}
		
	}

	/**
	 * A missing or empty token marks the parameters invalid and skips every other setting, so
	 * earlier values or the field defaults stay in force. Most boolean settings parse with
	 * Boolean.parseBoolean, so any text other than a case-insensitive "true" reads as false.
	 */
	public void updateParameters(Hashtable parameters) {
		String url = (String) parameters.get("Url");
		if (url != null && url.length() > 0)
			baseUrl = url;
		token=(String) parameters.get("Token");
		if((token==null)||(token.length()==0)){
			paramsValid=false;
			output("Rivhit Integrator: Error, token not found.");
		} else {
		String itemUpdateString = (String) parameters.get("ItemUpdate");
		// The key is accepted in two capitalizations; the capitalized one wins when both are set.
		if(itemUpdateString == null || itemUpdateString.length() == 0)
			itemUpdateString = (String) parameters.get("itemUpdate");
		if((itemUpdateString != null) && (itemUpdateString.length() != 0))
			itemPriceUpdate = Boolean.parseBoolean(itemUpdateString);
		else
			itemPriceUpdate = true;
		String summarize = (String) parameters.get("SummarizeAllCashSales");
		if((summarize != null) && (summarize.length() != 0))
			summarizeAllCashSales = Boolean.parseBoolean(summarize);
		else
			summarizeAllCashSales = false;
		String summarizeItemsByVatString = (String) parameters.get("SummarizeItemsByVat");
		if((summarizeItemsByVatString != null) && (summarizeItemsByVatString.length() != 0))
			summarizeItemsByVat = Boolean.parseBoolean(summarizeItemsByVatString);
		else
			summarizeItemsByVat = false;
		// Unlike the other flags, these two are only ever switched on here; a later update without
		// them leaves an earlier true in place.
		String createCustomersString = (String) parameters.get("CreateCustomer");
		if((createCustomersString != null) && createCustomersString.equalsIgnoreCase("true"))
			createCustomers = true;
		String createItemsString = (String) parameters.get("CreateItems");
		if((createItemsString != null) && createItemsString.equalsIgnoreCase("true"))
			createItems = true;
		String debugString = (String) parameters.get("Debug");
		if((debugString != null) && (debugString.length() != 0))
			debug = Boolean.parseBoolean(debugString);
		else
			debug = false;
		String verboseString = (String) parameters.get("Verbose");
		if((verboseString != null) && (verboseString.length() != 0))
			verbose = Boolean.parseBoolean(verboseString);
		else
			verbose = false;
		// StartDate is read as ddMMyyyy: characters 0-2 are the day, 2-4 the month, 4-8 the year.
		// A null, short or non-numeric value lands in the catch, and the start date becomes the
		// current moment.
		String startDateString = (String) parameters.get("StartDate");
		try {
			int day = Integer.valueOf(startDateString.substring(0,2));
			int month = Integer.valueOf(startDateString.substring(2,4));
			int year = Integer.valueOf(startDateString.substring(4,8));
			// GregorianCalendar months count from zero, hence month - 1; the time of day is
			// midnight.
			Calendar cal = new GregorianCalendar(year, month - 1, day);
			liveAccountingStartDate = new Timestamp(cal.getTimeInMillis());
		} catch(Exception e) {
			output("Rivhit Integrator: Error, StartDate not found.");
			liveAccountingStartDate = new Timestamp(Calendar.getInstance().getTimeInMillis());
		}
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		output("Rivhit Integrator: StartDate " + dateTimeFormat.format(liveAccountingStartDate));
		String liveAccountingString = (String) parameters.get("LiveAccounting");
		if((liveAccountingString != null) && (liveAccountingString.length() != 0))
			liveAccounting = Boolean.parseBoolean(liveAccountingString);
		else
			liveAccounting = false;
		String importItemsWithoutVatText = (String) parameters.get("ImportItemsWithoutVat");
		if((importItemsWithoutVatText != null) && (importItemsWithoutVatText.length() != 0))
			importedItemsVatNotIncluded = Boolean.parseBoolean(importItemsWithoutVatText);
		else
			importedItemsVatNotIncluded = false;
		// ActionLogLimit defaults to 100, and a non-numeric value also falls back to 100.
		int logLimit = 100;
		String actionLogLimit = (String) parameters.get("ActionLogLimit");
		if(actionLogLimit != null) {
			try {
				logLimit = Integer.valueOf(actionLogLimit);
			} catch (Exception ex) {
				logLimit = 100;
			}
		}
		statusLogger.setActionLogLimit(logLimit);
		core.input(core.getLiteral("\nRivhit Integrator Parameters updated.\n"));
		}
	}

	public Vector getCompanyInfoList() {
		return null;
	}

	/**
	 * Posts payload as JSON to baseUrl + queryString, or sends a GET when payload is null, and
	 * returns the parsed reply. A 401 or any status other than 200/201 returns null after
	 * reporting it, while a thrown exception returns an empty JSONObject instead. Callers
	 * therefore see null for HTTP errors and an object without data for network or parse failures.
	 */
	public JSONObject sendQuery(String queryString, JSONObject payload) {

		JSONObject responseJson = null;

		try {		
			// Only spaces and apostrophes are percent-encoded; other characters in the query name
			// go into the URL as they are.
			queryString = queryString.replace(" ", "%20");
			queryString = queryString.replace("'", "%27");
			String urlString = baseUrl + queryString;

			// A TLS 1.2 context with default key and trust managers is built on every call;
			// setDefault also makes it the JVM-wide default context.
			SSLContext ssl_ctx = SSLContext.getInstance("TLSv1.2");
			SSLContext.setDefault(ssl_ctx);
			ssl_ctx.init(null, null, null);
			SSLSocketFactory socketFactory = ssl_ctx.getSocketFactory();

			String response = "";
			
			// Loops until the server returns a non-empty body or an error status ends it; a
			// 200/201 with an empty body sends the same request again.
			boolean done = false;
			while(!done) {
				
				URL url = new URL(urlString);
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setSSLSocketFactory(socketFactory);
				urlConnection.setRequestProperty("Content-Type", "application/json");
				// The caller's own payload object is changed in place while serializing; after the
				// remove it holds its original keys again, which isSuccess later prints.
				if(payload != null) {
					payload.put("api_token", token);
					String payloadString = payload.toString();
					// keep the token out of anything that logs the request
					payload.remove("api_token");
					if(verbose){
						output("Request: "+queryString);
						output(payload.toString());
					}
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Accept", "*/*");
					OutputStream os = urlConnection.getOutputStream();
					os.write(payloadString.getBytes("UTF-8"));
					os.close();
				} else {
					urlConnection.setRequestMethod("GET");
				}

				StringBuilder sb = new StringBuilder();
				int HttpResult = urlConnection.getResponseCode();
				if (HttpResult == HttpURLConnection.HTTP_OK || HttpResult == HttpURLConnection.HTTP_CREATED) {
					BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();
					response = response + sb.toString();
					if(verbose) {
						output("Response:");
						output(response);
					}
					// A body that is not valid JSON throws here and ends in the catch, which
					// returns an empty object.
					responseJson = new JSONObject(response);
				} else if(HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
					output("Rivhit Integrator: Credentials Invalid");
					done = true;
				} else {
					output(""+urlConnection.getResponseMessage());
					BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "utf-8"));
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();
					// The error body is echoed only when Debug is on; the status message is always
					// shown.
					if(debug)
						output("\n"+sb.toString());
					done = true;
				}
				if(response != null && !response.isEmpty()) {
					done = true;
				}
			}

			// Every call that does not throw waits two seconds before returning, so a batch of n
			// documents takes at least 2n seconds.
			pause(2000);

		} catch (Exception e) {
			logger.log(e);
			e.printStackTrace();
			responseJson = new JSONObject();
		}

		return responseJson;
	}

	/**
	 * Console and log file get the full text; the core's display gets at most the first 1000
	 * characters.
	 */
	public void output(String output) {
		System.out.println(output);
		logger.log(output);
		if(output.length() > 1000) {
			output = output.substring(0, 1000);
		}
		core.input(output);
	}

	public int getType() {
		return 28;
	}

	/**
	 * Reports whether an inventory import, a customer import or a batch sales export is running.
	 * Live exports are guarded only by isExportingLive, not here.
	 */
	public boolean checkExistingRequest() {
		if (importingInventory) {
			return true;
		}
		if (importingCustomers) {
			return true;
		}
		if (exportingSales) {
			return true;
		}

		return false;
	}

	/**
	 * Loads Rivhit's item list, converts it with getItems and saves all items through the core.
	 * The Started status is written before the busy check, so a refused call still logs a start.
	 * Returns false when another request is running or any step throws.
	 */
	public boolean importInventory() {
		System.out.println("Import Items");
		logger.log("Import Items");
		statusLogger.log(core.getLiteral("ImportItems"), "Started", core.getLiteral("Import Items Started"));
		if (checkExistingRequest()) {
			return false;
		}
		importingInventory = true;
		companyInfo = core.getCompanySetup();
		boolean success = false;

		try {
			JSONObject response = sendQuery("Item.List", new JSONObject());
			// A null reply from sendQuery, or one without data, throws here and the import reports
			// failure.
			JSONObject data = response.getJSONObject("data");
			POSDataContainer items = getItems(data);
			core.saveAllItems(items, true);
			success = true;
		} catch (Exception ex) {
			output("Error importing items.");
			logger.log(ex);
			ex.printStackTrace();
		}
		
		// Cleared on both success and failure, since the catch does not return.
		importingInventory = false;
		return success;

	}

	/**
	 * Imports Rivhit customers, saves them, then links POS users to Rivhit agents: each customer
	 * whose type name equals the one registered under customer type 60 is matched to the user
	 * named by its first name, and that user's serverId becomes the customer's numeric code.
	 * addItems later sends that serverId as agent_id.
	 */
	public boolean importCustomers() {
		System.out.println("requesting Customers");
		logger.log("Requesting Customers");
		boolean success = false;
		if (checkExistingRequest()) {
			return success;
		}
		
		try {
			importingCustomers = true;
			JSONObject response = sendQuery("Customer.List", new JSONObject());
			JSONObject data = response.getJSONObject("data");
			POSDataContainer customers = getCustomers(data);
			if(customers != null)
				core.saveAllCustomers(customers);
			
			POSDataContainer users = core.getUserList();
			int len = customers.size();
			User user;
			// If the type list has no entry 60, the comparison below throws into the catch and no
			// users are updated.
			String agentsTypeName = (String) customerTypeList.get(60);
			for(int i =0; i<len;i++){
				Customer customer = (Customer) customers.get(i);
				if(agentsTypeName.equals(customer.type)){
					user = core.getUser(customer.first);
					if (user != null) {
						// If indexOf finds no equal entry it returns -1 and set throws, ending the
						// loop in the catch.
						int index = users.indexOf(user);
						// customer.code holds the Rivhit customer id as text, set by getCustomers,
						// so it parses as an int.
						user.serverId = Integer.parseInt(customer.code);
						users.set(index, user);
					}
				}
			}
			core.updateUsers(users);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		importingCustomers = false;
		return success;
	}

	public boolean exportNewItems() {
		return false;
	}

	/**
	 * With live accounting on, till and sequence are ignored and a live export of pending orders
	 * starts; true is returned even if that thread finds a run already active. Otherwise the batch
	 * export runs on its own thread, and true means only that it started.
	 */
	public boolean exportSales(int sequence, String till, boolean isResend) {
			if (liveAccounting) {
				exportLiveAccountingUpdate();
				return true;
			} else {
				System.out.println("Export Sales");
				logger.log("Exporting Sales");
				statusLogger.log(core.getLiteral("ExportSales"),"Started",
					core.getLiteral("Export Sales Started, Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " + till);
				if (checkExistingRequest()) {
					return false;
				}
				if (exportingSales) {
					return false;
				}
				// Set here and cleared in ExportSalesThread's finally block, so the flag covers
				// the whole background run.
				exportingSales = true;

				ExportSalesThread export = new ExportSalesThread(sequence, till, isResend);
				export.start();

				return true;
			}
	}
	
	/**
	 * Builds one Rivhit document or receipt body from a transaction, dated by the reset's start
	 * and referenced by the reset sequence. isAddItems=false with isAddPayments=true makes a
	 * receipt (receipt_type); any other combination makes a document (document_type) with prices
	 * without VAT. The customer is the cash customer when isCash is set, or when
	 * summarizeAllCashSales is on and addCustomer is false; otherwise the transaction's customer
	 * code is looked up. Errors are logged, and the partly built object is still returned.
	 */
	private JSONObject createOrder(Transaction thisTransaction, Reset reset, boolean isCash, boolean addCustomer, boolean isAddItems, boolean isAddPayments, int docType){
		
		output("\nRivhit Integration - Adding Invoice for Transaction " + thisTransaction.transaction);
		JSONObject jsonInvoice = new JSONObject();
		
		try{
			if(!isAddItems && isAddPayments )
				jsonInvoice.put("receipt_type", docType);
			else{
				jsonInvoice.put("document_type", docType);
				jsonInvoice.put("price_include_vat", false);
				jsonInvoice.put("create_items", createItems);
			}
			jsonInvoice.put("reference", reset.sequence);
			jsonInvoice.put("digital_signature", true);
			jsonInvoice.put("create_customer", createCustomers);
			jsonInvoice.put("issue_date", invoiceDateFormat.format(reset.start));
			jsonInvoice.put("issue_time", invoiceTimeFormat.format(reset.start));
			// companyInfo must already be set by the caller through getCompanySetup; its site name
			// is the project key.
			if (projectList.containsKey(companyInfo.siteName)) {
				int projectId = (int)projectList.get(companyInfo.siteName);
				jsonInvoice.put("project_id", projectId);
			}
			
			if(isAddItems)
				addItems(new Vector<>(thisTransaction.lineItems), jsonInvoice, thisTransaction.server);
			if(isAddPayments)
				addPayments(new Vector<>(thisTransaction.tendering), jsonInvoice);
			if(isCash || (summarizeAllCashSales && !addCustomer))
				addCustomer(null, jsonInvoice);
			else {
				Customer customer = core.getCustomerByCode(thisTransaction.customerCode);
				addCustomer(customer, jsonInvoice);
			}
		}catch(Exception ex){
			logger.log(ex);
			ex.printStackTrace();
		}
		
		return jsonInvoice;
	}

	public void processHostAccountingRequest(String action, String data) {
	}

	public void processHostAccountingResponse(String action, String data) {
	}

	/**
	 * Runs one batch export in the background and always clears exportingSales when done; an
	 * exception goes to the core through handleException.
	 */
	private class ExportSalesThread extends Thread {

		private int sequence;
		private String till;
		private boolean isResend;

		public ExportSalesThread(int sequence, String till, boolean isResend) {
			this.sequence = sequence;
			this.till = till;
			this.isResend = isResend;
		}

		public void run() {
			try {
				if(summarizeItemsByVat)
					prepareSalesByVatTypeExport(sequence, till, isResend);
				else
					prepareSalesExport(sequence, till, isResend);
			} catch (Exception ex) {
				handleException(ex);
			} finally {
				exportingSales = false;
			}
		}
	}
	
	/**
	 * Finds the summary line with the same item id and exactly the same unit price, or appends a
	 * new one. Example: two sales of item X at 5.0 share one line, while a sale of X at 4.5 gets
	 * its own line. Prices are compared with ==, so values that differ only by rounding count as
	 * different prices.
	 */
	private LineItem getSummaryLineItem(LineItem lineItem) {
		LineItem foundLine = null;
		int linesLen = summaryTransaction.lineItems.size();
		for (int i = 0; i < linesLen; i++) {
			LineItem thisLine = (LineItem) summaryTransaction.lineItems.get(i);
			if (thisLine.itemId.equals(lineItem.itemId) && (thisLine.price == lineItem.price)) {
				foundLine = thisLine;
				break;
			}
		}
		if (foundLine == null) {
			foundLine = new LineItem();
			foundLine.itemId = lineItem.itemId;
			foundLine.itemName = lineItem.itemName;
			foundLine.itemDescription = lineItem.itemDescription;
			foundLine.price = lineItem.price;
			foundLine.taxCode = lineItem.taxCode;
			summaryTransaction.lineItems.add(foundLine);
		}
		return foundLine;
	}
	
	/**
	 * Finds or appends the summary tender with the same tender code; the caller adds the amounts.
	 */
	private Tender getSummaryTender(Tender tender) {
		Tender foundTender = null;
		int linesLen = summaryTransaction.tendering.size();
		for (int i = 0; i < linesLen; i++) {
			Tender thisTender = (Tender) summaryTransaction.tendering.get(i);
			if (thisTender.code.equals(tender.code) ) {
				foundTender = thisTender;
				break;
			}
		}
		if (foundTender == null) {
			foundTender = new Tender();
			foundTender.code = tender.code;
			foundTender.description = tender.description;
			foundTender.glAccountNumber = tender.glAccountNumber;
			summaryTransaction.tendering.add(foundTender);
		}
		return foundTender;
	}
	
	/**
	 * Builds and sends every Rivhit document for one till and reset sequence. Each transaction is
	 * classified by its total (negative, near zero, positive) and, when positive, by its tender
	 * types; returns are sent at once, other documents are queued. Cash sales, and with
	 * summarizeAllCashSales also customer sales without an A/R tender, are merged into
	 * summaryTransaction. After the loop the summary invoice is sent first, then the queue in
	 * order.
	 */
	public boolean prepareSalesExport(int sequence, String till, boolean isResend) {
		
		core.input(core.getLiteral("\nRivhit Integrator - Starting Sales Export"));
		tillSequence = till + sequence;
		POSDataContainer transactions = null;
		companyInfo = core.getCompanySetup();
		core.getCompany();
		ArrayList invoicesToSend = new ArrayList();
		
		summaryTransaction = new Transaction();
		
		Reset reset = core.getReset(till, sequence);
		boolean success = false;
		// get export sale view from the db
		try {
			try {
				logger.log("get export sales transactions from the db");
				transactions = core.getExportSales(sequence, till);
			} catch (Exception ex) {
				// Only exceptions whose message mentions Missing abort here; other failures leave
				// transactions null, the size call below then throws into the outer catch, and the
				// export ends with the no-records message.
				if (ex.getMessage().contains("Missing")) {
					core.input(core.getLiteral("\nRivhit Integrator - Missing items/customers, export aborted (see Missing" + till + sequence + ".log file)"));
					statusLogger.log(core.getLiteral("ExportSales"),"Failed",
							core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
					return success;
				}
			}  
			
			try {
				tenderCodes = core.getTenderCodesList();
			} catch (Exception ex) {
				if (ex.getMessage().contains("Missing")) {
					core.input(core.getLiteral("\nRivhit Integrator - Missing items/customers, export aborted (see Missing") + till + sequence + core.getLiteral(".log file)"));
					statusLogger.log(core.getLiteral("ExportSales"),"Failed",core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
					return success;
				}
			}

			logger.log("starting to convert sales");
			int transLen = 0;
			
			transLen = transactions.size();

			for (int i = 0; i < transLen; i++) {
				Transaction thisTransaction = (Transaction) transactions.get(i);
				boolean isCash = false;
				// A transaction without a customer code counts as a cash sale.
				isCash = thisTransaction.customerCode == null || thisTransaction.customerCode.isEmpty();
				logger.log("processing transaction :" + thisTransaction.invoice);
				// Totals within ±0.0001 count as zero; e.g. -12.5 is a return and 0.00004 a
				// zero-value sale.
				if(thisTransaction.total < -0.0001) {
					// Returns skip the queue: a type 3 document with the items, built for the
					// transaction's customer code, is sent first, then a receipt for its payments.
					JSONObject thisInvoice = createOrder(thisTransaction, reset, false, true, true, false, 3);
					JSONObject response = sendQuery("Document.New", thisInvoice);
					success = success && isSuccess(response, thisInvoice);
					thisInvoice = createOrder(thisTransaction, reset, isCash, false, false, true, 1);
					response = sendQuery("Receipt.New", thisInvoice);
					success = success && isSuccess(response, thisInvoice);
				} else if(thisTransaction.total > -0.0001 && thisTransaction.total < 0.0001) {
					// A zero-total sale becomes a type 4 document with items only and no payments.
					JSONObject thisInvoice = createOrder(thisTransaction, reset, false, false, true, false, 4);
					invoicesToSend.add(thisInvoice);
				} else {
					boolean hasAR = false;
					boolean hasCP = false;
					boolean hasOrder = false;
					// Documents are queued per tender, not per sale: A adds a type 1 items
					// document, Y a receipt of all the sale's payments, and H, U, T or W a type 4
					// items document.
					int tendersLen = thisTransaction.tendering.size();
					for (int j = 0; j < tendersLen; j++) {
						Tender thisTender = (Tender) thisTransaction.tendering.get(j);
						TenderCode tenderCode = core.getTenderCode(thisTender.code);
						if (tenderCode.tenderType.equals("A")) {
							hasAR = true;
							// make invoice
							JSONObject thisInvoice = createOrder(thisTransaction, reset, isCash, true, true, false, 1);
							invoicesToSend.add(thisInvoice);
						} else if(tenderCode.tenderType.equals("Y")) {
							hasCP = true;
							// make receipt for the payment
							JSONObject thisInvoice = createOrder(thisTransaction, reset, isCash, true, false, true, 1);
							invoicesToSend.add(thisInvoice);
						} else if (tenderCode.tenderType.equalsIgnoreCase("H") || tenderCode.tenderType.equalsIgnoreCase("U") ||
									tenderCode.tenderType.equalsIgnoreCase("T") || tenderCode.tenderType.equalsIgnoreCase("W")) {
							JSONObject thisInvoice = createOrder(thisTransaction, reset, false, false, true, false, 4);
							invoicesToSend.add(thisInvoice);
						}
					}
					// cash sales, or summarized sales without an A/R tender, go into the summary invoice
					if (isCash || (summarizeAllCashSales && !hasAR)) {
						summaryTransaction.total += thisTransaction.total;
						int linesLen = thisTransaction.lineItems.size();
						for (int j = 0; j < linesLen; j++) {
							LineItem thisLine = (LineItem) thisTransaction.lineItems.get(j);
							// Voided lines (status V) stay out of the summary; the rest add
							// vatGross, total, quantity, vatTax1 and vatTax2 to the line chosen by
							// getSummaryLineItem.
							if (!thisLine.status.equals("V")) {
								summaryLine = getSummaryLineItem(thisLine);
								summaryLine.vatGross += thisLine.vatGross;
								summaryLine.total += thisLine.total;
								summaryLine.quantity += thisLine.quantity;
								summaryLine.vatTax1 += thisLine.vatTax1;
								summaryLine.vatTax2 += thisLine.vatTax2;
							}
						}
						// Non-voided tenders merge by tender code, so the summary lists one
						// payment per code with the summed amount.
						for(int j=0; j<tendersLen; j++) {
							Tender thisTender = (Tender) thisTransaction.tendering.get(j);
							if (!thisTender.status.equals("V")) {
								summaryTender = getSummaryTender(thisTender);
								summaryTender.amount += thisTender.amount;
							}
						}
					} else {
						// An A/R sale also paid by other tenders gets a receipt for its payments;
						// its invoice was already queued in the tender loop.
						if (hasAR && tendersLen > 1) {
							// make a receipt payment
							JSONObject thisInvoice = createOrder(thisTransaction, reset, isCash, hasAR, false, true, 1);
							invoicesToSend.add(thisInvoice);
						} else {
							// A customer sale with neither A/R nor Y tenders becomes one type 2
							// document carrying both items and payments; this includes sales that
							// already queued a type 4 document for an H, U, T or W tender.
							if (!hasCP && !hasAR){
								JSONObject thisInvoice = createOrder(thisTransaction, reset, isCash, hasAR, true, true, 2);
								invoicesToSend.add(thisInvoice);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			handleException(e);
		}
		
		// Checked after the loop, so an empty or unreadable sales list ends here with a Failed
		// status before anything is sent.
		if (transactions == null || transactions.size() == 0) {
			core.input(core.getLiteral("\nRivhit Integrator - No sales records found to export"));
			statusLogger.log(core.getLiteral("ExportSales"),"Failed",core.getLiteral("No sales records found to export, Export Sales aborted..."));
			return false;
		}
		
		core.input(core.getLiteral("\nRivhit Integrator - Exporting Sales for Till " + till + " Sequence " + sequence));
		
		// The summary goes first as a type 2 document with items and payments under the cash
		// customer; it is skipped when no sale was summarized.
		if(summaryTransaction.lineItems.size() > 0) {
			JSONObject summaryInvoice = createOrder(summaryTransaction, reset, true, false, true, true, 2);
			JSONObject response = sendQuery("Document.New", summaryInvoice );
			isSuccess(response, summaryInvoice);
		}
		
		int invoicesLen = invoicesToSend.size();
		JSONObject thisInvoice;
		JSONObject response;
		for (int i =0; i < invoicesLen; i++) {
			thisInvoice = (JSONObject) invoicesToSend.get(i);
			// The key set by createOrder picks the endpoint: bodies with receipt_type go to
			// Receipt.New, the rest to Document.New. A failed request is reported by isSuccess and
			// the loop goes on with the next.
			response = sendQuery(thisInvoice.has("receipt_type") ? "Receipt.New" : "Document.New", thisInvoice);
			isSuccess(response, thisInvoice);
		}
		
		core.input(core.getLiteral("\nRivhit Integrator - Finished Sales Export for Till " + till + " Sequence " + sequence));
		statusLogger.log(core.getLiteral("ExportSales"),"Completed",core.getLiteral("Completed, Export Sales for Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " + till);
		return success;
	}
	
	/**
	 * Batch export in which item lines are replaced by one line per VAT code, each pointing at
	 * that code's summary item. A/R sales get an invoice built from the sale's per-code totals; Y
	 * tenders and A/R sales with several tenders give receipts; sales with no A, Y, H, U, T or W
	 * tender join the summary, whether or not they name a customer. Unlike prepareSalesExport,
	 * negative totals get no separate path. Documents are sent before receipts: summary first,
	 * then queued documents, then queued receipts.
	 */
	public boolean prepareSalesByVatTypeExport(int sequence, String till, boolean isResend) {
		
		core.input(core.getLiteral("\nRivhit Integrator - Starting Sales By Vat Type Export"));
		tillSequence = till + sequence;
		POSDataContainer transactions = null;
		companyInfo = core.getCompanySetup();
		
		summaryTransaction = new Transaction();
		
		ArrayList invoicesToSend = new ArrayList();
		ArrayList receiptsToSend = new ArrayList();
		Hashtable linesByVatCode = new Hashtable();
		
		Reset reset = core.getReset(till, sequence);
		boolean success = false;
		// get export sale view from the db
		try {
			try {
				logger.log("get export sales transactions from the db");
				transactions = core.getExportSales(sequence, till);
			} catch (Exception ex) {
				if (ex.getMessage().contains("Missing")) {
					core.input(core.getLiteral("\nRivhit Integrator - Missing items/customers, export aborted (see Missing" + till + sequence + ".log file)"));
					statusLogger.log(core.getLiteral("ExportSales"),"Failed",
							core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
					return success;
				}
			}  
			
			try {
				tenderCodes = core.getTenderCodesList();
			} catch (Exception ex) {
				if (ex.getMessage().contains("Missing")) {
					core.input(core.getLiteral("\nRivhit Integrator - Missing items/customers, export aborted (see Missing") + till + sequence + core.getLiteral(".log file)"));
					statusLogger.log(core.getLiteral("ExportSales"),"Failed",core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
					return success;
				}
			}
			
			logger.log("starting to convert sales");
			int transLen = 0;
			// A failed load leaves transactions null; the loop is then skipped and the export ends
			// with the no-records message.
			if(transactions != null)
				transLen = transactions.size();

			for (int i = 0; i < transLen; i++) {
				Transaction thisTransaction = (Transaction) transactions.get(i);
				int tendersLen = thisTransaction.tendering.size();
				boolean hasAR = false;
				boolean hasCP = false;
				boolean hasOrder = false;
				if (thisTransaction.total > -0.0001 && thisTransaction.total < 0.0001){
					JSONObject thisInvoice = createOrder(thisTransaction, reset, false, false, true, false, 4);
					invoicesToSend.add(thisInvoice);
				} else {
					for (int j = 0; j < tendersLen; j++) {
						Tender thisTender = (Tender) thisTransaction.tendering.get(j);
						TenderCode tenderCode = core.getTenderCode(thisTender.code);
						if (tenderCode.tenderType.equals("A")) {
							hasAR = true;
							// make invoice
							Date dateInvoiced = thisTransaction.dateInvoiced;
							Date dateEntered = thisTransaction.dateEntered;
							thisTransaction.dateInvoiced = null;
							thisTransaction.dateEntered = null;
							Transaction newTransaction = new Transaction(thisTransaction.toXml());
							thisTransaction.dateInvoiced = new Timestamp(dateInvoiced.getTime());
							thisTransaction.dateEntered = new Timestamp(dateEntered.getTime());
							newTransaction.dateInvoiced = new Timestamp(dateInvoiced.getTime());
							newTransaction.dateEntered = new Timestamp(dateEntered.getTime());
							// The per-code totals of this sale alone replace newTransaction's
							// lines, so its invoice carries one line per VAT code with the sale's
							// own amounts.
							Hashtable linesByVatCodeForThisTrans = new Hashtable();
							summerizeLinesByVatCode(thisTransaction, linesByVatCodeForThisTrans);
							newTransaction.lineItems = new ArrayList(linesByVatCodeForThisTrans.values());
							JSONObject thisInvoice = createOrder(newTransaction, reset, false, true, true, false, 1);
							invoicesToSend.add(thisInvoice);
						} else if(tenderCode.tenderType.equals("Y")) {
							hasCP = true;
							// make receipt for the payment
							JSONObject thisInvoice = createOrder(thisTransaction, reset, false, true, false, true, 1);
							receiptsToSend.add(thisInvoice);
						} else if (tenderCode.tenderType.equalsIgnoreCase("H") || tenderCode.tenderType.equalsIgnoreCase("U") ||
								tenderCode.tenderType.equalsIgnoreCase("T") || tenderCode.tenderType.equalsIgnoreCase("W")) {
							hasOrder = true;
							JSONObject thisInvoice = createOrder(thisTransaction, reset, false, false, true, false, 4);
							invoicesToSend.add(thisInvoice);
						}
					}
					// A/R sales with more than one tender also get a receipt for their payments.
					if(hasAR && tendersLen > 1) {
						JSONObject thisReceipt = createOrder(thisTransaction, reset, false, true, false, true, 1);
						receiptsToSend.add(thisReceipt);
					} else if(!hasOrder && !hasAR && !hasCP){
						for(int j=0; j<tendersLen; j++) {
							Tender thisTender = (Tender) thisTransaction.tendering.get(j);
							if (!thisTender.status.equals("V")) {
								summaryTender = getSummaryTender(thisTender);
								summaryTender.amount += thisTender.amount;
							}
						}
						summaryTransaction.total += thisTransaction.total;
						summerizeLinesByVatCode(thisTransaction, linesByVatCode);
					}
				}
			}
			
			// The shared per-code totals become the summary's lines; without this step the summary
			// would have no lines and would not be sent.
			summaryTransaction.lineItems = new ArrayList(linesByVatCode.values());
		} catch (Exception e) {
			handleException(e);
		}
		
		if (transactions == null || transactions.size() == 0) {
			core.input(core.getLiteral("\nRivhit Integrator - No sales records found to export"));
			statusLogger.log(core.getLiteral("ExportSales"),"Failed",core.getLiteral("No sales records found to export, Export Sales aborted..."));
			return false;
		}
		
		core.input(core.getLiteral("\nRivhit Integrator - Exporting Sales for Till " + till + " Sequence " + sequence));
		
		if(summaryTransaction.lineItems.size() > 0) {
			JSONObject summaryInvoice = createOrder(summaryTransaction, reset, true, false, true, true, 2);
			JSONObject response = sendQuery("Document.New", summaryInvoice );
			isSuccess(response, summaryInvoice);
		}

		int invoicesLen = invoicesToSend.size();
		JSONObject thisInvoice;
		JSONObject response;
		for (int i =0; i < invoicesLen; i++) {
			thisInvoice = (JSONObject) invoicesToSend.get(i);
			response = sendQuery("Document.New", thisInvoice);
			isSuccess(response, thisInvoice);
		}
		
		// Receipts go last, after every document for this sequence.
		int receiptsLen = receiptsToSend.size();
		JSONObject thisReceipt;
		for (int i =0; i < receiptsLen; i++) {
			thisReceipt = (JSONObject) receiptsToSend.get(i);
			response = sendQuery("Receipt.New", thisReceipt);
			isSuccess(response, thisReceipt);
		}
		
		core.input(core.getLiteral("\nRivhit Integrator - Finished Sales Export for Till " + till + " Sequence " + sequence));
		statusLogger.log(core.getLiteral("ExportSales"),"Completed",core.getLiteral("Completed, Export Sales for Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " + till);
		return success;
	}

	/**
	 * Adds each non-voided line into the entry for its tax code: quantity stays 1, price collects
	 * vatGross and total collects total. Example: two lines of code A with vatGross 10 and 20 and
	 * totals 8.5 and 17 give one line with price 30 and total 25.5. The item id comes from
	 * vatSummaryItems, so a code without a summary item throws when its first entry is created.
	 */
	private void summerizeLinesByVatCode(Transaction transaction, Hashtable linesByVatCode) {
		int linesLen = transaction.lineItems.size();
		for(int k = 0; k < linesLen; k++) {
			LineItem thisLine = (LineItem)transaction.lineItems.get(k);
			if(!thisLine.status.equals("V")) {
				LineItem thisVatLineTotal = (LineItem)linesByVatCode.get(thisLine.taxCode);
				VatItem vatItem = (VatItem)vatSummaryItems.get(thisLine.taxCode);
				if(thisVatLineTotal == null) {
					thisVatLineTotal = new LineItem();
					thisVatLineTotal.taxCode = thisLine.taxCode;
					// rivhitId + "" turns the Rivhit id into the text item id that addItems sends
					// as item_id in by-VAT mode.
					thisVatLineTotal.itemId = vatItem.rivhitId+"";
					thisVatLineTotal.itemDescription = vatItem.itemName;
					thisVatLineTotal.quantity = 1;
					
				}
				thisVatLineTotal.price += thisLine.vatGross;
				thisVatLineTotal.total += thisLine.total;
				// put runs for existing entries too; it stores the same object again, and creates
				// the entry on first use.
				linesByVatCode.put(thisLine.taxCode, thisVatLineTotal);
			}
		}
	}

	public boolean exportItemAdjustments(AdjustmentSession adjustmentSession) {
		return false;
	}

	public boolean exportItemReceipts(Vector vector) {
		return false;
	}

	/**
	 * Starts a live export thread when live accounting is on; a thread started while another runs
	 * returns at once.
	 */
	public void exportLiveAccountingUpdate() {
		
		if (liveAccounting ) {
			output("Rivhit Integration: Initializing Live Accounting...");
			ExportLiveThread syncThread = new ExportLiveThread();
			syncThread.start();
		}
	}
	
	/**
	 * Exports each order returned by getLiveAccountingUpdateOrders for liveAccountingStartDate,
	 * one at a time. An order whose requests all succeed gets a new export timestamp through the
	 * core; an order with any failed request is only reported.
	 */
	class ExportLiveThread extends Thread {

		public ExportLiveThread() {
		}
		
		public void run() {
			
			if (isExportingLive)
				return;
			
			try {
				isExportingLive = true;
				companyInfo = core.getCompanySetup();
				POSDataContainer updateOrders = 
						core.getLiveAccountingUpdateOrders(liveAccountingStartDate);
				
					int numOrders = updateOrders.size();
					for (int i = 0; i < numOrders; i++) {
						JSONObject remoteOrder, response;
						boolean success = true;
						boolean hasAR = false;
						boolean hasCP = false;
						boolean hasOrder = false;
						Order thisOrder = (Order) updateOrders.get(i);
						
						// An order that replaces an earlier invoice first cancels the matching
						// Rivhit document; the cancel result does not feed success, so the new
						// documents are sent either way.
						if (thisOrder.originalInvoiceNumber != 0)
							cancelInvoice(thisOrder);
					
						int tendersLen = thisOrder.tenderings.size();
						int linesLen = thisOrder.lineItems.size();
						// The total is recomputed from subTotal and totalTax before the document
						// path is chosen, replacing whatever total the order carried.
						thisOrder.total = thisOrder.subTotal + thisOrder.totalTax;
						double totalPayments = 0;
						
						// Refunds send a type 3 document with quantities made positive, then a
						// receipt for the tenders; both results feed success.
						if (thisOrder.total < 0) {
							remoteOrder = createRemoteRefundReceipt(thisOrder);
							response = sendQuery("Document.New", remoteOrder);
							success = success && isSuccess(response, remoteOrder);
							remoteOrder = createRemoteOrderPayment(thisOrder);
							response = sendQuery("Receipt.New", remoteOrder);
							success = success && isSuccess(response, remoteOrder);
						} else if (thisOrder.total > 0 || linesLen > 0 || tendersLen > 0) {
							for (int j = 0; j < tendersLen; j++) {
								Tender thisTender = (Tender) thisOrder.tenderings.get(j);
								// The tender's own type field is used here, not the tender code
								// lookup of the batch export. A sends a type 1 items document at
								// once, Y a receipt of all payments, H, U, T or W only sets
								// hasOrder, and any other type adds its amount to totalPayments.
								if (thisTender.type.equals("A")) {
									hasAR = true;
									remoteOrder = createRemoteOrderAccountsReceivable(thisOrder);
									response = sendQuery("Document.New", remoteOrder);
									success = success && isSuccess(response, remoteOrder);
								} else if(thisTender.type.equals("Y")) {
									hasCP = true;
									remoteOrder = createRemoteOrderPayment(thisOrder);
									response = sendQuery("Receipt.New", remoteOrder);
									success = success && isSuccess(response, remoteOrder);
								} else if (thisTender.type.equalsIgnoreCase("H") || thisTender.type.equalsIgnoreCase("U") ||
											thisTender.type.equalsIgnoreCase("T") || thisTender.type.equalsIgnoreCase("W")){
									hasOrder = true;
								} else{
									totalPayments += thisTender.amount;
								}
							}
							// An A/R order also paid by other tenders gets a receipt for all its
							// tenders.
							if(hasAR && totalPayments > 0) {
								remoteOrder = createRemoteOrderPayment(thisOrder);
								response = sendQuery("Receipt.New", remoteOrder);
								success = success && isSuccess(response, remoteOrder);
							}
							// && binds before ||, so this reads (no Y, no A, some other payment)
							// or (an H/U/T/W tender plus at least one more tender). Example: a
							// single tender of another type for 50 gives totalPayments 50 and one
							// type 2 document with items and payments.
							if(!hasCP && !hasAR && totalPayments != 0 || hasOrder && tendersLen > 1) {
								remoteOrder = createRemoteOrder(thisOrder);
								response = sendQuery("Document.New", remoteOrder);
								success = success && isSuccess(response, remoteOrder);
							}
							// Likewise (no other payments and at most one tender) or (a lone
							// H/U/T/W tender) sends a type 4 document. Example: an order paid only
							// by one A tender sends its type 1 document above and this type 4
							// document too; an order with lines but no tenders sends only this
							// one.
							if(totalPayments == 0 && tendersLen <= 1  || hasOrder && tendersLen == 1) {
								remoteOrder = createRemoteOrderDeliveryDocument(thisOrder);
								response = sendQuery("Document.New", remoteOrder);
								success = success && isSuccess(response, remoteOrder);
							}
						}
						
						// The timestamp is written for the order number only when every request
						// for this order succeeded.
						if (success) {
							Date updateDate = new Date();
							Timestamp updateTimestamp = new Timestamp(updateDate.getTime());
							core.updateLiveAccountingTimeStamp(thisOrder.orderNumber, updateTimestamp);
							output("Rivhit Integrator: invoice " + thisOrder.receiptNumber + " exported successfully.");
						} else {
							output("Rivhit Integrator: error exporting invoice " + thisOrder.receiptNumber);
						}
					}
			} catch (Exception e) {
				logger.log(e);
				e.printStackTrace();
			} finally {
				isExportingLive = false;
			}
			
		}
		
	}
	
	/**
	 * Type 1 document with items and prices without VAT for an A/R order, keyed by the order
	 * number in both reference and order; no payments are added.
	 */
	private JSONObject createRemoteOrderAccountsReceivable(Order thisOrder) {
		JSONObject remoteOrder = new JSONObject();
		try {
			remoteOrder.put("document_type",1);
			remoteOrder.put("reference", thisOrder.orderNumber);
			remoteOrder.put("price_include_vat", false);
			remoteOrder.put("digital_signature", true);
			remoteOrder.put("create_items", createItems);
			remoteOrder.put("create_customer", createCustomers);
			remoteOrder.put("issue_date", invoiceDateFormat.format(thisOrder.dateInvoiced));
			remoteOrder.put("issue_time", invoiceTimeFormat.format(thisOrder.dateInvoiced));
			remoteOrder.put("order", thisOrder.orderNumber+"");
			if(projectList.containsKey(companyInfo.siteName)) {
				int projectId = (int) projectList.get(companyInfo.siteName);
				remoteOrder.put("project_id", projectId);
			}
			
			addCustomer(thisOrder.customer, remoteOrder);
			addItems(thisOrder.lineItems, remoteOrder, thisOrder.user);
		}catch(Exception e){
			output("Error Creating Order");
			logger.log(e);
		}
		
		
		return remoteOrder;
	}
	
	/**
	 * Receipt (receipt_type 1) holding all of the order's tenders and the customer, without items,
	 * project or storage.
	 */
	private JSONObject createRemoteOrderPayment(Order thisOrder) {
		JSONObject remoteOrder = new JSONObject();
		try {
			remoteOrder.put("receipt_type",1);
			remoteOrder.put("reference", thisOrder.orderNumber);
			remoteOrder.put("create_customer", createCustomers);
			remoteOrder.put("issue_date", invoiceDateFormat.format(thisOrder.dateInvoiced));
			remoteOrder.put("issue_time", invoiceTimeFormat.format(thisOrder.dateInvoiced));
			
			addCustomer(thisOrder.customer, remoteOrder);
			addPayments(thisOrder.tenderings, remoteOrder);
		}catch(Exception e) {
			output("Error Creating Order");
			logger.log(e);
		}
		
		return remoteOrder;
	}
	
	/**
	 * Type 2 document with items and payments for orders paid by other tenders; project_id is
	 * added when the site name matches a project.
	 */
	private JSONObject createRemoteOrder(Order thisOrder) {
		JSONObject remoteOrder = new JSONObject();
		try {
			remoteOrder.put("document_type",2);
			remoteOrder.put("reference", thisOrder.orderNumber);
			remoteOrder.put("price_include_vat", false);
			remoteOrder.put("digital_signature", true);
			remoteOrder.put("create_items", createItems);
			remoteOrder.put("order", thisOrder.orderNumber+"");
			if(projectList.containsKey(companyInfo.siteName)) {
				int projectId = (int) projectList.get(companyInfo.siteName);
				remoteOrder.put("project_id", projectId);
			}
			remoteOrder.put("create_customer", createCustomers);
			remoteOrder.put("issue_date", invoiceDateFormat.format(thisOrder.dateInvoiced));
			remoteOrder.put("issue_time", invoiceTimeFormat.format(thisOrder.dateInvoiced));
			
			addCustomer(thisOrder.customer, remoteOrder);
			addItems(thisOrder.lineItems, remoteOrder, thisOrder.user);
			addPayments(thisOrder.tenderings, remoteOrder);
		}catch(Exception e){
			output("Error Creating Order");
			logger.log(e);
		}
		
		return remoteOrder;
	}
	
	/**
	 * Type 3 document for a negative order. Negative quantities on non-voided lines are made
	 * positive and tagged Refund in place, so addItems keeps them positive and price_nis takes the
	 * sign of the line total; e.g. quantity -2 and total -30 become quantity 2 and price_nis -15.
	 */
	private JSONObject createRemoteRefundReceipt(Order thisOrder) {
		JSONObject remoteOrder = new JSONObject();
		try {
			remoteOrder.put("document_type",3);
			remoteOrder.put("reference", thisOrder.orderNumber);
			remoteOrder.put("price_include_vat", false);
			remoteOrder.put("digital_signature", true);
			remoteOrder.put("create_items", createItems);
			remoteOrder.put("create_customer", createCustomers);
			remoteOrder.put("issue_date", invoiceDateFormat.format(thisOrder.dateInvoiced));
			remoteOrder.put("issue_time", invoiceTimeFormat.format(thisOrder.dateInvoiced));
			remoteOrder.put("order", thisOrder.orderNumber+"");
			if(projectList.containsKey(companyInfo.siteName)) {
				int projectId = (int) projectList.get(companyInfo.siteName);
				remoteOrder.put("project_id", projectId);
			}
			
			addCustomer(thisOrder.customer, remoteOrder);
			int len = thisOrder.lineItems.size();
			LineItem thisItemLine;
			for (int i = 0; i < len; i++) {
				thisItemLine = (LineItem)thisOrder.lineItems.get(i);
				if (!thisItemLine.status.equals("V")) {
					if (thisItemLine.quantity < 0) {
						thisItemLine.quantity *= -1;
						thisItemLine.changedQuantity = "Refund";
					}
				}
			}
			addItems(thisOrder.lineItems, remoteOrder, thisOrder.user);
			
			addPayments(thisOrder.tenderings, remoteOrder);
		}catch(Exception e){
			output("Error Creating Refund Receipt");
			logger.log(e);
		}

		return remoteOrder;
	}
	
	/**
	 * Type 4 document with items and no payments; it is the only builder that also sets a
	 * document-level storage_id, taken from the storage named by the company's qbClassExports.
	 */
	private JSONObject createRemoteOrderDeliveryDocument(Order thisOrder) {
		JSONObject remoteOrder = new JSONObject();
		try {
			remoteOrder.put("document_type",4);
			remoteOrder.put("reference", thisOrder.orderNumber);
			remoteOrder.put("price_include_vat", false);
			remoteOrder.put("digital_signature", true);
			remoteOrder.put("create_items", createItems);
			remoteOrder.put("create_customer", createCustomers);
			remoteOrder.put("issue_date", invoiceDateFormat.format(thisOrder.dateInvoiced));
			remoteOrder.put("issue_time", invoiceTimeFormat.format(thisOrder.dateInvoiced));
			remoteOrder.put("order", thisOrder.orderNumber+"");
			if(projectList.containsKey(companyInfo.siteName)) {
				int projectId = (int) projectList.get(companyInfo.siteName);
				remoteOrder.put("project_id", projectId);
			}
			if(storageList.containsKey(companyInfo.qbClassExports)) {
				int storageId = (int) storageList.get(companyInfo.qbClassExports);
				remoteOrder.put("storage_id", storageId);
			}
			
			addCustomer(thisOrder.customer, remoteOrder);
			addItems(thisOrder.lineItems, remoteOrder, thisOrder.user);
		}catch(Exception e){
			output("Error Creating Order");
			logger.log(e);
		}
		
		return remoteOrder;
	}
	
	/**
	 * Fills the customer part of a request. A numeric contact is taken as the Rivhit customer id.
	 * Without a company name the first and last names are sent; with one, the company name goes in
	 * last_name and the personal names are left out. A null customer means the cash customer.
	 */
	private void addCustomer(Customer customer, JSONObject remoteOrder) {
		try {
			if (customer != null) {
				if(hasIntValue(customer.contact)) {
					remoteOrder.put("customer_id", Integer.valueOf(customer.contact));
				}
				if (customer.companyName == null || customer.companyName.trim().isEmpty()){
					if(customer.last != null && !customer.last.trim().isEmpty())
						remoteOrder.put("last_name", customer.last);
					if(customer.first != null && !customer.first.trim().isEmpty())
						remoteOrder.put("first_name", customer.first);			
				} else {
					remoteOrder.put("last_name", customer.companyName);
				}
				if(customer.address1 != null && !customer.address1.trim().isEmpty())
					remoteOrder.put("address", customer.address1);
				if(customer.city != null && !customer.city.trim().isEmpty())
					remoteOrder.put("city", customer.city);
				if(customer.zip != null && !customer.zip.trim().isEmpty())
					remoteOrder.put("zipcode", customer.zip);
				
				// Runs after the name and address fields are set; the customer is created in
				// Rivhit and its new id, or -1 when creation failed, becomes customer_id of this
				// same request.
				if(!hasIntValue(customer.contact) && createCustomers) {
					int customerId = createUpdateCustomer(customer, false);
					remoteOrder.put("customer_id", customerId);
				}
			} else {
				remoteOrder.put("customer_id", cashCustomerId);
			}
		} catch (Exception e) {
			output("Error Addding Customer");
			logger.log(e);
		}
	}

	
	/**
	 * Converts line items into the items array of a request and, in live accounting, adds a
	 * document-level discount and the agent. Voided lines are skipped. DISC/Discount lines are
	 * sent as ordinary items in batch mode but folded into saleDiscount in live mode. total sums
	 * vatGross of the sent lines and is the base of the discount percentage. Any exception stops
	 * the method before items is put, so the request goes out without items.
	 */
	private void addItems(Vector lineItems, JSONObject jsonInvoice, String serverId) {
		try {
			double saleDiscount = 0;
			double total = 0;
			LineItem thisItemLine;
			
			JSONArray jsonItemsArray = new JSONArray();
			int itemsSize = lineItems.size();
			for (int i = 0; i < itemsSize; i++) {
				JSONObject jsonItem = new JSONObject();
				thisItemLine = (LineItem) lineItems.get(i);
				if (!thisItemLine.status.equals("V")) {
					if(!(thisItemLine.itemId.equalsIgnoreCase("DISC") ||	thisItemLine.itemId.equalsIgnoreCase("Discount")) || !liveAccounting) {
						total += thisItemLine.vatGross;
						Item thisItem = core.getItemByCode(thisItemLine.itemId);
						// In normal mode item_id is the item's accounting code, or its code when
						// that is blank, and is sent only for items imported from Rivhit; the text
						// "null" also counts as no id. In by-VAT mode the line's item id already
						// holds the summary item's Rivhit id.
						if(!summarizeItemsByVat) {
							String itemId = thisItem.accountingCode;
							if(itemId == null || itemId.trim().isEmpty())
								itemId = thisItem.code;
							if(thisItem.imported && !itemId.equals("null"))
								jsonItem.put("item_id", itemId);
						} else {
							jsonItem.put("item_id", thisItemLine.itemId);
						}
						// A description is sent only when the line's text differs from the item's,
						// so it is omitted for lines that keep the item's description.
						if(!thisItem.description.equals(thisItemLine.itemDescription)) {
							jsonItem.put("description", thisItemLine.itemDescription);
						}
						// A line with a negative total but a positive quantity is sent with
						// negative quantity, unless createRemoteRefundReceipt tagged it Refund.
						// Example: total -30 and quantity 3 become quantity -3 and price_nis 10.
						if(thisItemLine.total < 0 && thisItemLine.quantity > 0) {
							if (!thisItemLine.changedQuantity.equals("Refund")) {
								thisItemLine.quantity *= -1;
							}
						}
						jsonItem.put("quantity", thisItemLine.quantity);
						// price_nis is the line total per unit, e.g. total 30 over quantity 3
						// gives 10; a zero quantity gives infinity or NaN, which JSONObject.put
						// rejects with an exception.
						jsonItem.put("price_nis", thisItemLine.total/thisItemLine.quantity);
						double discountAmount = getItemDiscountAmount(thisItemLine);
						// For a line sold below its original price, the original price without VAT
						// goes in bruto_price_nis. Example: originalPrice 117 at rate 17 gives 117
						// / 1.17 = 100, formatted as "100.0". A tax code missing from vatRates
						// makes the unboxing throw.
						if(discountAmount > 0) {
							Double vatPecent = (Double)vatRates.get(thisItemLine.taxCode);
							double originalPriceWithoutVat = thisItemLine.originalPrice/((100 + vatPecent)/100);
							jsonItem.put("bruto_price_nis", decimal.format(originalPriceWithoutVat));
						}
						// exempt_vat is true only for the exempt VAT code literal, the same one
						// getItems assigns when Rivhit reports exempt_vat.
						jsonItem.put("exempt_vat", thisItemLine.taxCode.equals("פטור"));
						// Each line gets the storage named by the company's qbClassExports when
						// that name exists in Rivhit's storage list.
						String storageId = companyInfo.qbClassExports;
						if(storageList.containsKey(storageId))
							jsonItem.put("storage_id", (int) storageList.get(storageId));
						jsonItemsArray.put(jsonItem);
					}
					else {
						double discountAmount = 0;
						if (!thisItemLine.status.equals("V"))
							discountAmount = getItemDiscountAmount(thisItemLine);
						// getItemDiscountAmount negates vatGross, so a discount line with vatGross
						// -20 and quantity 1 adds 20.
						saleDiscount += discountAmount * thisItemLine.quantity;
					}
				
				}
			}
			jsonInvoice.put("items", jsonItemsArray);
			if(liveAccounting) {
				if(saleDiscount > 0) {
					// The discount is sent as a percentage of the sent lines' vatGross sum, with
					// discount_type 1. Example: lines summing 200 and a discount of 20 give
					// discount_value 10.
					double discountPercent = saleDiscount/total*100;
					jsonInvoice.put("discount_value", discountPercent);
					jsonInvoice.put("discount_type", 1);
				}
				// The agent is the user behind serverId; it is added only for servers given a
				// positive Rivhit id by importCustomers.
				User user = core.getUser(serverId);
				if (user.isServer && user.serverId > 0)
					jsonInvoice.put("agent_id",user.serverId);
			}
		} catch (Exception e) {
			output("Error Addding Items");
			logger.log(e);
		}
	}
	
	/**
	 * DISC/Discount lines give their negated vatGross; other lines give originalPrice - price when
	 * that exceeds 0.001, else 0. Example: originalPrice 10 and price 8 give 2, while a price
	 * above the original gives 0.
	 */
	private double getItemDiscountAmount (LineItem lineItem) {
		double discount = 0;
		if(lineItem.itemId.equalsIgnoreCase("DISC") ||	lineItem.itemId.equalsIgnoreCase("Discount"))
			discount = lineItem.vatGross*-1;
		else if ((lineItem.originalPrice - lineItem.price) > 0.001){ 
			discount = lineItem.originalPrice - lineItem.price;
		}
		return discount;
	}
	
	/**
	 * Builds the payments array from non-zero tenders, typed by the tender code, with each tender
	 * code's GL account text becoming payment_type. Types X, Y and A add nothing. A
	 * NumberFormatException, such as from a non-numeric GL account, aborts the whole list and
	 * payments is not set; the catch reports it.
	 */
	private void addPayments(Vector tenderings, JSONObject jsonInvoice) {
		try {
			JSONArray jsonTendersArray = new JSONArray();
			int tendersLen = tenderings.size();
			for (int i = 0; i < tendersLen; i++) {
				Tender thisTender = (Tender) tenderings.get(i);
				if (thisTender.amount != 0) {
					TenderCode tenderCode = core.getTenderCode(thisTender.code);
					String thisType = tenderCode.tenderType;
					String glAccount = tenderCode.glAccount.trim();
					// P tenders fall back to payment_type 2 when their GL account is not an
					// integer, so this branch cannot raise the NumberFormatException.
					if (thisType.equals("P")) {
						JSONObject jsonTender = new JSONObject();
						int paymentType = 2;
						if(hasIntValue(glAccount))
							paymentType = Integer.valueOf(glAccount);
						jsonTender.put("payment_type", paymentType);
						jsonTender.put("description", thisTender.description);
						jsonTender.put("amount_nis", thisTender.amount);
						jsonTendersArray.put(jsonTender);
					} else if (thisType.equals("$")) {
						JSONObject jsonTender = new JSONObject();
						Hashtable checkDetails = getCheckDetails(thisTender.responseData);
						String date = (String) checkDetails.get("CheckDate");
						if(!date.isEmpty()) {
							date = date.replace("/", "");
							date = date.replace("/", "20");
							jsonTender.put("due_date", date);
						}
						jsonTender.put("bank_code", tryParseInt((String) checkDetails.get("BankNumber")));
						jsonTender.put("branch_number", tryParseInt((String) checkDetails.get("BranchNumber")));
						jsonTender.put("bank_account_number", tryParseInt((String) checkDetails.get("AccountNumber")));
						jsonTender.put("check_number", tryParseInt((String) checkDetails.get("CheckNumber")));
						jsonTender.put("payment_type", Integer.valueOf(glAccount));
						jsonTender.put("description", thisTender.description);
						jsonTender.put("amount_nis", thisTender.amount);
						jsonTendersArray.put(jsonTender);
					} else if(!thisType.equals("X") && !thisType.equals("Y") && !thisType.equals("A")){
						JSONObject jsonTender = new JSONObject();
						// D tenders with response data get a masked card number, an optional
						// number of payments and a description made of a fixed prefix and the
						// approval code; D tenders without data are sent with only type and
						// amount.
						if(thisType.equals("D")) {
							if(thisTender.responseData != null && !thisTender.responseData.isEmpty()) {
								// Pinpad data (containing a <Transaction> element) is read under
								// one receipt label and sent as read; other data is read under
								// another label and masked to its last four characters, e.g.
								// 1234567890123456 becomes ************3456. A value shorter than
								// four characters makes substring throw and the whole payment list
								// is dropped.
								boolean isPinpad = thisTender.responseData.contains("<Transaction>");
								String cardNum = "";
								if(isPinpad) {
									cardNum = getCreditCardDetail(thisTender.responseData, "מספר כרטיס");
								} else {
									cardNum = getCreditCardDetail(thisTender.responseData, "מספר");
									int curdNumLen = cardNum.length();
									cardNum = "************" + cardNum.substring(curdNumLen-4, curdNumLen);
								}
								jsonTender.put("bank_account_number",cardNum);

								String numberPayments = Utility.getElement("NumberPayments", thisTender.responseData);
								if(!numberPayments.isEmpty())
									jsonTender.put("number_of_payments", numberPayments);

								String description = "אס. ";
								description += thisTender.approval;
								jsonTender.put("description",description);
							}
						}
						jsonTender.put("payment_type", Integer.valueOf(glAccount));
						if(!thisType.equals("D"))
							jsonTender.put("description", thisTender.description);
						jsonTender.put("amount_nis", thisTender.amount);
						jsonTendersArray.put(jsonTender);
					}
				}
			}
			jsonInvoice.put("payments", jsonTendersArray);
		} catch (NumberFormatException e) {
			output("Error Adding Payments. Please make sure tender GL Account is set.");
			logger.log(e);
		} catch (Exception e) {
			output("Error Adding Payments.");
			logger.log(e);
		}
	}

	/**
	 * Parses value as an int, returning 0 for non-numeric text or null.
	 */
	public int tryParseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A reply counts as success only when error_code is present and 0; a missing code reads as
	 * Integer.MAX_VALUE and fails. On failure Rivhit's client_message and the request body,
	 * without the token, are reported. An empty JSONObject from a failed sendQuery has no
	 * client_message, so getString throws and only the generic message is shown.
	 */
	private boolean isSuccess(JSONObject response, JSONObject request) {
		boolean success = false;
		try {
			if (response != null) {
				success = response.optInt("error_code", Integer.MAX_VALUE) == 0;
				if (!success) {
					output(response.getString("client_message") + "\r\n" + request.toString());
				}
			} else {
				output("Error getting Rivhit response\r\n" + request.toString());
			}
		} catch (Exception e) {
			output("Error getting Rivhit response");
		}
		return success;
	}

	/**
	 * Reads the five TenderField elements of a check's response XML and maps each FieldName, in
	 * the core's language or in English, to one of five keys. All keys start as "" so callers read
	 * them without null checks; a later field with the same name overwrites an earlier one.
	 */
	private Hashtable getCheckDetails(String xml) {
		String fieldKey;
		String[] tenderFields = new String[5];
		tenderFields[0] = Utility.getElement("TenderField1", xml);
		tenderFields[1] = Utility.getElement("TenderField2", xml);
		tenderFields[2] = Utility.getElement("TenderField3", xml);
		tenderFields[3] = Utility.getElement("TenderField4", xml);
		tenderFields[4] = Utility.getElement("TenderField5", xml);
		Hashtable values = new Hashtable();
		values.put("BankNumber","");
		values.put("BranchNumber","");
		values.put("AccountNumber","");
		values.put("CheckNumber","");
		values.put("CheckDate","");
		for(int j=0; j<5; j++) {
			fieldKey = Utility.getElement("FieldName", tenderFields[j]);
			if (fieldKey.equalsIgnoreCase(core.getLiteral("BankNumber")) || fieldKey.contentEquals("BankNumber"))
				values.put("BankNumber",Utility.getElement("FieldData", tenderFields[j]));
			else if (fieldKey.equalsIgnoreCase(core.getLiteral("BranchNumber")) || fieldKey.contentEquals("BranchNumber"))
				values.put("BranchNumber",Utility.getElement("FieldData", tenderFields[j]));
			else if (fieldKey.equalsIgnoreCase(core.getLiteral("AccountNumber")) || fieldKey.contentEquals("AccountNumber"))
				values.put("AccountNumber",Utility.getElement("FieldData", tenderFields[j]));
			else if (fieldKey.equalsIgnoreCase(core.getLiteral("CheckNumber")) || fieldKey.contentEquals("CheckNumber"))
				values.put("CheckNumber",Utility.getElement("FieldData", tenderFields[j]));
			else if (fieldKey.equalsIgnoreCase(core.getLiteral("CheckDate")) || fieldKey.contentEquals("CheckDate"))
				values.put("CheckDate",Utility.getElement("FieldData", tenderFields[j]));
		}
		return values;
	}

	/**
	 * Scans the ReceiptLine entries inside PrintData and returns the ReceiptField of the first
	 * line whose ReceiptLabel equals fieldName exactly, or "" when none does.
	 */
	private String getCreditCardDetail(String xml, String fieldName) {
		String value = "";
		
		xml = Utility.getElement("PrintData", xml);
		Vector receiptLines = Utility.getElementList("ReceiptLine", xml);
		String thisLine;
		int receiptLinesLen = receiptLines.size();
		for (int i = 0; i < receiptLinesLen; i++) {
			thisLine = (String)receiptLines.get(i);
			String thisLable = Utility.getElement("ReceiptLabel", thisLine);
			if (thisLable.equals(fieldName)) {
				value = Utility.getElement("ReceiptField", thisLine);
				break;
			}
		}
		
		return value;
	}

	public void importReset() {
	}

	public void setSiteName(String siteName) {
	}

	public boolean importEmployees(boolean importAll) {
		return false;
	}

	public boolean exportTimes(ArrayList times) {
		return false;
	}

	public String getEncryptKey() {
		return null;
	}

	public boolean isDisableCustomerBalance() {
		return false;
	}

	public void disconnectAuth() {
	}

	public String[] getIdAndSecret(String key) {
		return new String[0];
	}

	/**
	 * Formats the core's version with the price pattern, e.g. 5.2 becomes "05.2", for
	 * VallaNorLogger.getInstance.
	 */
	private String getApVersion() {
		return decimal.format(core.getApVersion());
	}

	/**
	 * An interrupted sleep is passed to the core as an exception instead of being rethrown.
	 */
	private void pause(long delay) {
		try {
			Thread.sleep(delay);
		} catch (Exception e) {
			handleException(e);
		}
	}

	public void handleException(Exception e) {
		core.raiseException(e);
	}

	// POS Functions ************************************************
	private POSDataContainer getItems(JSONObject data) {
		// Turns Rivhit's item_list into POS items. Each Rivhit item updates the local item with
		// the same accounting reference, or a new one; the POS code is the barcode when Rivhit has
		// one, else the Rivhit id. Any exception stops the loop and returns the items converted so
		// far.
		POSDataContainer items = new POSDataContainer();
		@SuppressWarnings("deprecation")
		Timestamp today = new Timestamp(new Date().getTime());
		try {
			JSONArray itemList = data.getJSONArray("item_list");
			
			// Group names are loaded with one extra Item.Groups call per import, which adds
			// another two-second wait.
			Hashtable itemGroupList = getItemGroupList();
			
			int itemsLen = itemList.length();
			for(int i=0; i<itemsLen; i++) {
				JSONObject jsonItem = itemList.getJSONObject(i);
				String barcode = optString(jsonItem, "barcode", null);
				
				String itemIdString = "";
				// getInt requires item_id; an item without one throws and ends the loop.
				int itemId = jsonItem.getInt("item_id");
				itemIdString = String.valueOf(itemId);
				// update the existing item if one is found
				Item item = core.getItemByAccountingRef(itemIdString);
				boolean isNewItem = false;
				if(item == null) {
					item = new Item();
					isNewItem = true;
				}
				
				item.imported = true;
				item.changed = true;
				item.updated = today;
				if(barcode != null && !barcode.isEmpty())
					item.code = barcode;
				else 
					item.code = itemIdString;
				item.accountingCode = itemIdString;
				item.accountingRef = itemIdString;
				item.description = optString(jsonItem, "item_name");
				item.alternateDescription = optString(jsonItem, "item_extended_description");
				// alternateDescription falls back to the name when Rivhit has no extended
				// description.
				if(item.alternateDescription.isEmpty())
					item.alternateDescription = item.description;
				int groupId = jsonItem.optInt("item_group_id");
				// Items whose group id is unknown keep their earlier type and scale; a group name
				// containing "/#" sets item.scale.
				if(itemGroupList.containsKey(groupId)) {
					String groupName = (String)itemGroupList.get(groupId);
					item.type = (groupName != null) ? groupName : "";
					item.scale = item.type.contains("/#");
				}
				// optDouble returns NaN for a missing field, so cost, price and onHand become NaN
				// when Rivhit omits them.
				item.cost = jsonItem.optDouble("cost_nis");
				boolean exemptVat = jsonItem.optBoolean("exempt_vat",false);
				item.vatCode = exemptVat ? "פטור" : "מעמ";
				// Prices of existing items change only when ItemUpdate is on; all six price levels
				// get the same value, either sale_nis as is or with VAT removed for the item's VAT
				// code.
				if (itemPriceUpdate || isNewItem) {
					if(importedItemsVatNotIncluded) {
						double salePrice = jsonItem.optDouble("sale_nis");
						item.price5 = salePrice;
						item.price4 = salePrice;
						item.price3 = salePrice;
						item.price2 = salePrice;
						item.price1 = salePrice;
						item.price = salePrice;
					}
					else {
						double priceWithVatRemoved = core.getPriceWithVatRemoved(jsonItem.optDouble("sale_nis"), item.vatCode);
						item.price5 = priceWithVatRemoved;
						item.price4 = priceWithVatRemoved;
						item.price3 = priceWithVatRemoved;
						item.price2 = priceWithVatRemoved;
						item.price1 = priceWithVatRemoved;
						item.price = priceWithVatRemoved;
					}
				}
				item.onHand = jsonItem.optDouble("quantity");
				
				items.add(item);
			}
			
			
		} catch (Exception ex) {
			output("Error importing items.");
			logger.log(ex);
		}
		return items;
	}

	private Hashtable getItemGroupList() {
		// Maps group id to group name; a failed call yields an empty map, so imported items keep
		// their current type.
		Hashtable itemGroupList = new Hashtable();
		try {
			JSONObject response = sendQuery("Item.Groups", new JSONObject());
			JSONObject data = response.getJSONObject("data");
			JSONArray itemGroups = data.getJSONArray("item_group_list");
			int itemGroupsLen = itemGroups.length();
			for (int i = 0; i < itemGroupsLen; i++) {
				JSONObject itemGroup = itemGroups.getJSONObject(i);
				itemGroupList.put(itemGroup.getInt("item_group_id"), itemGroup.getString("item_group_name"));
			}
		} catch (Exception ex) {
			output("Error getting item groups from Rivhit.");
			logger.log(ex);
		}
		return itemGroupList;
	}
	
	private POSDataContainer getCustomers(JSONObject data) {
		
		// Converts customer_list into POS customers, skipping the walk-in customer found by its
		// fixed acc_ref. Both code and contact hold the Rivhit id, which addCustomer later reads
		// back as customer_id. The type name comes from customerTypeList and is null for unknown
		// types. An exception stops the loop, reports the JSON of the customer being read and
		// returns those converted so far.
		POSDataContainer customers = new POSDataContainer();
		JSONObject jsonCustomer = null;
		try {
			JSONArray customerList = data.getJSONArray("customer_list");
			int length = customerList.length();
			for (int i = 0; i < length; i++) {
				jsonCustomer = (JSONObject) customerList.get(i);
				int customerId = jsonCustomer.getInt("customer_id");
				String accRef = optString(jsonCustomer, "acc_ref");
				if (accRef.equals("לקוחמזדמן"))
					continue;
				Customer customer = new Customer();
				customer.code = customer.contact = String.valueOf(customerId);
				customer.first = optString(jsonCustomer, "first_name");
				customer.last = optString(jsonCustomer, "last_name");
				customer.phone = optString(jsonCustomer, "phone");
				customer.email = optString(jsonCustomer, "email");
				customer.address1 = optString(jsonCustomer, "street");
				customer.city = optString(jsonCustomer, "city");
				customer.zip = optString(jsonCustomer, "zipcode");
				customer.fax = optString(jsonCustomer, "fax");
				customer.balance = jsonCustomer.optDouble("balance");
				int customerType = jsonCustomer.getInt("customer_type");
				customer.type = (String) customerTypeList.get(customerType);
				customer.note = optString(jsonCustomer, "comments");
				customers.add(customer);
			}
		} catch (Exception e) {
			output("Error importing customer");
			if(jsonCustomer != null)
				output(jsonCustomer.toString());
			logger.log(e);
		}
		return customers;
	}
	
	/**
	 * Sends the customer to Customer.New, or to Customer.Update when isUpdate, and returns the new
	 * Rivhit id, or -1 for updates and failures. On creation the id is written back into contact
	 * and the customer is saved through the core, so later documents find a numeric contact and
	 * reuse it. last_name falls back to the code, acc_ref is sent only for codes of at most 20
	 * characters, and zipcode and customer_type only when numeric.
	 */
	private int createUpdateCustomer(Customer customer, boolean isUpdate) {
		int customerId = -1;
		if (debug)
			core.input("Rivhit Integrator: Creating/Updating Customer Id...");
		JSONObject customerJson = new JSONObject();
		try {
			// A null text field other than zip and type makes these checks throw; the catch then
			// reports the customer as not created and -1 is returned.
			if (!customer.last.trim().isEmpty())
				customerJson.put("last_name", customer.last);
			else
				customerJson.put("last_name", customer.code);
			if (!customer.first.isEmpty())
				customerJson.put("first_name", customer.first);
			if (customer.code.length() <= 20)
				customerJson.put("acc_ref", customer.code);
			if (!customer.address1.isEmpty())
				customerJson.put("address", customer.address1);
			if (!customer.city.isEmpty())
				customerJson.put("city", customer.city);
			if (hasIntValue(customer.zip))
				customerJson.put("zipcode", Integer.valueOf(customer.zip));
			if (!customer.phone.isEmpty())
				customerJson.put("phone", customer.phone);
			if (!customer.fax.isEmpty())
				customerJson.put("fax", customer.fax);
			if (!customer.email.isEmpty())
				customerJson.put("email", customer.email);
			if (!customer.note.isEmpty())
				customerJson.put("comments", customer.note);
			if (hasIntValue(customer.type))
				customerJson.put("customer_type", Integer.valueOf(customer.type));
			if (!customer.country.isEmpty())
				customerJson.put("country", customer.country);
			if (!customer.state.isEmpty())
				customerJson.put("state", customer.state);
			if(isUpdate) {
				customerJson.put("customer_id", customer.contact);
				JSONObject response = sendQuery("Customer.Update", customerJson);
				if (response == null)
					output("Rivhit Integration: Error updating customer " + customer.code);
			} else {
				customerJson.put("id_customer", 0);
				JSONObject response = sendQuery("Customer.New", customerJson);
				if (!isSuccess(response, customerJson)) {
					output("Rivhit Integration: Error creating customer " + customer.code);
				} else {
					JSONObject data = response.getJSONObject("data");
					customerId = data.getInt("customer_id");
					customer.contact = String.valueOf(customerId);
					POSDataContainer customersList = new POSDataContainer();
					customersList.add(customer);
					core.saveAllCustomers(customersList);
				}
			}
		} catch (Exception e) {
			if(isUpdate)
				output("Rivhit Integration: Error updating customer " + customer.code);
			else
				output("Rivhit Integration: Error creating customer " + customer.code);
			logger.log(e);
		}

		return customerId;
	}
	
	/**
	 * Looks up the walk-in customer by its fixed acc_ref with Customer.Get. Only a null reply,
	 * meaning an HTTP error, leads to creating it with Customer.New; a reply without data throws
	 * and leaves cashCustomerId at its earlier value.
	 */
	private void getCashCustomerId() {
		if (debug)
			core.input("Rivhit Integrator: Getting Cash Customer Id...");
		try {
			JSONObject request = new JSONObject();
			request.put("acc_ref","לקוחמזדמן");
			JSONObject response = sendQuery("Customer.Get", request);
			if(response != null) {
				JSONObject data = response.getJSONObject("data");
				cashCustomerId = data.getInt("customer_id");
			} else {
				JSONObject jsonCustomer = new JSONObject();
				jsonCustomer.put("last_name", "לקוח מזדמן");
				jsonCustomer.put("acc_ref", "לקוחמזדמן");
				response = sendQuery("Customer.New", jsonCustomer);
				if(response != null)
					cashCustomerId = response.getInt("customer_id");
				else
					output("Rivhit Integrator: Error Getting Cash Customer Id");
			}
			if (debug)
				core.input("Rivhit Cash Customer Id: " + cashCustomerId);
		} catch (Exception ex) {
			output("Rivhit Integrator: Error Getting Cash Customer Id");
			logger.log(ex);
		}
	}
	
	/**
	 * Makes sure each local VAT code has a Rivhit item named by a fixed prefix followed by the
	 * code. The whole item list is fetched once and searched by exact name; if several match, the
	 * last one wins. A code with no match is created through Item.New, and if that fails its
	 * VatItem keeps rivhitId 0.
	 */
	private void getVatSummaryItemIds() {
		if (debug)
			core.input("Rivhit Integrator: Getting Vat Summary Item Ids...");
		
		try {
			vatSummaryItems = new Hashtable();
			Vector vatCodes = core.getVatCodes();
			JSONObject request, response, thisItem, data, newItem;
			JSONArray itemsList;
			VatItem vatItem;
			ValueAddedTax thisVat;
			int vatCodesLen = vatCodes.size();
			request = new JSONObject();
			response = sendQuery("Item.List", request);
			if(response != null) {
				data = response.getJSONObject("data");
				itemsList = data.getJSONArray("item_list");
				for (int i = 0; i < vatCodesLen; i++) {
					thisVat = (ValueAddedTax)vatCodes.get(i);
					String vatItemName ="פריט סיכום - " + thisVat.code;
					vatItem = new VatItem();
					for(int j=0; j<itemsList.length(); j++) {
						thisItem = itemsList.getJSONObject(j);
						String itemName = thisItem.getString("item_name");
						if(itemName.equals(vatItemName)) {
							vatItem.rivhitId = thisItem.getInt("item_id");
						}
					}
					if(vatItem.rivhitId == 0) {
						newItem = new JSONObject();
						newItem.put("item_name", vatItemName);
						response = sendQuery("Item.New", newItem);
						if (response != null && response.has("data")) {
							data = response.getJSONObject("data");
							vatItem.rivhitId = data.getInt("item_id");
						}
					}
					vatItem.vatCode = thisVat.code;
					vatItem.itemName = vatItemName;
					vatSummaryItems.put(thisVat.code, vatItem);
				}
			}
		} catch (Exception ex) {
			output("Rivhit Integrator: Error Getting Vat Summary Item Ids");
			logger.log(ex);
		}
	}
	
	/**
	 * Fills storage name to id; on failure the map keeps what it had, so documents go without
	 * storage_id.
	 */
	private void getStorageList() {
		if (debug)
			core.input("Rivhit Integrator: Getting Storage List...");
		try {
			JSONObject response = sendQuery("Item.StorageList", new JSONObject());
			if(response != null) {
				JSONObject data = response.getJSONObject("data");
				JSONArray storageListJsonArray = data.getJSONArray("storage_list");
				int storageListLen = storageListJsonArray.length();
				for(int i = 0; i < storageListLen; i++) {
					JSONObject thisStorage = storageListJsonArray.getJSONObject(i);
					storageList.put(thisStorage.getString("storage_name"), thisStorage.getInt("storage_id"));
				}
			} else {
				core.input("Error Getting Storage List.");
			}
		} catch (Exception e) {
			output("Error Getting Storage List.");
			logger.log(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads document types by id with their accounting, invoice-receipt and VAT-inclusion flags.
	 * Unlike the other lookups it reads document_type_list at the top level of the reply, not
	 * under data.
	 */
	private void getDocumnetTypeList() {
		if (debug)
			core.input("Rivhit Integrator: Getting Document Type List...");
		try {
			JSONObject response = sendQuery("Document.TypeList", new JSONObject());
			if(response != null) {
				JSONArray docTypeListJsonArray = response.getJSONArray("document_type_list");
				int docTypeListLen = docTypeListJsonArray.length();
				for (int i = 0; i < docTypeListLen; i++) {
					JSONObject thisDocType = docTypeListJsonArray.getJSONObject(i);
					DocumentType docType = new DocumentType();
					docType.typeId = thisDocType.getInt("document_type");
					docType.name = thisDocType.getString("document_name");
					docType.isAccounting = thisDocType.getBoolean("is_accounting");
					docType.isInvoiceReceipt = thisDocType.getBoolean("is_invoice_receipt");
					docType.priceIncludeVat = thisDocType.getBoolean("price_include_vat");
					documentTypeList.put(docType.typeId, docType);
				}
			} else {
				core.input("Error Getting Document Type List.");
			}
		} catch (Exception e) {
			output("Error Getting Document Type List.");
			logger.log(e);
		}
	}
	
	/**
	 * Maps project name to id; the map is created before the reply is checked, so a failed call
	 * leaves it empty rather than null and the containsKey calls in the builders still work.
	 */
	private void getProjectList() {
		if (debug)
			core.input("Rivhit Integrator: Getting Project List...");
		try {
			JSONObject response = sendQuery("Project.List", new JSONObject());
			projectList = new Hashtable();
			if(response != null) {
				JSONArray projectListJsonArray = response.getJSONObject("data").getJSONArray("project_list");
				int jsonArrayLen = projectListJsonArray.length();
				for (int i = 0; i < jsonArrayLen; i++) {
					JSONObject thisProject = projectListJsonArray.getJSONObject(i);
					projectList.put(thisProject.getString("project_name"), thisProject.getInt("project_id"));
				}
			} else {
				core.input("Error Getting Project List.");
			}
		} catch (Exception e) {
			output("Error Getting Document Type List.");
			logger.log(e);
		}
	}
	
	/**
	 * Maps customer type id to name; as with projects, the map exists even when the call fails.
	 */
	private void getCustomerTypeList() {
		if (debug)
			core.input("Rivhit Integrator: Getting Customer Type List...");
		try {
			JSONObject response = sendQuery("Customer.TypeList", new JSONObject());
			customerTypeList = new Hashtable();
			if(response != null) {
				JSONArray customerTypeListJsonArray = response.getJSONObject("data").getJSONArray("customer_type_list");
				int jsonArrayLen = customerTypeListJsonArray.length();
				for (int i = 0; i < jsonArrayLen; i++) {
					JSONObject thisCustomerType = customerTypeListJsonArray.getJSONObject(i);
					customerTypeList.put(thisCustomerType.getInt("customer_type"), thisCustomerType.getString("customer_type_name"));
				}
			} else {
				core.input("Error Customer Type List.");
			}
		} catch (Exception e) {
			output("Error Getting Customer Type List.");
			logger.log(e);
		}
	}

	/**
	 * Cancels the live Rivhit document found for this order. When none is found the request is not
	 * sent, isSuccess gets a null reply, reports an error, and false is returned.
	 */
	private boolean cancelInvoice(Order order) {
		int[] documentInfo = getExternalDocumentNumber(order);
		int documentNumber = documentInfo[0];
		int documentType = documentInfo[1];
		JSONObject cancelRequest = new JSONObject();
		JSONObject response = null;
		boolean success = false;
		// Both parts must be positive; getExternalDocumentNumber returns zeros when nothing
		// matched.
		if(documentNumber > 0 && documentType > 0) {
			try {
				cancelRequest.put("document_type", documentType);
				cancelRequest.put("document_number", documentNumber);
				cancelRequest.put("price_include_vat", false);
				cancelRequest.put("digital_signature", true);
			}catch(Exception e){
				output("Error Creating Order");
				logger.log(e);
			}
			//cancel document
			response = sendQuery("Document.Cancel", cancelRequest);
		}
		success = isSuccess(response, cancelRequest);
		return success;
	}
	
	/**
	 * Lists Rivhit documents issued on the order's invoice date and returns {document number,
	 * document type} of the first non-cancelled one whose order field equals order.orderId, or {0,
	 * 0} when none matches or the call fails.
	 */
	private int[] getExternalDocumentNumber(Order order) {
		int documentNumber = 0;
		int documentType = 0;
		try {
			JSONObject request = new JSONObject();
			request.put("from_date",invoiceDateFormat.format(order.dateInvoiced));
			request.put("to_date", invoiceDateFormat.format(order.dateInvoiced));
			JSONObject response = sendQuery("Document.List", request);
			boolean success = isSuccess(response, request);
			if(success) {
				JSONArray foundDocuments = response.getJSONObject("data").getJSONArray("document_list");
				int jsonArrayLen = foundDocuments.length();
				for(int i = 0; i < jsonArrayLen; i++) {
					JSONObject thisDocument = foundDocuments.getJSONObject(i);
					boolean isCancelled = thisDocument.getBoolean("is_cancelled");
					String orderId = thisDocument.getString("order");
					if(orderId.equals(order.orderId) && !isCancelled) {
						documentNumber = thisDocument.getInt("document_number");
						documentType = thisDocument.getInt("document_type");
						break;
					}
				}
			} else {
				core.input("Error Getting Rivhit Document Number.");
			}
		} catch (Exception e) {
			output("Error Getting Rivhit Document Number.");
			logger.log(e);
		}
		int[] returnValue = new int[2];
		returnValue[0] = documentNumber;
		returnValue[1] = documentType;
		return returnValue;
	}
	
	/**
	 * True when Integer.valueOf accepts the text; null, blank, padded (" 12") or out-of-range
	 * values give false.
	 */
	private boolean hasIntValue(String value) {
		boolean success = true;
		try {
			Integer.valueOf(value);
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
	
	/**
	 * One entry of the document type list; the flags hold the reply fields read by
	 * getDocumnetTypeList.
	 */
	class DocumentType {
		int typeId;
		String name;
		boolean isInvoiceReceipt;
		boolean isAccounting;
		boolean priceIncludeVat;
	}

	/**
	 * Links a VAT code to the Rivhit item used for its summary lines; rivhitId stays 0 while no
	 * such item is known.
	 */
	class VatItem {
		int rivhitId;
		String vatCode;
		String itemName;
	}
	
	/*
	 * A simple substitute for JSONObject.optString():
	 * returns "" when the key is missing or null.
	 */
	private String optString(JSONObject json, String key) {
		// Any exception from getString is printed and the empty default is kept.
		String value = "";
		try {
			if (!json.isNull(key)) {
				value = json.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/*
	 * A simple substitute for JSONObject.optString():
	 * returns the given default when the key is missing or null.
	 */
	private String optString(JSONObject json, String key, String defualtValue) {
		// The default comes back unchanged, null included, when the key is absent, JSON null or
		// unreadable; getItems passes null as the default for barcode.
		String value = defualtValue;
		try {
			if (!json.isNull(key)) {
				value = json.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Maps each local VAT code to its rate, with a repeated code keeping the last rate; it makes
	 * no remote call and reads no parameters.
	 */
	private void getVatRates() {
		POSDataContainer vatRecords = core.getVatRecords();
		int len = vatRecords.size();
		for(int i = 0; i< len;i++){
			ValueAddedTax tax = (ValueAddedTax) vatRecords.get(i);
			vatRates.put(tax.code, tax.rate);
		}
	}
}

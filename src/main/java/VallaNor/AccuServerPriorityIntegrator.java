/*
 * Connects the point-of-sale server core to a remote accounting service that it reaches over HTTPS
 * with JSON bodies. It pulls items and customers in, and pushes sales out as documents. initialize
 * reads the connection and behaviour parameters, looks up or creates the shared cash customer, and
 * registers this object with the core. Sales leave by one of two paths: a batch path per till and
 * sequence (prepareSalesExport on a worker thread, which merges cash sales into one summary
 * document) or, when LiveAccounting is on, a per-order path in ExportLiveThread. Each sales
 * document is built as a JSON string by a create* method, posted to PRIT_LOADDOC through
 * sendQuery, and its reply is judged by isSuccess. Busy flags on the shared instance guard against
 * overlapping imports and exports.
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
import POSDataObjects.Till;
import POSDataObjects.Transaction;
import POSDataObjects.TransactionReportOptions;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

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
import org.json.JSONException;
import org.json.JSONObject;

public class AccuServerPriorityIntegrator implements ServerObject, VallaNorBase {

  private VallaNorLogger logger;
  private IntegratorStatusLogger statusLogger;
  /**
   * Set first in initialize; every method that reaches the POS data, literals or exception
   * handling goes through it, so those methods must not run before initialize.
   */
  ServerCore core = null;

  private CompanySetupInfo companyInfo;
  private String siteName;
  /**
   * Holds the CUSTNAME returned by the lookup in getCashCustomerId, or stays empty when the lookup
   * found nothing; getCustomers skips the remote customer with this code so it is not imported as
   * an ordinary account.
   */
  private String cashCustomerId = "";
  private String changeRoundingAccount = "";
  /**
   * Reloaded on every batch export; the per-tender classification itself asks core.getTenderCode
   * for each tender.
   */
  private POSDataContainer tenderCodes = null;
  /**
   * Replaced with a fresh Transaction at the start of each prepareSalesExport, so summary totals
   * never carry over from one till/sequence run to the next.
   */
  private Transaction summaryTransaction = null;
  /**
   * Working references into summaryTransaction, returned by getSummaryLineItem and
   * getSummaryTender, whose amounts are added in place.
   */
  private LineItem summaryLine;
  private Tender summaryTender;

  /**
   * Fixed when the integrator is constructed; getItems stamps every imported item's updated field
   * with this value, not with the time of the import.
   */
  Timestamp today = new Timestamp(new Date().getTime());

  /**
   * These three busy flags are what checkExistingRequest reports; each is set at the start of its
   * operation and cleared when it ends.
   */
  private boolean importingInventory = false;
  private boolean importingCustomers = false;
  private boolean exportingSales = false;
  private boolean itemPriceUpdate = true;
  private boolean summarizeAllCashSales = true;
  private boolean debug = false;
  /**
   * When true, exportSales skips the batch path and starts ExportLiveThread instead.
   */
  private boolean liveAccounting = false;
  /**
   * Checked at the top of ExportLiveThread.run; a live export that starts while it is true returns
   * at once.
   */
  private boolean isExportingLive = false;
  /**
   * Lower bound handed to core.getLiveAccountingUpdateOrders; comes from the StartDate parameter,
   * or the current time when that parameter cannot be parsed.
   */
  private Timestamp liveAccountingStartDate;
  /**
   * Till name followed by the sequence number, for example till "T1" and sequence 12 give "T112";
   * createOrder uses it as BOOKNUM for cash and summary documents.
   */
  private String tillSequence;

  /**
   * At least two integer digits and one to three fraction digits, so version 3.5 formats as "03.5"
   * and 3.125 as "03.125"; used only by getApVersion.
   */
  private final DecimalFormat decimal = new DecimalFormat("00.0##");
  private final DecimalFormat decimalPercent = new DecimalFormat("00.0%");
  /**
   * Zero-padded year-month-day, the form every DOCDATE field is sent in.
   */
  private final SimpleDateFormat invoiceDateFormat = new SimpleDateFormat("yyyy-MM-dd"); // -- ord date
  /**
   * Base64 of "user:password", sent as the Basic Authorization header on every request from
   * sendQuery.
   */
  private String authBase64 = "";
  private String baseURL = "";

  /**
   * Sent as the X-App-Id and X-App-Key headers on every request except queries that contain
   * LOGPART.
   */
  private final String appId = "YOUR_APP_ID";
  private final String appKey = "YOUR_APP_KEY";

  /**
   * Cleared when the URL, user or password parameter is missing; initialize registers this object
   * as the integrator handler only while it is true.
   */
  private boolean paramsValid = true;

  /**
   * The order of steps matters: the logger needs core for the version, statusLogger must exist
   * before updateParameters calls setActionLogLimit, and getCashCustomerId needs the baseURL and
   * authBase64 that updateParameters sets.
   */
  public void initialize(ServerCore core, Hashtable parameters) {
    this.core = core;

    logger = VallaNorLogger.getInstance(getApVersion());
    statusLogger = new IntegratorStatusLogger(core);

    pause(500);
    updateParameters(parameters);
    getCashCustomerId();

    // When a required parameter is missing, the object is never handed to the core, so the core
    // does not route exports or imports here.
    if (paramsValid) {
      core.setIntegratorHandler(this);
      core.input(core.getLiteral("\nPriority Integrator started...\n"));
    } else {
      core.input(core.getLiteral("\nPriority Integrator NOT started\n"));
    }

  }

  /**
   * Each required value is tried under two key spellings. The first required value that is missing
   * sets paramsValid to false and returns at once, so every setting read later in the method (item
   * update, summarize, debug, start date, live accounting, log limit) keeps its previous value.
   */
  public void updateParameters(Hashtable parameters) {
    /*=======================
     * Connection parameters
     *======================*/
    baseURL = (String) parameters.get("ServerUrl");
    if (baseURL == null || baseURL.length() == 0) {
      baseURL = (String) parameters.get("serverUrl");
      if (baseURL == null || baseURL.length() == 0) {
        paramsValid = false;
        output("Priority Integrator: Error, ServerUrl not found.");
        return;
      }
    }
    if (!baseURL.startsWith("https://")) {
      baseURL = "https://" + baseURL;
    }
    if (!baseURL.endsWith("/")) {
      baseURL += "/";
    }

    String userString = (String) parameters.get("user");
    if (userString == null || userString.length() == 0) {
      userString = (String) parameters.get("User");
      if (userString == null || userString.length() == 0) {
        paramsValid = false;
        output("Priority Integrator: Error, user not found.");
        return;
      }
    }

    String passwordString = (String) parameters.get("password");
    if (passwordString == null || passwordString.length() == 0) {
      passwordString = (String) parameters.get("Password");
      if (passwordString == null || passwordString.length() == 0) {
        paramsValid = false;
        output("Priority Integrator: Error, password not found.");
        return;
      }
    }

    String userAndPassword = userString + ":" + passwordString;
    // The credentials are turned into bytes with the platform default charset before encoding, so
    // non-ASCII user names or passwords depend on that default.
    authBase64 = new String(Base64.encode(userAndPassword.getBytes()));

    String itemUpdateString = (String) parameters.get("ItemUpdate");
    if (itemUpdateString == null || itemUpdateString.length() == 0) {
      itemUpdateString = (String) parameters.get("itemUpdate");
    }
    // An absent ItemUpdate means prices are refreshed on import; any present value other than
    // "true" (in any letter case) turns refresh off, because Boolean.parseBoolean returns false
    // for it.
    if (itemUpdateString == null || itemUpdateString.length() == 0) {
      itemPriceUpdate = true;
    } else {
      itemPriceUpdate = Boolean.parseBoolean(itemUpdateString);
    }

    // Only this one spelling is read, and absence means false, which overrides the field's initial
    // value of true.
    String summarize = (String) parameters.get("SummarizeAllCashSales");
    if (summarize == null || summarize.length() == 0) {
      summarizeAllCashSales = false;
    } else {
      summarizeAllCashSales = Boolean.parseBoolean(summarize);
    }

    String debugString = (String) parameters.get("Debug");
    if (debugString == null || debugString.length() == 0) {
      debug = false;
    } else {
      debug = Boolean.parseBoolean(debugString);
    }

    // StartDate is read as fixed positions: the first two characters are the day, the next two the
    // month and the next four the year. A missing value throws on substring and a non-digit throws
    // on parsing; both fall to the catch, which uses the current time instead.
    String startDateString = (String) parameters.get("StartDate");
    try {
      int day = Integer.valueOf(startDateString.substring(0, 2));
      int month = Integer.valueOf(startDateString.substring(2, 4));
      int year = Integer.valueOf(startDateString.substring(4, 8));
  
      // GregorianCalendar months are zero-based, hence month - 1; the time of day is midnight.
      Calendar cal = new GregorianCalendar(year, month - 1, day);
      liveAccountingStartDate = new Timestamp(cal.getTimeInMillis());
    } catch (Exception e) {
      output("Priority Integrator: Error, StartDate not found.");
      liveAccountingStartDate = new Timestamp(Calendar.getInstance().getTimeInMillis());
    }

    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    output("Priority Integrator: StartDate " + dateTimeFormat.format(liveAccountingStartDate));
    
    String liveAccountingString = (String) parameters.get("LiveAccounting");
    if (liveAccountingString == null || liveAccountingString.length() == 0) {
      liveAccounting = false;
    } else {
      liveAccounting = Boolean.parseBoolean(liveAccountingString);
    }

    //Action log limit
    siteName = core.getSiteName();
    // The log limit falls back to 100 when the parameter is absent or is not a valid integer.
    int logLimit = 100; // Default
    String actionLogLimit = (String) parameters.get("ActionLogLimit");
    if (actionLogLimit != null) {
      try {
        logLimit = Integer.valueOf(actionLogLimit);
      } catch (Exception ex) {
        logLimit = 100;
      }
    }
    statusLogger.setActionLogLimit(logLimit);

    core.input(core.getLiteral("\nPriority Integrator Parameters updated.\n"));
  }

  /**
   * Percent-encodes only spaces and apostrophes and leaves every other character as it is. It
   * sends a GET when payload is null and otherwise POSTs the payload as JSON, then returns the
   * reply's "value" array when present, or the single reply object wrapped in an array. A 401, any
   * other non-success status, or any exception returns an empty array, which isSuccess treats as
   * failure.
   */
  public JSONArray sendQuery(String queryString, String payload) {
    JSONArray value = new JSONArray();
    try {
      URL url;
      HttpsURLConnection urlConnection;
      StringBuffer response;
      StringBuilder sb;
      SSLContext ssl_ctx;
      SSLSocketFactory socketFactory;
      BufferedReader br;
      OutputStream os;
      int HttpResult;
      String line;
      boolean done;
      String urlString;

      response = new StringBuffer();

      // Replace White space in query
      queryString = queryString.replace(" ", "%20");
      // For example, the query "CUSTNAME eq 'X'" becomes "CUSTNAME%20eq%20%27X%27" before it is
      // appended to baseURL.
      queryString = queryString.replace("'", "%27");

      urlString = baseURL + queryString;

      // A new TLS 1.2 context is built on every call and is also installed as the JVM-wide
      // default, which affects every later default SSL connection in the process.
      ssl_ctx = SSLContext.getInstance("TLSv1.2");
      SSLContext.setDefault(ssl_ctx);
      // Null arguments make the context use the default key managers, trust managers and random
      // source.
      ssl_ctx.init(null, null, null);
      socketFactory = ssl_ctx.getSocketFactory();

      String responseBody = "";

      done = false;
      while (!done) {

        url = new URL(urlString);
        urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setSSLSocketFactory(socketFactory);
        urlConnection.setRequestProperty("Authorization", "Basic " + authBase64);
        // Item-catalogue queries (LOGPART) go out with Basic authorization only; every other
        // request also carries the application headers.
        if (!queryString.contains("LOGPART")) {
          urlConnection.setRequestProperty("X-App-Id", appId);
          urlConnection.setRequestProperty("X-App-Key", appKey);
        }
        // The request body is echoed through output, which always prints it to standard out and,
        // in debug mode, also logs it.
        if (payload != null) {
          output("Request:");
          output(payload);
          urlConnection.setRequestMethod("POST");
          urlConnection.setDoOutput(true);
          urlConnection.setRequestProperty("Accept", "*/*");
          urlConnection.setRequestProperty("Content-Type", "application/json;odata.metadata=minimal");

          os = urlConnection.getOutputStream();
          os.write(payload.getBytes("UTF-8"));
          os.close();
        } else {
          urlConnection.setRequestMethod("GET");
          urlConnection.setRequestProperty("Content-Type", "application/json");
        }

        sb = new StringBuilder();
        HttpResult = urlConnection.getResponseCode();

        // Both 200 and 201 count as success, because a POST that creates a document may answer
        // with 201.
        if (HttpResult == HttpURLConnection.HTTP_OK || HttpResult == HttpURLConnection.HTTP_CREATED) {
          br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
          line = null;
          while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
          }
          br.close();

          responseBody += sb.toString();

          // The whole body is parsed as one JSON object; a body that is not an object raises
          // JSONException, which is caught below, and the method returns an empty array.
          JSONObject json = new JSONObject(responseBody);
          // OData collection replies carry their rows under "value"; single-entity replies, such
          // as a load-document result, are returned as a one-element array so callers can always
          // read index 0.
          if (json.has("value")) {
            value = json.getJSONArray("value");
          } else
            value.put(json);

          output("Response:");
          output(responseBody);

        } else if (HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED) {

          output("Priority Integrator: Credentials Invalid");
          done = true;

        } else {
          // Any other status logs the reason phrase and the error body and returns whatever value
          // holds, which is the empty array.
          output("" + urlConnection.getResponseMessage());

          br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "utf-8"));
          line = null;
          while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
          }
          output(sb.toString());
          br.close();
          output("" + sb.toString());

          done = true;
        }

        // The loop runs once per request. Every branch either fills responseBody or sets done, so
        // there is no retry in practice.
        if (responseBody != null && !responseBody.isEmpty()) {
          done = true;
        }
      }

      // Every completed exchange is followed by a two-second wait, so an export of N documents
      // takes at least 2N seconds; an exception skips the wait.
      pause(2000);

    } catch (Exception e) {
      output(e);
    }
    return value;
  }

  /**
   * Searches summaryTransaction linearly by itemId and returns the existing line, so each item
   * appears only once in the summary. When no line matches, it creates one that copies only the
   * item's identity and description, with all amounts left at zero for the caller to add to.
   */
  private LineItem getSummaryLineItem(LineItem lineItem) {
    LineItem foundLine = null;
    LineItem thisLine;
    int linesLen = summaryTransaction.lineItems.size();
    for (int i = 0; i < linesLen; i++) {
      thisLine = (LineItem) summaryTransaction.lineItems.get(i);
      if (thisLine.itemId.equals(lineItem.itemId)) {
        foundLine = thisLine;
        break;
      }
    }
    if (foundLine == null) {
      foundLine = new LineItem();
      foundLine.itemId = lineItem.itemId;
      foundLine.itemName = lineItem.itemName;
      foundLine.itemDescription = lineItem.itemDescription;
      summaryTransaction.lineItems.add(foundLine);
    }
    return foundLine;
  }

  /**
   * Works like getSummaryLineItem but matches on tender code; a new summary tender copies the
   * code, description and GL account and starts with a zero amount.
   */
  private Tender getSummaryTender(Tender tender) {
    Tender foundTender = null;
    Tender thisTender;
    int linesLen = summaryTransaction.tendering.size();
    for (int i = 0; i < linesLen; i++) {
      thisTender = (Tender) summaryTransaction.tendering.get(i);
      if (thisTender.code.equals(tender.code)) {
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
   * Runs the batch export off the caller's thread; the finally block clears exportingSales (set by
   * exportSales before start) whether the export returns or throws, and the boolean result of
   * prepareSalesExport is discarded.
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
        prepareSalesExport(sequence, till, isResend);
      } catch (Exception ex) {
        handleException(ex);
        return;
      } finally {
        exportingSales = false;
      }
    }
  }

  /**
   * Loads the sales for one till and sequence and turns each transaction into zero or more
   * document strings collected in invoicesToSend, while merging cash sales into
   * summaryTransaction. Nothing is sent during that pass. The summary document is posted first and
   * the collected documents follow in order.
   */
  public boolean prepareSalesExport(int sequence, String till, boolean isResend) {
    core.input(core.getLiteral("\nPriority Integrator - Starting Sales Export"));
    // Must be set before any createOrder call, because cash and summary documents read it for
    // BOOKNUM.
    tillSequence = till + sequence;

    String thisInvoice;
    POSDataContainer transactions = null;
    // Get cash customer ID
    getCashCustomerId();
    // get company setup and tender codes
    companyInfo = core.getCompanySetup();
    ArrayList invoicesToSend = new ArrayList();
    summaryTransaction = new Transaction();
    Reset reset = core.getReset(till, sequence);
    boolean success = false;

    try {
      try {
        logger.log("get export sales transactions from the db");
        transactions = core.getExportSales(sequence, till);
      } catch (Exception ex) {
        // Only failures whose message contains "Missing" abort with a status entry. Any other
        // exception leaves transactions null, the loop below then fails and is caught by the outer
        // handler, and the null check after the loop reports that no sales were found.
        if (ex.getMessage().contains("Missing")) {
          core.input(
              core.getLiteral("\nPriority Integrator - Missing items/customers, export aborted (see Missing" + till + sequence + ".log file)"));
          statusLogger.log(core.getLiteral("ExportSales"), "Failed",
              core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");

          return success;
        }
      }
      try {
        tenderCodes = core.getTenderCodesList();
      } catch (Exception ex) {
        if (ex.getMessage().contains("Missing")) {
          core.input(core
              .getLiteral("\nnPriority Integrator - Missing items/customers, export aborted (see Missing") + till + sequence + core.getLiteral(".log file)"));
          statusLogger.log(core.getLiteral("ExportSales"), "Failed",
              core.getLiteral("Missing items/customers, Export Sales aborted...") + "(see Missing" + till + sequence + ".log file)");
          return success;
        }
      }

      logger.log("starting to convert sales");

      Tender thisTender;
      Transaction thisTransaction;
      int transLen = 0;
      transLen = transactions.size();
      for (int i = 0; i < transLen; i++) {
        thisTransaction = (Transaction) transactions.get(i);
        boolean isCash = false;
        // A transaction with no customer code counts as a cash sale, whatever tenders it carries.
        isCash = (thisTransaction.customerCode == null || thisTransaction.customerCode.isEmpty());

        logger.log("processing transaction :" + thisTransaction.invoice);

        // Handle regular AR or cash/check transaciton
        // Determine if sale should be part of daily summary or if it
        // contains an AR tender
        boolean hasAR = false;
        boolean hasCP = false;
        int tendersLen = thisTransaction.tendering.size();

        // Each tender of type "A" produces its own "0005" document (lines, no payments), and each
        // tender of type "Y" produces its own "0007" document (payments, no lines), so two "A"
        // tenders give two documents. The hasAR passed for a "Y" tender is true only when an "A"
        // tender came earlier in the list, which decides createOrder's customer branch.
        for (int j = 0; j < tendersLen; j++) {
          thisTender = (Tender) thisTransaction.tendering.get(j);
          TenderCode tenderCode = core.getTenderCode(thisTender.code);
          if (tenderCode.tenderType.equals("A")) { // AR tender
            hasAR = true;
            // Create invoice for AR tender
            thisInvoice = createOrder(thisTransaction, reset, isCash, hasAR, "0005");
            invoicesToSend.add(thisInvoice);

          } else if (tenderCode.tenderType.equals("Y")) { // check payment invoice
            hasCP = true;
            // Create payment invoice
            thisInvoice = createOrder(thisTransaction, reset, isCash, hasAR, "0007");
            invoicesToSend.add(thisInvoice);
          }
        }

        // A customer-less sale, or, with SummarizeAllCashSales, any sale without an "A" tender, is
        // merged into the summary. This also happens when a "Y" tender has already produced its
        // own "0007" document for the sale.
        if (isCash || (summarizeAllCashSales && !hasAR)) {
          // Cash sale
          // Add to daily summary invoice
          summaryTransaction.total += thisTransaction.total;
          int linesLen = thisTransaction.lineItems.size();
          for (int j = 0; j < linesLen; j++) {
            LineItem thisLine = (LineItem) thisTransaction.lineItems.get(j);
            summaryLine = getSummaryLineItem(thisLine);
            summaryLine.vatGross += thisLine.vatGross;
            summaryLine.quantity += thisLine.quantity;
            summaryLine.vatTax1 += thisLine.vatTax1;
            summaryLine.vatTax2 += thisLine.vatTax2;
          }
          // handle tenders
          for (int j = 0; j < tendersLen; j++) {
            thisTender = (Tender) thisTransaction.tendering.get(j);
            summaryTender = getSummaryTender(thisTender);
            summaryTender.amount += thisTender.amount;
          }
        } else {

          // An account sale that also has other tenders gets an extra "0007" payment document
          // built from all of its tenders.
          if (hasAR && tendersLen > 1) {
            // Create payment invoice for the other tenders
            thisInvoice = createOrder(thisTransaction, reset, isCash, hasAR, "0007");
            invoicesToSend.add(thisInvoice);
          }

          // A customer sale with neither an "A" nor a "Y" tender gets one "0001" document that
          // carries both lines and payments.
          if (!hasCP && !hasAR) {
            thisInvoice = createOrder(thisTransaction, reset, isCash, hasAR, "0001");
            invoicesToSend.add(thisInvoice);
          }

        }

      }

    } catch (Exception e) {
      handleException(e);
    }

    // Checked after the conversion pass, so a run that loaded nothing, or failed to load, is
    // logged as a failed export and nothing is sent.
    if (transactions == null || transactions.size() == 0) {

      core.input(core.getLiteral("\nPriority Integrator - No sales records found to export"));
      statusLogger.log(core.getLiteral("ExportSales"), "Failed",
          core.getLiteral("No sales records found to export, Export Sales aborted..."));
      return false;

    }

    core.input(core.getLiteral("\nPriority Integrator - Exporting Sales for Till " + till + " Sequence " + sequence));

    // The summary is sent only when at least one sale was merged; isCash=true makes it use
    // tillSequence as BOOKNUM and the shared cash customer.
    if (summaryTransaction.lineItems.size() > 0) {
      String summaryInvoice = createOrder(summaryTransaction, reset, true, false, "0001");
      JSONArray responseArray = sendQuery("PRIT_LOADDOC", summaryInvoice);
      isSuccess(responseArray);
    }

    JSONArray responseArray;
    String transQuery;
    int invoicesLen = invoicesToSend.size();
    // Each reply is judged by isSuccess, but a failed document does not stop the remaining ones
    // from being sent.
    for (int i = 0; i < invoicesLen; i++) {
      transQuery = (String) invoicesToSend.get(i);
      responseArray = sendQuery("PRIT_LOADDOC", transQuery.toString());
      isSuccess(responseArray);
    }

    core.input(core.getLiteral("\nPriority Integrator - Finished Sales Export for Till " + till + " Sequence " + sequence));
    statusLogger.log(core.getLiteral("ExportSales"), "Completed",
        core.getLiteral("Completed, Export Sales for Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " + till);
    return success;
  }

  /**
   * Builds one batch-path document string. A loadCode of "0007" leaves out the lines, "0005"
   * leaves out the payments, and any other code (the callers pass "0001") keeps both. The customer
   * test repeats the caller's summary condition, so cash and summarized sales get tillSequence and
   * the shared cash customer, and other sales get their invoice number and full customer details.
   * Any exception is logged and an empty string is returned.
   */
  public String createOrder(Transaction thisTransaction,
      Reset reset, boolean isCash, boolean hasARTender, String loadCode) {
    output("\nPriority Integration - Adding Invoice for Transaction " + thisTransaction.transaction);
    JSONObject jsonInvoice = new JSONObject();
    String jsonStringInvoice = "";

    try {
      // The date comes from the reset's start, not from the sale itself, so every document of one
      // till sequence carries the same DOCDATE.
      jsonInvoice.put("DOCDATE", invoiceDateFormat.format(reset.start));

      jsonInvoice.put("CASHNAME", companyInfo.tenderSummaryAcct);
      jsonInvoice.put("STATDES", "טיוטא");
      jsonInvoice.put("CURCODE", "");
      jsonInvoice.put("BRANCHNAME", "");
      jsonInvoice.put("LOCNAME", "0");
      // The warehouse is sent only when the company setup has one configured.
      if (companyInfo.qbClassExports != null)
        jsonInvoice.put("WARHSNAME", companyInfo.qbClassExports);

      Till till = core.getTillByName(reset.till);

      if (!loadCode.equals("0007"))
        addItems(new Vector(thisTransaction.lineItems), jsonInvoice, till);

      if (!loadCode.equals("0005"))
        addPayments(new Vector(thisTransaction.tendering), jsonInvoice);

      if (isCash || (summarizeAllCashSales && !hasARTender)) {
        jsonInvoice.put("BOOKNUM", tillSequence);
        jsonInvoice.put("SHAREDCUST", "לקוחמזדמן");
        jsonInvoice.put("CUSTDES", "לקוח מזדמן");
      } else {
        jsonInvoice.put("BOOKNUM", String.valueOf(thisTransaction.invoice));

        Customer customer = core.getCustomerByCode(thisTransaction.customerCode);
        // Strips every character except digits and dots, so "(12) 345-678" becomes "12345678".
        String phone = customer.phone.replaceAll("[^\\d.]", "");
        jsonInvoice.put("SHAREDCUST", customer.code);
        String name = customer.first.trim();
        // Joins first, middle and last with single spaces and skips blank parts, so "A", "", "B"
        // gives "A B".
        name += (customer.middle.trim().isEmpty()) ? "" : " " + customer.middle.trim();
        name += (customer.last.trim().isEmpty()) ? "" : " " + customer.last.trim();
        jsonInvoice.put("CUSTDES", name);
        jsonInvoice.put("FIRMNAME", customer.companyName);
        jsonInvoice.put("ADDRESS", customer.address1);
        jsonInvoice.put("ADDRESS2", customer.address2);
        jsonInvoice.put("CITY", customer.city);
        jsonInvoice.put("PHONE1", phone);
        jsonInvoice.put("EMAIL", customer.email);
        jsonInvoice.put("ZIP", customer.zip);
        jsonInvoice.put("PHONE2", customer.fax);

        // The note is sent as a one-row text subform, and only when it is non-empty.
        if (!customer.note.isEmpty()) {
          JSONArray textJsonArray = new JSONArray();
          JSONObject textJsonObject = new JSONObject();
          textJsonObject.put("TEXT", customer.note);
          textJsonArray.put(textJsonObject);
          jsonInvoice.put("PRIT_CUSTTEXT_SUBFORM", textJsonArray);
        }
      }

      jsonInvoice.put("LOADCODE", loadCode);

      // Must run last, after every other field, because it splices the execute subform in before
      // the closing brace of the finished string.
      jsonStringInvoice = addPritInterfaceSubform(jsonInvoice.toString());

    } catch (Exception ex) {
      output(ex);
    }

    return jsonStringInvoice;
  }

  /**
   * Returns at once; the export runs on its own thread and does nothing when LiveAccounting is
   * off.
   */
  public void exportLiveAccountingUpdate() {

    if (liveAccounting) {
      ExportLiveThread syncThread = new ExportLiveThread();
      syncThread.start();
    }
  }

  public Vector getCompanyInfoList() {
    return null;
  }

  /**
   * Exports each order returned since liveAccountingStartDate as one or more documents chosen from
   * its tenders. The order's live-accounting timestamp is written only when every document sent
   * for it succeeded. An exception while exporting one order is logged and the loop moves on to
   * the next order.
   */
  class ExportLiveThread extends Thread {

    public ExportLiveThread() {
    }

    public void run() {

      // Returns at once when another live export on this instance is still running.
      if (isExportingLive) {
        return;
      }

      try {
        isExportingLive = true;

        core.input("Priority Integration: Starting Export Live...");

        // get company setup
        companyInfo = core.getCompanySetup();

        // get orders
        POSDataContainer updateOrders = core.getLiveAccountingUpdateOrders(liveAccountingStartDate);
        int numOrders = updateOrders.size();

        int exportedOrders = 0;
        for (int i = 0; i < numOrders; i++) {

          Order thisOrder = (Order) updateOrders.get(i);

          // Don't export if tied to return
          if (thisOrder.originalInvoiceNumber > 0)
            continue;

          try {

            // Export individual order
            String remoteOrder;
            JSONArray responseArray;

            Tender thisTender;

            boolean success = true;
            int tendersLen = thisOrder.tenderings.size();

            // Handle regular AR or cash/check transaciton
            boolean hasAR = false;
            boolean hasCP = false;
            boolean hasCashReturn = false;
            double orderTenderTotal = 0;
            // Voided tenders ("V") are skipped. An "A" tender sends a "0005" document, a "Y"
            // tender sends a "0007" document, and a negative "P" tender whose status is not "X"
            // counts as a cash return and sends a "0005" document. Every other tender only adds
            // its amount to orderTenderTotal.
            for (int j = 0; j < tendersLen; j++) {
              thisTender = (Tender) thisOrder.tenderings.get(j);

              if (thisTender.status.equals("V"))
                continue;

              if (thisTender.type.equals("A")) { // AR tender
                // Create invoice for AR tender
                remoteOrder = createRemoteOrderAccountsReceivable(thisOrder);
                responseArray = sendQuery("PRIT_LOADDOC", remoteOrder);
                success = success && isSuccess(responseArray);
                hasAR = true;
              } else if (thisTender.type.equals("Y")) { // check payment invoice
                // Create payment invoice
                remoteOrder = createRemoteOrderPayment(thisOrder);
                responseArray = sendQuery("PRIT_LOADDOC", remoteOrder);
                success = success && isSuccess(responseArray);
                hasCP = true;
              } else if (thisTender.amount < 0 && thisTender.type.equals("P") && !thisTender.status.equals("X")) {
                // Cash return: create AR invoice
                remoteOrder = createRemoteOrderAccountsReceivable(thisOrder);
                responseArray = sendQuery("PRIT_LOADDOC", remoteOrder);
                success = success && isSuccess(responseArray);
                hasCashReturn = true;
              } else {
                orderTenderTotal += thisTender.amount;
              }
            }

            // payment invoice when AR is combined with other tenders or there is a cash return
            if ((hasAR && tendersLen > 1) || (hasCashReturn)) {
              remoteOrder = createRemoteOrderPayment(thisOrder);
              responseArray = sendQuery("PRIT_LOADDOC", remoteOrder);
              success = success && isSuccess(responseArray);
            }

            // create regular invoice if cash
            if (!hasCP && !hasAR && !hasCashReturn && orderTenderTotal > 0) {

              remoteOrder = createRemoteOrder(thisOrder);
              responseArray = sendQuery("PRIT_LOADDOC", remoteOrder);
              success = success && isSuccess(responseArray);
            }

            

            // create delivery note if client owes
            if (tendersLen == 0 || orderTenderTotal == 0) {

              remoteOrder = createRemoteDeliveryNote(thisOrder);
              responseArray = sendQuery("PRIT_LOADDOC", remoteOrder);
              success = success && isSuccess(responseArray);
            }

            // The stored timestamp is the time of this export, not the order's invoice date.
            if (success) {
              Date updateDate = new Date();
              Timestamp updateTimestamp = new Timestamp(updateDate.getTime());
              core.updateLiveAccountingTimeStamp(thisOrder.orderNumber, updateTimestamp);

              // Mark order as exported
              output("Priority Integrator: invoice " +
                  thisOrder.receiptNumber + " exported successfully.");
              exportedOrders++;
            } else {
              output("Priority Integrator: error exporting invoice " + thisOrder.receiptNumber);
            }
          } catch (Exception e) {
            output("Priority Integrator: Error exporting invoice " + thisOrder.receiptNumber);
            output(e);
          }

        }

        core.input("Total Exported " + exportedOrders + " Orders.");

      } catch (Exception e) {
        output(e);
      } finally {
        isExportingLive = false;
      }
    }
  }

  /**
   * Returns false for an empty array, which is what sendQuery returns on every failure. Otherwise
   * it reads only the first element: a SUCCESS of "N" in any letter case means failure, and any
   * other value, or no SUCCESS key at all, means success. A non-empty list reply such as an item
   * catalogue therefore counts as success.
   */
  private boolean isSuccess(JSONArray responseArray) {
    String successString = "";
    boolean success = false;
    try {
      if (responseArray.length() > 0) {

        if (responseArray.getJSONObject(0).has("SUCCESS")) {
          successString = responseArray.getJSONObject(0).getString("SUCCESS");
          success = !successString.equalsIgnoreCase("N");
        } else {
          success = true;
        }
      }
    } catch (Exception e) {
      output(e);
    }
    return success;
  }

  /**
   * Lines, customer and BOOKNUM, with no payments. The till comes from the first tender, which
   * always exists here because this builder is called only from the tender loop.
   */
  public String createRemoteOrderAccountsReceivable(Order order) {
    output("\nPriority Integration - Adding Invoice number " + order.receiptNumber);
    JSONObject jsonInvoice = new JSONObject();
    String loadCode = "0005";
    String jsonStringInvoice = "";
    Till till = core.getTillByName(((Tender) order.tenderings.get(0)).till);

    try {
      jsonInvoice.put("DOCDATE", invoiceDateFormat.format(order.dateInvoiced));

      jsonInvoice.put("CASHNAME", companyInfo.tenderSummaryAcct);
      jsonInvoice.put("STATDES", "טיוטא");
      jsonInvoice.put("CURCODE", "");
      jsonInvoice.put("BRANCHNAME", "");
      jsonInvoice.put("LOCNAME", "0");
      if (companyInfo.qbClassExports != null)
        jsonInvoice.put("WARHSNAME", companyInfo.qbClassExports);

      addItems(order.lineItems, jsonInvoice, till);

      addCustomer(order.customer, jsonInvoice);

      jsonInvoice.put("BOOKNUM", String.valueOf(order.receiptNumber));
      jsonInvoice.put("LOADCODE", loadCode);

      jsonStringInvoice = addPritInterfaceSubform(jsonInvoice.toString());

    } catch (Exception ex) {
      output(ex);
    }

    return jsonStringInvoice;
  }

  /**
   * The order may have no tenders, so the till is found by looking up the transaction with this
   * receipt number within one second either side of the invoice time and taking the first match.
   * Unlike the other builders, it sends no CASHNAME.
   */
  public String createRemoteDeliveryNote(Order order) {
    output("\nPriority Integration - Adding Invoice number " + order.receiptNumber);
    JSONObject jsonInvoice = new JSONObject();
    String loadCode = "0008";
    String jsonStringInvoice = "";

    TransactionReportOptions options = new TransactionReportOptions();
    options.fromDate = new Timestamp(order.dateInvoiced.getTime() - 1000);
    options.thruDate = new Timestamp(order.dateInvoiced.getTime() + 1000);
    options.invoiceNumber = order.receiptNumber;

    POSDataContainer transactions = core.getTransactionReportData(options);
    Transaction tran = (Transaction) transactions.get(0);
    Till till = core.getTillByName(tran.till);

    try {
      jsonInvoice.put("DOCDATE", invoiceDateFormat.format(order.dateInvoiced));

      jsonInvoice.put("STATDES", "טיוטא");
      jsonInvoice.put("CURCODE", "");
      jsonInvoice.put("BRANCHNAME", "");
      jsonInvoice.put("LOCNAME", "0");
      if (companyInfo.qbClassExports != null)
        jsonInvoice.put("WARHSNAME", companyInfo.qbClassExports);

      addItems(order.lineItems, jsonInvoice, till);

      addCustomer(order.customer, jsonInvoice);

      jsonInvoice.put("BOOKNUM", String.valueOf(order.receiptNumber));
      jsonInvoice.put("LOADCODE", loadCode);

      jsonStringInvoice = addPritInterfaceSubform(jsonInvoice.toString());

    } catch (Exception ex) {
      output(ex);
    }

    return jsonStringInvoice;
  }

  /**
   * Payments, customer and BOOKNUM, with no lines, so no till lookup is needed.
   */
  public String createRemoteOrderPayment(Order order) {
    output("\nPriority Integration - Adding Invoice number " + order.receiptNumber);
    JSONObject jsonInvoice = new JSONObject();
    String loadCode = "0007";
    String jsonStringInvoice = "";

    try {
      jsonInvoice.put("DOCDATE", invoiceDateFormat.format(order.dateInvoiced));

      jsonInvoice.put("CASHNAME", companyInfo.tenderSummaryAcct);
      jsonInvoice.put("STATDES", "טיוטא");
      jsonInvoice.put("CURCODE", "");
      jsonInvoice.put("BRANCHNAME", "");
      jsonInvoice.put("LOCNAME", "0");
      if (companyInfo.qbClassExports != null)
        jsonInvoice.put("WARHSNAME", companyInfo.qbClassExports);

      addPayments(order.tenderings, jsonInvoice);

      addCustomer(order.customer, jsonInvoice);

      jsonInvoice.put("BOOKNUM", String.valueOf(order.receiptNumber));
      jsonInvoice.put("LOADCODE", loadCode);

      jsonStringInvoice = addPritInterfaceSubform(jsonInvoice.toString());

    } catch (Exception ex) {
      output(ex);
    }

    return jsonStringInvoice;
  }

  /**
   * Lines, payments and customer together. It is called only when orderTenderTotal is above zero,
   * which means at least one tender exists for the till lookup.
   */
  public String createRemoteOrder(Order order) {
    output("\nPriority Integration - Adding Invoice number " + order.receiptNumber);
    JSONObject jsonInvoice = new JSONObject();
    String loadCode = "0001";
    String jsonStringInvoice = "";
    Till till = core.getTillByName(((Tender) order.tenderings.get(0)).till);

    try {
      jsonInvoice.put("DOCDATE", invoiceDateFormat.format(order.dateInvoiced));

      jsonInvoice.put("CASHNAME", companyInfo.tenderSummaryAcct);
      jsonInvoice.put("STATDES", "טיוטא");
      jsonInvoice.put("CURCODE", "");
      jsonInvoice.put("BRANCHNAME", "");
      jsonInvoice.put("LOCNAME", "0");
      if (companyInfo.qbClassExports != null)
        jsonInvoice.put("WARHSNAME", companyInfo.qbClassExports);

      addItems(order.lineItems, jsonInvoice, till);

      addPayments(order.tenderings, jsonInvoice);

      addCustomer(order.customer, jsonInvoice);

      jsonInvoice.put("BOOKNUM", String.valueOf(order.receiptNumber));
      jsonInvoice.put("LOADCODE", loadCode);

      jsonStringInvoice = addPritInterfaceSubform(jsonInvoice.toString());

    } catch (Exception ex) {
      output(ex);
    }

    return jsonStringInvoice;
  }

  /**
   * PARTNAME is the item's accounting code, or the POS item id when that is blank. TOTPRICE is the
   * line's gross amount rounded to cents, and COSTCNAME is the till's GL department. Any
   * exception, for example an unknown item code, skips the whole lines subform, so the document
   * goes out without PRIT_DOCLINE_SUBFORM.
   */
  private void addItems(Vector lineItems, JSONObject jsonInvoice, Till till) {
    try {

      JSONArray jsonItemsArray = new JSONArray();
      JSONObject jsonItem;
      int itemsSize = lineItems.size();
      Item item;
      LineItem thisItem;
      String partName;
      for (int i = 0; i < itemsSize; i++) {
        jsonItem = new JSONObject();
        thisItem = (LineItem) lineItems.get(i);
        item = core.getItemByCode(thisItem.itemId);
        partName = item.accountingCode;
        if (partName == null || partName.isEmpty())
          partName = thisItem.itemId;

        jsonItem.put("PARTNAME", partName);
        jsonItem.put("QUANT", thisItem.quantity);
        // Rounds to two decimals. For example, 19.99 stays 19.99 and 12.349 becomes 12.35.
        double totalPrice = Math.round(thisItem.vatGross * 100);
        jsonItem.put("TOTPRICE", totalPrice / 100.0);
        jsonItem.put("COSTCNAME", till.glDepartment);

        jsonItemsArray.put(jsonItem);
      }

      jsonInvoice.put("PRIT_DOCLINE_SUBFORM", jsonItemsArray);
    } catch (Exception e) {
      output(e);
    }
  }

  /**
   * Sorts tenders into three groups. "P" and "X" tenders are summed into cashTotal, "$" tenders go
   * to the second subform with their check details, and all other tenders go to the first subform,
   * where "D" tenders also get a masked card number and an installment count. Any exception skips
   * both subforms.
   */
  private void addPayments(Vector tenderings, JSONObject jsonInvoice) {
    try {
      JSONArray jsonTendersArray = new JSONArray();
      JSONArray jsonTenders2Array = new JSONArray();
      JSONObject jsonTender;

      Tender thisTender;
      TenderCode tenderCode;
      double cashTotal = 0;
      int tendersLen = tenderings.size();
      for (int i = 0; i < tendersLen; i++) {
        thisTender = (Tender) tenderings.get(i);
        tenderCode = core.getTenderCode(thisTender.code);

        if (tenderCode.tenderType.equals("P") || tenderCode.tenderType.equals("X")) {
          // This arithmetic adds the amounts without rounding: 10.5 and 4.25 give (1050 + 425) /
          // 100 = 14.75.
          cashTotal = ((cashTotal * 100) + (thisTender.amount * 100)) / 100;
        } else if (tenderCode.tenderType.equals("$")) {
          // get tender fields for date, bank, etc
          jsonTender = new JSONObject();
          Hashtable checkDetails = getCheckDetails(thisTender.responseData);

          // Slashes are removed and the first six characters are read as day, month and two-digit
          // year, so "DD/MM/YY" becomes "20YY-MM-DD". A missing CheckDate throws here and drops
          // both payment subforms.
          String date = (String) checkDetails.get("CheckDate");

          date = date.replaceAll("/", "");
          String day = date.substring(0, 2);
          String month = date.substring(2, 4);
          String year = "20" + date.substring(4, 6);
          jsonTender.put("PAYDATE", year + "-" + month + "-" + day);

          String bank = (String) checkDetails.get("BankNumber");
          if (bank != null && !bank.isEmpty())
            jsonTender.put("BANK", bank);
          String branch = (String) checkDetails.get("BranchNumber");
          if (branch != null && !branch.isEmpty())
            jsonTender.put("BANKBRANCH", branch);
          String account = (String) checkDetails.get("AccountNumber");
          if (account != null && !account.isEmpty())
            jsonTender.put("PAYACCOUNT", account);
          String check = (String) checkDetails.get("CheckNumber");
          if (check != null && !check.isEmpty())
            jsonTender.put("CARDNUM", check);

          jsonTender.put("QPRICE", thisTender.amount);
          jsonTender.put("PAYTYPE", tenderCode.glAccount);
          jsonTenders2Array.put(jsonTender);

        } else if (!tenderCode.tenderType.equals("X")) {

          jsonTender = new JSONObject();

          // take last four digits from masked card number
          if (tenderCode.tenderType.equals("D")) {
            // Keeps the last four characters of the receipt's card field behind twelve asterisks;
            // a value shorter than four characters throws, and the payment subforms are skipped.
            String cardNum = getCreditCardDetail(thisTender.responseData, "מספר");
            int curdNumLen = cardNum.length();
            cardNum = "************" + cardNum.substring(curdNumLen - 4, curdNumLen);
            jsonTender.put("CARDNUM", cardNum);

            // The installment count is sent only when the receipt field parses as an integer;
            // otherwise PAYMENTNUM is left out.
            String paymentCodeString = getCreditCardDetail(thisTender.responseData, "NumberPayments");
            try {
              int paymentCode = Integer.valueOf(paymentCodeString);
              jsonTender.put("PAYMENTNUM", paymentCode);
            } catch (NumberFormatException nex) {
              // do nothing
            }
          }

          jsonTender.put("PAYTYPE", tenderCode.glAccount);
          jsonTender.put("QPRICE", thisTender.amount);
          jsonTendersArray.put(jsonTender);

        }
      }

      // Positive cash goes in SUM1 with the cash flag: tenders of 100 and -20 give 80. A negative
      // total, such as change alone at -20, becomes a change line of type "01" in the first
      // subform, and zero adds nothing.
      if (cashTotal > 0) {
        jsonInvoice.put("SUM1", cashTotal);
        jsonInvoice.put("CASHEXCEPTFLAG", "Y");
      } else if (cashTotal < 0) {
        // cash return for change
        jsonTender = new JSONObject();
        jsonTender.put("PAYTYPE", "01");
        jsonTender.put("PAYMENTNUM", 1);
        jsonTender.put("QPRICE", cashTotal);
        jsonTendersArray.put(jsonTender);
      }

      jsonInvoice.put("PRIT_LOADPAY_SUBFORM", jsonTendersArray);
      jsonInvoice.put("PRIT_LOADPAY2_SUBFORM", jsonTenders2Array);

    } catch (Exception e) {
      output(e);
    }
  }

  /**
   * A null customer gets the fixed shared cash customer code and description. Otherwise the fields
   * are mapped the same way as in createOrder's customer branch.
   */
  private void addCustomer(Customer customer, JSONObject jsonInvoice) {

    try {
      // add customer
      if (customer == null) {
        jsonInvoice.put("SHAREDCUST", "לקוחמזדמן");
        jsonInvoice.put("CUSTDES", "לקוח מזדמן");
      } else {
        jsonInvoice.put("SHAREDCUST", customer.code);
        String name = customer.first.trim();
        name += (customer.middle.trim().isEmpty()) ? "" : " " + customer.middle.trim();
        name += (customer.last.trim().isEmpty()) ? "" : " " + customer.last.trim();
        jsonInvoice.put("CUSTDES", name);
        jsonInvoice.put("FIRMNAME", customer.companyName);
        jsonInvoice.put("ADDRESS", customer.address1);
        jsonInvoice.put("ADDRESS2", customer.address2);
        jsonInvoice.put("CITY", customer.city);
        String phone = customer.phone.replaceAll("[^\\d.]", "");
        jsonInvoice.put("PHONE1", phone);
        jsonInvoice.put("EMAIL", customer.email);
        jsonInvoice.put("ZIP", customer.zip);
        jsonInvoice.put("PHONE2", customer.fax);

        if (!customer.note.isEmpty()) {
          JSONArray textJsonArray = new JSONArray();
          JSONObject textJsonObject = new JSONObject();
          textJsonObject.put("TEXT", customer.note);
          textJsonArray.put(textJsonObject);
          jsonInvoice.put("PRIT_CUSTTEXT_SUBFORM", textJsonArray);
        }
      }

    } catch (Exception e) {
      output(e);
    }
  }

  /**
   * Reads the five TenderField blocks and compares each FieldName, ignoring case, with the core's
   * localized literal for each known field. Each match is stored under the fixed English key, so
   * callers do not depend on the language. Fields that match nothing are dropped, and a later
   * duplicate overwrites an earlier one.
   */
  private Hashtable getCheckDetails(String xml) {
    String tenderField[] = new String[5];
    tenderField[0] = Utility.getElement("TenderField1", xml);
    tenderField[1] = Utility.getElement("TenderField2", xml);
    tenderField[2] = Utility.getElement("TenderField3", xml);
    tenderField[3] = Utility.getElement("TenderField4", xml);
    tenderField[4] = Utility.getElement("TenderField5", xml);

    Hashtable values = new Hashtable();
    String fieldName;

    for (int j = 0; j < 5; j++) {
      fieldName = Utility.getElement("FieldName", tenderField[j]);
      if (fieldName.equalsIgnoreCase(core.getLiteral("BankNumber"))) {
        values.put("BankNumber", Utility.getElement("FieldData", tenderField[j]));
      } else if (fieldName.equalsIgnoreCase(core.getLiteral("BranchNumber"))) {
        values.put("BranchNumber", Utility.getElement("FieldData", tenderField[j]));
      } else if (fieldName.equalsIgnoreCase(core.getLiteral("AccountNumber"))) {
        values.put("AccountNumber", Utility.getElement("FieldData", tenderField[j]));
      } else if (fieldName.equalsIgnoreCase(core.getLiteral("CheckNumber"))) {
        values.put("CheckNumber", Utility.getElement("FieldData", tenderField[j]));
      } else if (fieldName.equalsIgnoreCase(core.getLiteral("CheckDate"))) {
        values.put("CheckDate", Utility.getElement("FieldData", tenderField[j]));
      }
    }

    return values;
  }

  /**
   * Looks inside PrintData for the first ReceiptLine whose ReceiptLabel equals fieldName exactly
   * and returns its ReceiptField, or an empty string when no label matches.
   */
  private String getCreditCardDetail(String xml, String fieldName) {
    String value = "";

    xml = Utility.getElement("PrintData", xml);

    Vector receiptLines = Utility.getElementList("ReceiptLine", xml);
    String thisLine;
    int receiptLinesLen = receiptLines.size();
    String thisLable;
    for (int i = 0; i < receiptLinesLen; i++) {
      thisLine = (String) receiptLines.get(i);
      thisLable = Utility.getElement("ReceiptLabel", thisLine);

      if (thisLable.equals(fieldName)) {
        value = Utility.getElement("ReceiptField", thisLine);
        break;
      }
    }

    return value;
  }

  private void createJournal() {

  }

  private boolean updateInventory(Order order) {
    boolean success = false;
    output("\nPriority Integration - Updating Inventory for Order Id " + order.orderId);
    JSONObject jsonInvoice = new JSONObject();

    try {
      jsonInvoice.put("LOADCODE", "0004");

      LineItem thisLineItem;
      Item item;
      int itemsLen = order.lineItems.size();
      for (int i = 0; i < itemsLen; i++) {
        thisLineItem = (LineItem) order.lineItems.get(i);
        item = core.getItemByCode(thisLineItem.itemId);

        jsonInvoice.put("", item.code);
        jsonInvoice.put("", item.onHand);
        jsonInvoice.put("", companyInfo.qbClassExports);
      }

      String jsonPayload = addPritInterfaceSubform(jsonInvoice.toString());
      JSONArray response = sendQuery("{query}", jsonPayload);
      success = isSuccess(response);
    } catch (Exception e) {
      output(e);
    }

    return success;
  }

  /**
   * Inserts the execute subform just before the last character, which callers leave as the
   * object's closing brace: {"A":1} becomes {"A":1,"PRIT_INTERFACE_SUBFORM": [{"EXECUTE":"Y"}]}.
   * The leading comma relies on the object already holding at least one key, which every caller
   * ensures.
   */
  private String addPritInterfaceSubform(String jsonString) {

    String pritInterfaceSubform = ",\"PRIT_INTERFACE_SUBFORM\": [{\"EXECUTE\":\"Y\"}]";
    int index = jsonString.length() - 1;
    StringBuffer resString = new StringBuffer(jsonString);
    resString.insert(index, pritInterfaceSubform);
    return resString.toString();
  }

  /**
   * Always prints to standard out. In debug mode it also logs the full text and echoes it to the
   * core console, where only the echo is cut to its first 1000 characters.
   */
  public void output(String output) {
    System.out.println(output);

    if (debug) {
      logger.log(output);

      if (output.length() > 1000)
        output = output.substring(0, 1000);

      core.input(output);
    }
  }

  public void processHostAccountingRequest(String soapActionLine, String accountingRequest) {

  }

  public void processHostAccountingResponse(String action, String data) {

  }

  /**
   * Exceptions go only to the logger, whether or not debug mode is on.
   */
  public void output(Exception ex) {
    logger.log(ex);
  }

  public int getType() {
    return 27;
  }

  /**
   * Reports whether any import or export is running. In debug mode it also records the three flags
   * and the calling method, which is stack frame index 2 (index 1 is this method).
   */
  public boolean checkExistingRequest() {
    if (debug) {
      String log = "importingInventory " + importingInventory + "\r\n" +
          "importingCustomers " + importingCustomers + "\r\n" +
          "exportingSales " + exportingSales + "\r\n";
      core.input(log);
      statusLogger.log("checkExistingRequest", "", log);
      statusLogger.log("checkExistingRequest", "", "Entering Method " + Thread.currentThread().getStackTrace()[1].getMethodName()
          + " called from " + Thread.currentThread().getStackTrace()[2].getMethodName());
    }
    if (importingInventory || importingCustomers || exportingSales) {
      return true;
    }
    return false;
  }

  /**
   * Writes the "Started" status before checking for a run in progress, and checks only its own
   * flag, so it is not blocked by a running customer import or sales export. The query leaves out
   * parts flagged not-for-sale, and the items are saved only when the reply is a non-empty list
   * that isSuccess accepts.
   */
  public boolean importInventory() {
    System.out.println("Import Items");
    logger.log("Import Items");
    statusLogger.log(core.getLiteral("ImportItems"), "Started", core.getLiteral("Import Items Started"));

    if (importingInventory) {
      return false;
    }
    boolean success = false;
    importingInventory = true;

    // Build Query
    String inventoryQuery = "LOGPART"
            + "?$filter=PRIT_NOTFORSALECASH ne 'Y'"
            + "&$select=PARTNAME,PARTDES,PRIT_PARTCASHREGDES,BARCODE,FTCODE,FTNAME,FAMILYNAME,FAMILYDES,PUNITNAME,PRIT_PUNITDES,"
            + "PRIT_NOTFORSALECASH,BASEPLPRICE,SPEC1,SPEC2,SERNFLAG,STATDES,PRIT_TAXGROUPCODE,PRIT_PACKCODE,PRIT_PACKNAME,INACTIVE"
            + "&$expand=PARTPACK_SUBFORM($select=PACKCODE,PACKNAME),LOGCOUNTERS_SUBFORM($select=BALANCE,DIFF),PRIT_PARTBALANCE_SUBFORM";
    

    JSONArray odata = sendQuery(inventoryQuery, null);
    success = isSuccess(odata);

    if (success) {
      POSDataContainer items = getItems(odata);
      if (items != null) {        
        core.saveAllItems(items, true);
      }
    }

    importingInventory = false;

    return success;
  }

  /**
   * Guarded by checkExistingRequest, so it refuses to start while any import or export on this
   * instance is running.
   */
  public boolean importCustomers() {

    output("Requesting Customers...");
    boolean success = false;
    if (checkExistingRequest()) {
      return false;
    }
    importingCustomers = true;

    String query = "CUSTOMERS?$select=CUSTNAME,CUSTDES,PRIT_FIRMNAME,"
            + "PHONE,FAX,EMAIL,ADDRESS,ADDRESS2,ADDRESS3,STATEA,ZIP,"
            + "PRIT_BALANCE3,PRIT_CODE,PRIT_OBLIGO_DIFF,PRIT_OBCODE,STATDES,CTYPECODE&$expand=CUSTOMERSTEXT_SUBFORM";

    JSONArray odata = sendQuery(query, null);
    success = isSuccess(odata);

    if (success) {
      POSDataContainer customers = getCustomers(odata);
      if (customers != null) {
        core.saveAllCustomers(customers);
      }
    }

    importingCustomers = false;

    return success;
  }
  
  /**
   * Maps each remote customer except the cash customer. CUSTDES fills both contact and first name,
   * and STATEA fills city. Balance and credit limit become NaN when the keys are absent, as
   * org.json's optDouble returns. A JSONException on one record is logged, and only that record is
   * skipped.
   */
  private POSDataContainer getCustomers(JSONArray odata) {
    POSDataContainer customers = new POSDataContainer();
    JSONObject jsonCustomer = null;
    int length = odata.length();
    for (int i = 0; i < length; i++) {
      try {
        jsonCustomer = (JSONObject) odata.get(i);
        String customerId = optString(jsonCustomer, "CUSTNAME");
        if (!customerId.equals(cashCustomerId)) {
          Customer customer = new Customer();

          customer.code = optString(jsonCustomer, "CUSTNAME");
          customer.contact = customer.first = optString(jsonCustomer, "CUSTDES");
          customer.companyName = optString(jsonCustomer, "PRIT_FIRMNAME");
          customer.phone = optString(jsonCustomer, "PHONE");
          customer.email = optString(jsonCustomer, "EMAIL");
          customer.address1 = optString(jsonCustomer, "ADDRESS");
          customer.address2 = optString(jsonCustomer, "ADDRESS2");
          customer.city = optString(jsonCustomer, "STATEA");
          customer.zip = optString(jsonCustomer, "ZIP");
          customer.fax = optString(jsonCustomer, "FAX");

          customer.balance = jsonCustomer.optDouble("PRIT_BALANCE3");
          customer.creditLimit = jsonCustomer.optDouble("PRIT_OBLIGO_DIFF");
          customer.type = optString(jsonCustomer, "CTYPECODE");
          customer.uploaded = true;
          customers.add(customer);
        }
      } catch (JSONException e) {
        // Exception Encountered
        output("Error importing customer");
        if (jsonCustomer != null) {
          output(jsonCustomer.toString());
        }
        output(e);
      }
    }

    return customers;

  }

  /**
   * Looks up the shared cash customer by its fixed code. When the lookup finds none, it posts a
   * create document for that customer, but cashCustomerId stays empty until the next call repeats
   * the lookup. It runs at initialize and again at the start of every batch export.
   */
  private void getCashCustomerId() {

    if (debug) {
      core.input("Priority Integrator: Getting Cash Customer Id...");
    }
    JSONObject thisCustomer;
    JSONObject jsonCustomer;
    JSONArray customersJson;

    try {

      customersJson = sendQuery("CUSTOMERS?$filter=CUSTNAME eq 'לקוחמזדמן'", null);

      cashCustomerId = "";
      if (customersJson.length() > 0) {
        thisCustomer = customersJson.getJSONObject(0);
        cashCustomerId = thisCustomer.optString("CUSTNAME");
      }

      if (cashCustomerId.isEmpty()) {

        jsonCustomer = new JSONObject();
        jsonCustomer.put("LOADCODE", "3141");
        jsonCustomer.put("SHAREDCUST", "לקוחמזדמן");
        jsonCustomer.put("CUSTDES", "לקוח מזדמן");
        String jsonPayload = addPritInterfaceSubform(jsonCustomer.toString());
        sendQuery("PRIT_LOADDOC", jsonPayload);
      }

    } catch (JSONException ex) {
      output("Priority Integrator: Error Getting Cash Customer Id");
      output(ex);
    }
  }

  // convert to POSDataContainer
  private POSDataContainer getItems(JSONArray odata) {
    POSDataContainer items = new POSDataContainer();
    JSONObject jsonItem = null;

    int length = odata.length();
    try {
      for (int i = 0; i < length; i++) {
        jsonItem = (JSONObject) odata.get(i);

        // The three-argument optString returns null for a missing barcode, which keeps "no
        // barcode" apart from an empty one.
        String barcode = optString(jsonItem, "BARCODE", null);
        String partName = jsonItem.optString("PARTNAME");

        Item item = null;
        if (barcode != null) {
          item = core.getItemByCode(barcode);
        }
        if (item == null) {
          item = core.getItemByCode(partName);
        }
        boolean isNewItem = false;
        if (item == null) {
          item = new Item();
          isNewItem = true;
        }

        item.imported = true;
        item.changed = true;
        item.updated = today;
        if (isNewItem) {
          if (barcode != null && !barcode.isEmpty()) {
            item.code = barcode;
            item.accountingCode = partName;
          } else {
            item.accountingCode = partName;
            item.code = partName;
          }
        }
        item.description = jsonItem.optString("PARTDES", "");
        item.alternateDescription = optString(jsonItem, "PRIT_PARTCASHREGDES");
        if (item.alternateDescription.isEmpty())
          item.alternateDescription = item.description;
        item.inactive = jsonItem.optString("INACTIVE").equals("Y");

        // Category
        item.itemCategory = optString(jsonItem, "FTNAME");

        // Family
        item.type = jsonItem.optString("FAMILYDES", "");

        // Cost
        item.cost = jsonItem.optDouble("COST", item.cost);

        // getJSONArray throws when the counters subform is absent, which ends the import loop as
        // described above. onHand takes DIFF here, while quantity takes BALANCE through
        // getInventory.
        JSONArray logCountersSubform = jsonItem.getJSONArray("LOGCOUNTERS_SUBFORM");
        if (logCountersSubform != null && logCountersSubform.length() > 0) {
          item.onHand = logCountersSubform.getJSONObject(0).optDouble("DIFF");
        }

        // optBoolean accepts a JSON boolean or the strings "true" and "false"; SPEC1 defaults to
        // false, and a missing SPEC2 defaults to true, which leaves noDiscount false.
        item.scale = jsonItem.optBoolean("SPEC1");

        item.noDiscount = !jsonItem.optBoolean("SPEC2", true);

        // Tax group "999" maps to one VAT code literal, and every other group, including a missing
        // one, maps to the other.
        item.vatCode = jsonItem.optString("PRIT_TAXGROUPCODE").equals("999") ? "פטור" : "מעמ";

        // All six price levels are set to the base list price, but only for new items or when
        // ItemUpdate is on, so existing prices survive a catalogue import otherwise.
        if (itemPriceUpdate || isNewItem) {
          double basePrice = jsonItem.optDouble("BASEPLPRICE");
          item.price5 = basePrice;
          item.price4 = basePrice;
          item.price3 = basePrice;
          item.price2 = basePrice;
          item.price1 = basePrice;
          item.price = basePrice;
        }

        item.quantity = getInventory(jsonItem);

        items.add(item);
      }

    } catch (JSONException e) {
      // Exception Encountered
      output("Error importing item");
      if (jsonItem != null) {
        output(jsonItem.toString());
      }
      output(e);
    }

    return items;
  }

  /**
   * Returns the first counter's BALANCE. It gives 0 when the subform is empty or missing, and NaN
   * when the entry has no BALANCE key.
   */
  private double getInventory(JSONObject odata) {
    double value = 0;
    JSONArray jsonArray;
    JSONObject jsonObject;
    try {
      jsonArray = odata.getJSONArray("LOGCOUNTERS_SUBFORM");
      if (jsonArray.length() > 0) {
        jsonObject = (JSONObject) jsonArray.get(0);
        value = jsonObject.optDouble("BALANCE");
      }
    } catch (JSONException e) {
      output("Error getting inventory");
      output(odata.toString());
    }
    return value;
  }

  public boolean exportNewItems() {
    return false;
  }

  /**
   * With LiveAccounting on, the till and sequence are ignored and the live export starts instead,
   * returning true at once. Otherwise exportingSales is set before the thread starts, so a
   * concurrent call sees it, and ExportSalesThread clears it when it finishes.
   */
  public boolean exportSales(int sequence, String till, boolean isResend) {

    if (liveAccounting) {
      exportLiveAccountingUpdate();
      return true;
    }

    System.out.println("Export Sales");
    logger.log("Exporting Sales");
    statusLogger.log(core.getLiteral("ExportSales"), "Started",
        core.getLiteral("Export Sales Started, Sequence:") + " " + sequence + ", " + core.getLiteral("Till:") + " " + till);

    if (checkExistingRequest()) {
      return false;
    }
    if (exportingSales) {
      return false;
    }

    exportingSales = true;
    ExportSalesThread export = new ExportSalesThread(sequence, till, isResend);
    export.start();

    return true;
  }

  public boolean exportItemAdjustments(AdjustmentSession as) {
    return false;
  }

  public boolean exportItemReceipts(Vector vector) {
    return false;
  }

  public void importReset() {

  }

  public void setSiteName(String string) {

  }

  public boolean importEmployees(boolean bln) {
    return false;
  }

  public boolean exportTimes(ArrayList al) {
    return false;
  }

  public String getEncryptKey() {
    return null;
  }

  public boolean isDisableCustomerBalance() {
    return false;
  }
  
    public void disconnectAuth() {
        // Do nothing.
    }
    
    public String[] getIdAndSecret(String request) {
        return null;
    }    
  
  /**
   * Formats the core's version number with the decimal pattern, and the result selects the logger
   * instance.
   */
  private String getApVersion() {
        return decimal.format(core.getApVersion());
    }

    /**
     * An interruption during the wait is passed to core.raiseException rather than ignored.
     */
    private void pause(long delay) {
        try {
            Thread.currentThread().sleep(delay);
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void handleException(Exception e) {
        core.raiseException(e);
    }

    /**
     * Returns an empty string when the key is missing or JSON null; if getString rejects the
     * value, the error is logged and the empty string is returned.
     */
    private String optString(JSONObject json, String key) {
        String value = "";
        try {
            if (!json.isNull(key)) value = json.getString(key);
        } catch (JSONException e) {
            output(e);
        }

        return value;
    }

    /**
     * Same as the two-argument form, but returns the caller's default, which may be null, when the
     * key is missing, null or unreadable.
     */
    private String optString(JSONObject json, String key, String defualtValue) {
        String value = defualtValue;
        try {
            if (!json.isNull(key)) value = json.getString(key);
        } catch (JSONException e) {
            output(e);
        }

        return value;
    }

}

/*
 * Polls a remote online-ordering service on a timer and turns each pending order into a POS order,
 * with line items, customer and tenders, through ServerCore. initialize reads the settings and
 * creates any missing POS user, TB tender code, till and fallback items. It then logs in for a
 * token and schedules OrdersDownloadTimer, whose runs call getOpenOrders. getOpenOrders lists
 * today's pending orders, fetches each single or pool order and passes every order object to
 * createNewOrder, which saves, tenders and invoices it. Every HTTPS call goes through
 * sendHttpsRequest, and each reply is checked by isResponseOk against the request id it echoes.
 * setOrderStatus uses getRemoteOrderId to turn a local pool id back into the service's id.
 */
package DataHandlers;

import AccuServerBase.OnlineOrdersHandlerBase;
import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;
import AccuServerBase.Utility;

import POSDataObjects.Customer;
import POSDataObjects.Item;
import POSDataObjects.ItemChoice;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.POSDataContainer;
import POSDataObjects.Tax;
import POSDataObjects.Tender;
import POSDataObjects.TenderCode;
import POSDataObjects.Till;
import POSDataObjects.User;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a ServerObject started by initialize, serves as the core's online-orders handler, and is
 * AutoCloseable so that close can stop the polling timer.
 */
public class TenBisDataHandler implements ServerObject, OnlineOrdersHandlerBase, AutoCloseable {
    /**
     * Set first thing in initialize; every other method calls through it, so none of them may run
     * before initialize.
     */
    ServerCore core = null;

    /**
     * Root of every request URL; each call appends slash-separated path segments to it, so it is
     * kept without a trailing slash.
     */
    String baseUrl = null;
    /**
     * Read and connect timeout in milliseconds, used only by setOrderStatus; login and order
     * downloads pass a fixed 30000 instead.
     */
    int timeOut = 10000;
    /**
     * Sent as a path segment of the login URL together with user and password.
     */
    String merchantId;
    String user;
    String password;
    /**
     * Name of the till the orders are saved and tendered under; createHandlerData creates it when
     * no till of exactly this name exists.
     */
    String till = "TenBis";
    /**
     * When true, output also writes to the core log and several methods log raw replies and
     * exceptions.
     */
    boolean debug = false;
    /**
     * When true, sendHttpsRequest prints each URL and each raw reply to standard output.
     */
    boolean verbose = false;
    /**
     * Holds minutes while initialize reads the parameters; initialize then converts it in place to
     * milliseconds for the timer period.
     */
    int retryMinutes = 5;
    Timer ordersDownloadTimer = null;
    /**
     * Empty until a login succeeds; it is placed in the URL path of every later request, and
     * sendHttpsRequest tries a login first while it is still empty.
     */
    String token = "";
    /**
     * POS user that owns the imported orders, lines and tenders; createHandlerData creates it with
     * this name when it is missing.
     */
    String posUser = "TenBis";
    /**
     * Filled lazily by getPrimaryCashCode on its first call and not reloaded afterwards, so tender
     * codes added later are not seen by this handler.
     */
    POSDataContainer tenderCodesList = null;
    /**
     * When true, createNewOrder asks the core to accept each order once its tenders are processed.
     */
    boolean autoAcceptOrders = false;

    /**
     * Each required key (merchantId, user, password) is tried in lower case and then capitalised.
     * If both are missing, the method logs and returns early, so no token is fetched, no timer is
     * scheduled and the handler is never registered with the core.
     */
    public void initialize(ServerCore core, Hashtable parameters) {
        this.core = core;

        // Blocks the starting thread for five seconds; an interruption is only logged and start-up
        // carries on.
        try {
            //Delay before initializing
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            output(ex.toString());
        }

        // Default API root; the Url parameter below replaces it.
        baseUrl = "https://www.10bis.co.il/api/reshome/v2/reshomeservice.svc";
        // An optional Url parameter points the handler at another host (e.g. a stand-in); a trailing '/' is dropped.
        String urlText = (String)parameters.get("Url");
        // For example, a Url value that ends in '/' loses that last character, so the appended
        // "/login/..." does not produce a double slash.
        if ((urlText != null) && (!urlText.isEmpty()))
            baseUrl = urlText.endsWith("/") ? urlText.substring(0, urlText.length() - 1) : urlText;

        String merchantIdText = (String)parameters.get("merchantId");
        if ((merchantIdText != null) && (!merchantIdText.isEmpty()))
            merchantId = merchantIdText;
        else {
            merchantIdText = (String)parameters.get("MerchantId");
            if ((merchantIdText != null) && (!merchantIdText.isEmpty()))
                merchantId = merchantIdText;
            else {
                core.input(core.getLiteral("TenBis Data Handler: MerchantId not found.\n Terminating TenBis Data Handler!"));
                return;
            }
        }

        String userText = (String)parameters.get("user");
        if ((userText != null) && (!userText.isEmpty()))
            user = userText;
        else {
            userText = (String)parameters.get("User");
            if ((userText != null) && (!userText.isEmpty()))
                user = userText;
            else {
                core.input(core.getLiteral("TenBis Data Handler: user not found.\n Terminating TenBis Data Handler!"));
                return;
            }
        }

        String passwordText = (String)parameters.get("password");
        if ((passwordText != null) && (!passwordText.isEmpty()))
            password = passwordText;
        else {
            passwordText = (String)parameters.get("Password");
            if ((passwordText != null) && (!passwordText.isEmpty()))
                password = passwordText;
            else {
                core.input(core.getLiteral("TenBis Data Handler: password not found.\n Terminating TenBis Data Handler!"));
                return;
            }
        }

        // A TimeOut value that is not an integer falls back to the 10000 ms default rather than
        // stopping start-up.
        String timeOutText = (String)parameters.get("TimeOut");
        if ((timeOutText != null) && (!timeOutText.isEmpty())) {
            try {
                timeOut = Integer.parseInt(timeOutText);
            } catch(NumberFormatException nfe) {
                timeOut = 10000;
            }
        }

        // Boolean.parseBoolean does not throw; any text other than "true" in any case gives false,
        // so the catch branch only restates the default.
        String autoAcceptOrdersText = (String)parameters.get("AutoAcceptOrders");
        if ((autoAcceptOrdersText != null) && (!autoAcceptOrdersText.isEmpty())) {
            try {
                autoAcceptOrders = Boolean.parseBoolean(autoAcceptOrdersText);
            } catch(Exception nfe) {
                autoAcceptOrders = false;
            }
        }

        String debugText = (String)parameters.get("Debug");
        if ((debugText != null) && (!debugText.isEmpty())) {
            try {
                debug = Boolean.parseBoolean(debugText);
            } catch(Exception nfe) {
                debug = false;
            }
        }

        String verboseText = (String)parameters.get("Verbose");
        if ((verboseText != null) && (!verboseText.isEmpty())) {
            try {
                verbose = Boolean.parseBoolean(verboseText);
            } catch(Exception nfe) {
                verbose = false;
            }
        }

        // The value must end up positive: Timer.schedule rejects a period of zero or less with
        // IllegalArgumentException, which would escape initialize.
        String retryMinutesText = (String)parameters.get("RetryMinutes");
        if ((retryMinutesText != null) && (!retryMinutesText.isEmpty()))  {
            try {
                retryMinutes = Integer.parseInt(retryMinutesText);
            } catch(Exception nfe) {
                retryMinutes = 5;
            }
        }
        core.input(core.getLiteral("TenBis Data Handler Retry set to ") + retryMinutes + " " + core.getLiteral("minutes"));

        // An empty or missing Till keeps the default name, which is also the name used for the
        // till created by createHandlerData.
        String tillText = (String)parameters.get("Till");
        if ((tillText != null) && (!tillText.isEmpty()))
            till = tillText;

        // The orders need the POS user, the TB tender code, the till (the Z-out lists only known tills) and the
        // fallback items (a delivery line without Delivery or Undefined is left out of its order): make what is missing.
        if (!isHandlerDataExists()) {
            // Runs before the first poll, so createNewOrder can count on the POS user, tender code
            // TB and the Undefined and Delivery fallbacks when it builds lines and tenders.
            createHandlerData();
        }

        // A failed login only logs. The token stays empty, and sendHttpsRequest tries again before
        // each later non-login request.
        getToken();

        // java.util.Timer runs all of its tasks on one background thread, so a slow poll delays
        // the next one instead of overlapping with it.
        ordersDownloadTimer = new Timer();
        // For example, the default of 5 becomes 5 * 60 * 1000 = 300000 ms; the first poll comes 10
        // seconds after scheduling.
        retryMinutes = retryMinutes * 60 * 1000;
        ordersDownloadTimer.schedule(new OrdersDownloadTimer(), 10000, retryMinutes);

        //Register TenBis data listener
        core.setTenBisDataHandler(this);

        // Logged only when every required parameter was found; the early returns above skip this
        // line.
        core.input(core.getLiteral("TenBis Data Handler Successfully Started"));
    }

    /**
     * True only when the POS user, tender code TB, the configured till and the items
     * UndefinedChoice, Undefined and Delivery all exist. initialize calls it.
     */
    private boolean isHandlerDataExists() {
        // Each check is chained with &&, so the lookups after the first failing one still run but
        // cannot change the result.
        boolean success = core.getUser(posUser) != null;
        success = success && core.getTenderCode("TB") != null;

        Till tenBisTill = core.getTillByName(till);
        // The name is compared as well, so a till that getTillByName returns under another name
        // counts as missing.
        success = success && tenBisTill != null && tenBisTill.name.equals(till);

        success = success && core.getItemByCode("UndefinedChoice") != null;
        success = success && core.getItemByCode("Undefined") != null;
        success = success && core.getItemByCode("Delivery") != null;

        return success;
    }

    /** Creates what isHandlerDataExists looks for and is missing, once logins are allowed. */
    private void createHandlerData() {
        // Polls once a second with no upper limit, so initialize stays blocked for as long as the
        // core blocks logins.
        while (core.isBlockLogin()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                output(ex.toString());
            }
        }
        if (core.getUser(posUser) == null) {
            // A random 8 or 9 digit password that nobody is told: the user only marks the orders.
            int userPassword = new SecureRandom().nextInt(100000000) + 10000000;
            // The full user list is fetched, the new user is appended and the whole list is
            // written back through updateUsers.
            POSDataContainer users = core.getUserList();
            users.add(new User(posUser, userPassword + "", "ADMIN", 0, till));
            core.updateUsers(users);
        }
        if (core.getTenderCode("TB") == null) {
            // Creates tender code TB, the code that createNewOrder hands to processOtherTender for
            // prepaid payments.
            core.updateTenderCode(new TenderCode("TB", posUser, "H", "", posUser, false, 0, "", "", "", ""));
        }
        Till tenBisTill = core.getTillByName(till);
        if (tenBisTill == null || !tenBisTill.name.equals(till)) {
            // A new till is marked active and carries only the configured name; any other fields
            // keep their Till defaults.
            tenBisTill = new Till();
            tenBisTill.active = true;
            tenBisTill.name = till;
            core.updateTill(tenBisTill);
        }
        POSDataContainer itemsList = new POSDataContainer();
        // Each pair holds the item code and the literal key translated for its description.
        String[][] fallbackItems = {{"UndefinedChoice", "Undefined Choice"}, {"Undefined", "Undefined"}, {"Delivery", "Delivery"}};
        for (String[] fallback : fallbackItems) {
            if (core.getItemByCode(fallback[0]) == null) {
                Item item = new Item();
                item.code = fallback[0];
                item.description = core.getLiteral(fallback[1]);
                item.changed = true;
                itemsList.add(item);
                // Each missing item goes into the core's item cache at once and into itemsList, so
                // all of them are saved together after the loop.
                core.updateItemsCache(item, false);
            }
        }
        // Skips the save call when every fallback item already existed.
        if (itemsList.size() > 0) {
            core.saveAllItems(itemsList, true);
        }
    }

    /**
     * Both checks always run: a mismatched request id and a false Success flag each log on their
     * own, and either one makes the result false.
     */
    private boolean isResponseOk(JSONObject responseJson, long requestId) {
        boolean returnValue = true;
        String requestIdString = String.valueOf(requestId);
        String responseRequestId = "";
        JSONObject errors = null;
        boolean success = false;
        //Response must echo the request id
        try{
            // Either key spelling is accepted; if neither is present or reading fails, the id
            // stays empty and can never match the numeric request id.
            if(responseJson.has("RequestId"))
            	responseRequestId = responseJson.getString("RequestId");
            else if(responseJson.has("requestId"))
            	responseRequestId = responseJson.getString("requestId");
        } catch(JSONException je) { }
        if(!responseRequestId.equals(requestIdString)) {
            core.input("Error Requesting TenBis. RequestId: " + requestId + " responseRequestId: " + responseRequestId);
            returnValue = false;
        }

        //Check to see if there is an error. If False, then there was error.
        success = responseJson.optBoolean("Success");
        if(!success){
        	errors = null;
        	try {
	        	// Only the first entry of Errors is logged; a reply with no Errors array still
	        	// fails, but nothing extra is logged.
	        	errors = responseJson.getJSONArray("Errors").getJSONObject(0);
	            core.input("Error Requesting TenBis Open Orders.");
	            core.input(errors.getString("ErrorCode") + " : " + errors.getString("ErrorDesc"));

        	} catch (JSONException je) { }


            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Accepts order notices as part of the handler interface and ignores them.
     */
    public void orderNotice(String text) {

    }

    // *************************************************************************************************
    // Order download timer
    // *************************************************************************************************
    // A restart stops the polling; the next start schedules its own.
    public void close() {
        // Cancelling the timer discards any scheduled polls; a poll that is already running
        // finishes first.
        if (ordersDownloadTimer != null) {
            ordersDownloadTimer.cancel();
        }
    }

    /**
     * Each run skips polling while the core blocks logins; the next period tries again, so no
     * orders are lost, only delayed.
     */
    class OrdersDownloadTimer extends TimerTask {
        public void run() {

            if (!core.isBlockLogin()) {
                getOpenOrders();
            }
        }
    }

    /**
     * Always prints to standard output; when debug is on, the same text also goes to the core log.
     */
    public void output(String output) {
        System.out.println(output);
        if (debug) {
            core.input(output);
        }
    }

    /**
     * In the replaceAll replacement, the four Java backslashes become one literal backslash, so
     * a"b becomes a\"b.
     */
    public String fixQuotes(String requestString) {
        // Need to prefix quotes with a backslash
        return requestString.replaceAll("\"","\\\\\"");
    }

    /**
     * Uses the current time in milliseconds as the request id. On a reply that has Data, the Token
     * field replaces token; otherwise token keeps its old value.
     */
    private void getToken() {
        long requestId = new Date().getTime();
        // The user, password and merchant id travel as path segments, so the URL below is logged
        // with the password masked.
        String url = baseUrl + "/login/" + user + "/" + password + "/" + merchantId + "/" + requestId;
        
        core.input("getting TenBis token");
        
        core.input("url: " + baseUrl + "/login/" + user + "/****/" + merchantId + "/" + requestId);

        try{
            // A fixed 30-second timeout is used here instead of timeOut.
            String response = sendHttpsRequest(url, 30000, "GET", null);
            JSONObject responseJson = new JSONObject(response);
            if (responseJson.has("Data")) {
            	JSONObject data = responseJson.getJSONObject("Data");
            	token = data.getString("Token");
            	core.input("TenBis Token received");
            } else {
            	// A refused login (wrong user, password or merchant) carries no Data: say so and why.
            	JSONObject error = responseJson.has("Errors") ? responseJson.getJSONArray("Errors").optJSONObject(0) : null;
            	core.input("Error Requesting TenBis Token" + (error == null ? "" : ": " + error.optString("ErrorCode") + " : " + error.optString("ErrorDesc")));
            }
        } catch (Exception e){
            core.input("Error Requesting TenBis Token");

            if (debug) {
                output(e.toString());
            }
        }
    }

    /**
     * Works in two phases. The first fetches and checks the pending list and returns on any
     * failure. The second fetches each listed order and builds it through createNewOrder, with
     * exceptions printed so that the timer thread keeps running.
     */
    public void getOpenOrders() {
        long requestId = new Date().getTime();
        String url = baseUrl + "/GetTodaysOrders/" + token + "/Pending/" + requestId;
        String responseData = "";
        //Putting the data request into a try-catch to prevent any weirdness from stopping the timer if its on.
        try{
            // The reply is parsed again in the second phase, so responseData must still hold this
            // list reply when that phase starts.
            responseData = sendHttpsRequest(url,30000,"GET",null);
            JSONObject responseJson = new JSONObject(responseData);
            output("TenBis Get Open Orders Response Data: " + responseData);
            boolean success = isResponseOk(responseJson, requestId);
            if (!success) {
            	return;
            }
        } catch (Exception e){
            core.input("Error Requesting TenBis Open Orders");
            core.input("Exception:" + e.toString() + " " + responseData);           

            return;
        }
        
        //Main data exists - starting to process
        try {
            Vector orderIdsList = new Vector(); 

            // Data must be an array; if it is missing, the outer catch below ends this poll before
            // any order is handled.
            JSONArray dataJsonArray = new JSONObject(responseData).getJSONArray("Data");
            int dataLen = dataJsonArray.length();
            for (int i = 0; i < dataLen; i++) {
                // Each entry must carry both OrderID and PoolID. For example, OrderID 0 with
                // PoolID 77 gives TenBisOrder("77", true), and an entry with both values at zero
                // or below is skipped.
                long orderIdLong = dataJsonArray.getJSONObject(i).getLong("OrderID");
                long poolIdLong = dataJsonArray.getJSONObject(i).getLong("PoolID");
                if (orderIdLong > 0) {
                	String orderId = String.valueOf(orderIdLong);
                	orderIdsList.add(new TenBisOrder(orderId, false));
                }else if (poolIdLong > 0) {
                	String poolId = String.valueOf(poolIdLong);
                	orderIdsList.add(new TenBisOrder(poolId, true));
                }
            }           

            int numRemoteOrders = orderIdsList.size();
            if (numRemoteOrders > 0) {
                for (int n = 0; n < numRemoteOrders; n++) {
                    TenBisOrder thisTenBisOrder = (TenBisOrder)orderIdsList.get(n);
                    String thisOrderId = thisTenBisOrder.orderId;

                    JSONObject responseJson;
                    try{
                    	// A fresh request id per order lets isResponseOk match each reply to its
                    	// own request.
                    	requestId = new Date().getTime();
                    	if (thisTenBisOrder.isPoolOrder) {
                    		// Pool requests put the id before the token and end with '/', unlike
                    		// single-order requests.
                    		url = baseUrl + "/GetPoolOrder/" + thisOrderId + "/" + token + "/" + requestId + "/";
                    	}else {
                    		url = baseUrl + "/GetSingleOrder/" + thisOrderId + "/" + token + "/" + requestId;
                    	}

                        responseData = sendHttpsRequest(url,30000,"GET",null);
                    } catch (Exception ex){
                        core.input("Error Requesting TenBis Order No. " + thisOrderId);
                        core.input("Exception:" + ex.toString() + " " + responseData);

                        // A failed fetch skips only this order; the remaining listed orders are
                        // still requested.
                        continue;
                    }

                    // Parsing sits outside the inner try, so an unreadable reply jumps to the
                    // outer catch and ends the rest of this poll.
                    responseJson = new JSONObject(responseData);                  
                    if (debug) {
                        output("TenBis Get Open Orders Response Data: " + responseData);
                    }
                    boolean success = isResponseOk(responseJson, requestId);
                    if (success) {
                    	JSONObject data = responseJson.getJSONObject("Data");
                    	// optString gives an empty string when the field is absent; createNewOrder
                    	// then keeps the customer's own phone.
                    	String poolOrderPhone = data.optString("PoolOrderPhone");
                    	JSONArray orders = new JSONArray();
                    	// A pool reply lists its member orders under Orders, while a single reply
                    	// is wrapped in a one-element array, so both go through the same loop.
                    	if (thisTenBisOrder.isPoolOrder) {
                    		orders = data.getJSONArray("Orders");
                    	}else {
                    		orders.put(data);
                    	}
                    	int ordersLen = orders.length();
                    	for (int orderSequence = 0; orderSequence < ordersLen; orderSequence++) {
                    		JSONObject orderData = (JSONObject) orders.get(orderSequence);
                    		// The position and count are passed along so that a pool member gets a
                    		// numbered local id.
                    		createNewOrder(orderData, ordersLen, orderSequence, thisTenBisOrder, poolOrderPhone);
                    	}
                    }
                }
            }
        } catch (Exception e) {
            // Only printed; since run never sees the exception, the timer keeps polling.
            e.printStackTrace();
        }

        output("TenBis Get Open Orders Completed");
    }

	/**
	 * Builds the local order from one remote order object, saves it, reloads it from the saved
	 * XML, applies tenders and the tip, invoices it and optionally accepts it. Only JSONException
	 * is caught here; any other exception reaches the catch in getOpenOrders and stops the rest of
	 * that poll.
	 */
	public void createNewOrder(JSONObject orderData, int ordersLen, int orderSequence, TenBisOrder thisTenBisOrder, String poolOrderPhone){
            //Local Variables
            JSONObject thisRemoteOrder;
            JSONArray 
            	items;
            JSONObject times;
            JSONObject enteredTimeJson;
            JSONObject customerJSON;
            JSONObject companyJSON;
            JSONObject deliveryAddressJSON = null;
            JSONObject billingInfo;
            String 
	            customerFirstName, 
	            customerLastName, 
	            customerEmail, 
	            customerPhone;
            int deliveryType;
            String 
            	itemId,
            	description;
            double
            	price,
            	qty;
            boolean discountable;
            JSONArray choices;
            String deliveryNotes;
            String itemKitchenNotes, itemForName;
			int nextLineNumber;
			Vector<Object> newLineItems;
			Customer remoteOrderCustomer;
			Order newOrder;
			String thisOrderId;

            try {	            
	            thisRemoteOrder = orderData.getJSONObject("Order");
	            // OrderId must be numeric; it becomes the local order id as a decimal string.
	            thisOrderId = String.valueOf(thisRemoteOrder.getLong("OrderId"));
	            
	            //This is a pool order. (Group order)
	            if (thisTenBisOrder.isPoolOrder) {
	            	//Order num - number out of or of pool order (1/5)
	            	String orderNumOutOf = (orderSequence + 1) + "/" + ordersLen;
	            	if (thisTenBisOrder.isPoolOrder) {
	            		// For example, the third order of five with remote id 9012 becomes "3/5 |
	            		// 9012"; setOrderStatus and getRemoteOrderId depend on the " | "
	            		// separator.
	            		thisOrderId = orderNumOutOf + " | " + thisOrderId;
	            	}
	            	
	            }
	            
                //Check to see if remote order has already been imported	            
	            if (orderExists(thisOrderId)) {
	                // getOpenOrders lists every pending order on each run, so an order already
	                // saved would otherwise be built and tendered again.
	                output("Remote Order: " + thisOrderId + " - has already been imported\r\n");
	            	return;
	            } 
	            
	            // dishList, Times, user, company, DeliveryMethod and BillingInfo are required. A
	            // missing one throws JSONException, which the catch at the end logs together with
	            // the raw order.
	            items = thisRemoteOrder.getJSONArray("dishList");
	            times = thisRemoteOrder.getJSONObject("Times");
                //Getting delivery notes if exists.
                deliveryNotes = "";
                if (thisRemoteOrder.has("OrderRemarks")) {
                    deliveryNotes = thisRemoteOrder.getString("OrderRemarks");
                    // Line breaks are flattened so that the remarks stay on one line of the
                    // delivery notes.
                    deliveryNotes = deliveryNotes.replace("\n", " ");
                }
	            enteredTimeJson = times.getJSONObject("entered");
	            customerJSON = thisRemoteOrder.getJSONObject("user");
	            companyJSON = thisRemoteOrder.getJSONObject("company");	           
	            
	            //DeliveryMethod" : 1, 1=Delivery. 2=pickup
	            deliveryType = thisRemoteOrder.getInt("DeliveryMethod");
	            //Address 
	            if (thisRemoteOrder.has("address")) {
	            	// The address is optional; without it, the customer gets no address fields.
	            	deliveryAddressJSON = thisRemoteOrder.getJSONObject("address");
	            }
	            billingInfo = thisRemoteOrder.getJSONObject("BillingInfo");
                
	            
                if (debug) {
                    output("Processing Remote Order: " + thisOrderId + "\r\n");
                }
                
           
                nextLineNumber = 1;
                newOrder = new Order();
                
                newOrder.orderId = thisOrderId;
                // The text is read with pattern dd/MM/yyyy HH:mm in the JVM's default time zone;
                // text that does not parse gives the current time instead.
                String createdString = enteredTimeJson.getString("localDateTime");
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                Date createdDate;
                try {
                	createdDate = df.parse(createdString);                	
                }catch (ParseException ex) {
                	createdDate = new Date();
                }
                
                newOrder.created = new Timestamp(createdDate.getTime());
                // Line stamps and line counting below both start from this counter, which each
                // added line raises by one.
                newOrder.nextLineNumber = nextLineNumber;               

                // Only DeliveryMethod 1 marks a delivery; every other value is treated as
                // carry-out.
                if (deliveryType == 1) {
                	newOrder.delivery = true;
                	newOrder.carryOut = false;
                } else {
                	newOrder.delivery = false;
                	newOrder.carryOut = true;
                }
                newOrder.displayOnRemote = true;
                
                //Remote customer
                remoteOrderCustomer = null;
            	if (customerJSON != null) {
            		remoteOrderCustomer = new Customer();
            		// The local optString returns an empty string for missing or null fields, so
            		// absent names or email become empty text instead of failing the order.
            		customerFirstName = optString(customerJSON, "FirstName");
            		customerLastName = optString(customerJSON, "LastName");
            		customerEmail = optString(customerJSON, "Email");
            		customerPhone = optString(customerJSON, "CellPhone");
            		String companyName = optString(customerJSON, "CompanyName");
            		if ((companyJSON != null) && thisTenBisOrder.isPoolOrder) {
            			//Overriding with company name
            			companyName = companyJSON.optString("Name");
            		}
            		
            		// The first name is prefixed with the company name and a space; with no
            		// company, it starts with a single space.
            		remoteOrderCustomer.first = companyName + " " + customerFirstName;
            		remoteOrderCustomer.companyName = companyName;
            		remoteOrderCustomer.last = customerLastName;
            		remoteOrderCustomer.email = customerEmail;
            		// Pool orders use the shared pool phone when the reply has one; otherwise the
            		// member's cell phone is used.
            		remoteOrderCustomer.phone = (thisTenBisOrder.isPoolOrder && !poolOrderPhone.isEmpty()) ? poolOrderPhone : customerPhone;
            		// ID is required and numeric; its decimal text becomes the customer code under
            		// which updateCustomer saves the customer.
            		remoteOrderCustomer.code = customerJSON.getLong("ID") + "";
            	}
            	
            	//Address
            	if (deliveryAddressJSON != null) {
            		// An address without a user object still creates a customer to hold it.
            		if (remoteOrderCustomer == null) {
            			remoteOrderCustomer = new Customer();
            		}
            		
            		String 
									city, 
									address1, 
									address2, 
									postalCode, 
									remarks,
									floor,
									number,
									apt,
									street,
									entrance;
            		
            		city = "";
					// Each address field is optional and defaults to an empty string.
					if (deliveryAddressJSON.has("CityName"))
							city = deliveryAddressJSON.getString("CityName");

						address1 = "";
						street = "";
						if (deliveryAddressJSON.has("StreetName")) {
							street = deliveryAddressJSON.getString("StreetName");
							address1 = street;
            		}

						number = "";
						if (deliveryAddressJSON.has("HouseNumber")) {
							number = deliveryAddressJSON.getString("HouseNumber");
							// For example, StreetName "Main" with HouseNumber "5" gives "Main 5";
							// a house number without a street gives a leading space.
							address1 = street + " " + number;
						}
							


						postalCode = "";
						if (deliveryAddressJSON.has("ZipCode"))
							postalCode = deliveryAddressJSON.getString("ZipCode");

						address2 = "";
						apt = "";
						if (deliveryAddressJSON.has("ApartementNumber")) {
							apt = deliveryAddressJSON.getString("ApartementNumber");
							// address2 joins the present parts with " - ". For example, Apt 3 and
							// Floor 2 give "Apt 3 - Floor 2", and a floor without an apartment
							// starts with " - ".
							address2 += core.getLiteral("Apt") + " " + apt;

						}
						floor = "";
						if (deliveryAddressJSON.has("Floor")) {
							floor = deliveryAddressJSON.getString("Floor");
							address2 += " - " + core.getLiteral("Floor") + " " + floor;

						}
						
						entrance = "";
						if (deliveryAddressJSON.has("Enterance")) {
							entrance = deliveryAddressJSON.getString("Enterance");
							address2 += " - " + core.getLiteral("Entrance") + " " + entrance;

						}							

						remarks = "";
						if (deliveryAddressJSON.has("Remarks"))
								remarks = deliveryAddressJSON.getString("Remarks");

						
						remoteOrderCustomer.address1 = address1;
						remoteOrderCustomer.address2 = address2;
						remoteOrderCustomer.city = city;
						remoteOrderCustomer.zip = postalCode;
            		
            		// Order remarks and address remarks go on two lines, joined by CRLF even when
            		// either one is empty.
            		remoteOrderCustomer.deliveryNotes = deliveryNotes + "\r\n" + remarks;
            		
            	}
            	
                if (remoteOrderCustomer != null) {
                    boolean saved = false;

                    //Attempt to save customer with remote code
					if ((remoteOrderCustomer.code != null) && (!remoteOrderCustomer.code.isEmpty())) {
						// The customer is saved only when it has a non-empty code, and it is
						// attached to the order only when updateCustomer reports success.
						saved = core.updateCustomer(remoteOrderCustomer);
					}

					//Saved customer
                    if (saved) {
                        newOrder.customer = remoteOrderCustomer;
                    }
                }

                // Line items
                newLineItems = new Vector<Object>();             
            if ((items != null) && (items.length() > 0)) {
                itemId="";
                itemForName="";
                int numLines =  items.length();
				String taxCode;
                for (int i = 0; i < numLines; i++) {
// Processing items	
                	JSONObject thisLine = items.getJSONObject(i);
                    //catalog Id is the item code sent from TenBis
                	itemId = "";
                    try {
                        // Every dish is logged to the core as id, CatalogId and price; a missing
                        // CatalogId turns the line into an Undefined line.
                        itemId = thisLine.getString("CatalogId");
                        core.input(thisOrderId + " | " + itemId + " | " + thisLine.getDouble("DishPrice"));
                    }catch (Exception ex) {
                        output(core.getLiteral("Error Importing TenBis Open Order - #") + thisOrderId + " " + core.getLiteral("Item Id not received - Setting to Undefined"));
                        itemId = "Undefined";
                    }   
                    // DishName, DishPrice and Quantity are required; a missing one abandons the
                    // whole order through the JSONException catch.
                    description = thisLine.getString("DishName");
                    price = thisLine.getDouble("DishPrice");
                    qty = thisLine.getDouble("Quantity");                    
                    // A dish without the flag counts as discountable.
                    discountable = thisLine.optBoolean("discountable", true);
                    itemForName = "";
                    itemKitchenNotes = "";
                    //Dish notes: kitchen notes and name on separate lines
                    if(thisLine.has("DishNotes") && !thisLine.isNull("DishNotes")){
                        String linecomment = thisLine.optString("DishNotes");
                        
                        String[] temp = new String[2];
                        // For example, "no onions" CRLF "Desk 4" gives kitchen notes "no onions"
                        // and the name "Desk 4". A single part is taken as the name only, and with
                        // three or more parts only the first is used, as the name.
                        temp = linecomment.split("\r\n");
                        if(temp != null){
                        	if (temp.length == 2 ) {
                              itemKitchenNotes = temp[0];
                              itemForName = temp[1]; 
                        	}else {
                        		itemForName = temp[0];
                        	}
                        	
                        }
                    }
                        
                     // An unknown code falls back to the Undefined item and its code; if even that
                     // is missing, the dish is left out of the order.
                     Item thisItem =  core.getItemByCode(itemId);
                    //Fallback to Undefined 
                    if (thisItem == null) {
                    	output(core.getLiteral("Error Importing TenBis Open Order - #") + thisOrderId + " " + core.getLiteral("Item Id") + " " + itemId + " " + core.getLiteral("not found - Setting to Undefined"));               		 
                    	thisItem =  core.getItemByCode("Undefined");
                    	
                        if (thisItem == null) {
                            output("Error Importing TenBis Open Order - #" + thisOrderId + " Item: " + itemId + " not found");
                            //Go to next item in order
                            continue;
                        }else {
                        	//Overriding
                        	itemId = "Undefined";
                        }
                    }

                    // The core's carry-out tax code, when set, applies to every line, delivery
                    // orders included; only without it does the item's own VAT code apply.
                    taxCode = core.getCarryOutTaxCode();
                    if ((taxCode == null) || (taxCode.isEmpty())) {
                    	//Uses standard taxCode
                    	taxCode = thisItem.vatCode;
                    }
                    
                    // DishPrice is taken as VAT-inclusive; the core strips the VAT according to
                    // the chosen tax code.
                    double priceWithVatRemoved = core.getPriceWithVatRemoved(price, taxCode);

                    // Send line item
                    LineItem newLineItem = new LineItem();
                    newLineItem.itemId = itemId;
                    newLineItem.itemDescription = description;
                    newLineItem.price = price;
                    newLineItem.quantity = qty;
                    // noDiscount is the opposite of the discountable flag (a dish without the flag stays discountable).
                    newLineItem.noDiscount = !discountable;
                    newLineItem.displayOnRemote = true;
                    newLineItem.altDescription = thisItem.alternateDescription;
                    newLineItem.list = thisItem.list;
                    newLineItem.originalPrice = thisItem.price;

                    if (newLineItem.tax == null) {
                        newLineItem.tax = new Tax();
                    }
                    newLineItem.tax.taxable = thisItem.taxable;
                    newLineItem.taxable = thisItem.taxable;
                    newLineItem.isAppetizer = thisItem.isAppetizer;
                    newLineItem.itemType = thisItem.type;
                    newLineItem.noPartialQuantity = thisItem.noPartialQuantity;
                    newLineItem.carryOut = !newOrder.delivery;
                    //Hardcoded to TenBis
                    newLineItem.userId = posUser;

                    // For example, price 11.7, quantity 2 and net price 10 give total 20, vatGross
                    // 23.4 and vatTax1 3.4, rounded to three decimals.
                    newLineItem.total = newLineItem.quantity * priceWithVatRemoved;
                    newLineItem.vatGross = newLineItem.quantity * price;

                    newLineItem.vatTax1 = Math.round((newLineItem.vatGross - (priceWithVatRemoved * Math.abs(newLineItem.quantity))) * 1000) / 1000d;                           
                    // Adding the running line number to the current time gives the lines of one
                    // order distinct, increasing creation stamps.
                    newLineItem.created = new Date().getTime() + newOrder.nextLineNumber;
                    newOrder.nextLineNumber += 1;
                    // Marks the line's price as set by the import rather than by the item's own
                    // price.
                    newLineItem.changedPrice = "TenBis";
                    newLineItem.till = till;
                    
// Process item options 

                    choices = thisLine.getJSONArray("Choices");
                    Vector newChoices = new Vector();
                    
                    // The dish-note name and then the kitchen notes become text-only choices,
                    // placed ahead of the chosen options.
                    if (itemForName != null && (!itemForName.isEmpty())) {
                        ItemChoice newItemChoice = new ItemChoice();
                        newItemChoice.text = itemForName;
                        newChoices.add(newItemChoice);
                    }
                    if (itemKitchenNotes != null && (!itemKitchenNotes.isEmpty())) {
                        ItemChoice newItemChoice = new ItemChoice();
                        newItemChoice.text = itemKitchenNotes;
                        newChoices.add(newItemChoice);
                    }
                    
                    Vector newOptionalItems = new Vector();

                    if ((choices != null) && (choices.length() > 0)) {
                        ItemChoice newItemChoice;
                        
                        int numChoices = choices.length();
                        for (int c = 0; c < numChoices; c++) {
                            JSONObject thisChoice = choices.getJSONObject(c);
                            // Each choice group lists its picked options under SubsChosen; an
                            // empty group adds nothing.
                            JSONArray theseChoiceItems = thisChoice.getJSONArray("SubsChosen");

                            int theseChoiceItemsLen = theseChoiceItems.length();
                            for (int ch = 0; ch < theseChoiceItemsLen; ch++) {
                                JSONObject thisChoiceItem = theseChoiceItems.getJSONObject(ch);

                                String thisChoiceId = "";                                

                                try{
                                    thisChoiceId = thisChoiceItem.getString("CatalogId");
                                }catch (Exception ex) {
                                    output(core.getLiteral("Error Importing TenBis Open Order - #") + thisOrderId + " " + core.getLiteral("Choice Item Id not received - Setting to UndefinedChoice"));               		 
                                    thisChoiceId = "UndefinedChoice";
                                }  
                                
                                String thisChoiceDescription = thisChoiceItem.getString("Name");                                
                                double thisChoicePrice = thisChoiceItem.getDouble("Price");

                                //Add to order as text
                                //CatalogId cannot be trusted completely.. there are instances when empty value can be CatalogId: "XXXNull"
                                if(thisChoiceId.contains("Null")){
                                    newItemChoice = new ItemChoice();
                                    newItemChoice.itemCode = thisChoiceId;
                                    newItemChoice.display = thisChoiceDescription;
                                    newItemChoice.text = thisChoiceDescription;
                                    newItemChoice.cr = true;
                                    newChoices.add(newItemChoice);
                                }else { // Add as separate line item
                                // add to order choices
                                    newItemChoice = new ItemChoice();
                                    // A priced option is shown twice: as a text choice with an
                                    // empty code under the dish, and as its own line marked
                                    // doNotPrint, which carries the price.
                                    newItemChoice.itemCode = "";
                                    newItemChoice.display = thisChoiceDescription;
                                    newItemChoice.text = thisChoiceDescription;
                                    newItemChoice.cr = true;
                                    newChoices.add(newItemChoice);

                                    // Add line item
                                    LineItem newOptionalItem = new LineItem();
                                    
                                    //for optional item check if exists
                                    Item thisOptionalItem =  core.getItemByCode(thisChoiceId); 
                                    // An unknown option code falls back to UndefinedChoice; if
                                    // even that is missing, the option keeps its text choice but
                                    // gets no priced line.
                                    if (thisOptionalItem == null) {
                                    	output(core.getLiteral("Error Importing TenBis Open Order - #") + thisOrderId + " " + core.getLiteral("Choice Item Id") + " " + thisChoiceId + " " + core.getLiteral("not found - Setting to UndefinedChoice"));   		
                                        thisOptionalItem =  core.getItemByCode("UndefinedChoice");
                                        
                                        if (thisOptionalItem == null) {
                                            output("Error Importing TenBis Open Order - #" + thisOrderId + " Optional Item: " + thisChoiceId + " not found");
                                            //Go to next choice item
                                            continue;
                                        }else {
                                        	//Forcing Undefined for optional item
                                        	thisChoiceId = "UndefinedChoice";
                                        }
                                    }

                                    taxCode = core.getCarryOutTaxCode();
                                    if ((taxCode == null) || (taxCode.isEmpty())) {
                                    	taxCode = thisOptionalItem.vatCode;
                                    }
                                    
                                    double optionalItemPriceWithVatRemoved = core.getPriceWithVatRemoved(thisChoicePrice, taxCode);
                                    
                                    newOptionalItem.itemId = thisChoiceId;                                    
                                    newOptionalItem.itemDescription = thisChoiceDescription;
                                    newOptionalItem.price = thisChoicePrice;
                                    // The option follows the dish quantity; for example, a 3.0
                                    // option on 2 dishes gives vatGross 6.0.
                                    newOptionalItem.quantity = qty;
                                    newOptionalItem.noDiscount = false;
                                    newOptionalItem.doNotPrint = true;
                                    newOptionalItem.altDescription = thisOptionalItem.alternateDescription;
                                    newOptionalItem.list = thisOptionalItem.list;
                                    newOptionalItem.originalPrice = thisOptionalItem.price;

                                    if (newOptionalItem.tax == null) {
                                        newOptionalItem.tax = new Tax();
                                    }
                                    newOptionalItem.tax.taxable = thisOptionalItem.taxable;
                                    newOptionalItem.taxable = thisOptionalItem.taxable;
                                    newOptionalItem.isAppetizer = thisOptionalItem.isAppetizer;
                                    newOptionalItem.itemType = thisOptionalItem.type;
                                    newOptionalItem.noPartialQuantity = thisOptionalItem.noPartialQuantity;
                                    newOptionalItem.carryOut = !newOrder.delivery;
                                    //Hardcoded to TenBis
                                    newOptionalItem.userId = posUser;

                                    newOptionalItem.total = newOptionalItem.quantity * optionalItemPriceWithVatRemoved;
                                    newOptionalItem.vatGross = newOptionalItem.quantity * thisChoicePrice;
                                    
                                    newOptionalItem.vatTax1 = Math.round((newOptionalItem.vatGross - (optionalItemPriceWithVatRemoved * Math.abs(newOptionalItem.quantity))) * 1000) / 1000d;
                                    newOptionalItem.created = new Date().getTime() + newOrder.nextLineNumber;
                                    newOrder.nextLineNumber += 1;
                                    newOptionalItem.changedPrice = "TenBis";
                                    newOptionalItem.till = till;

                                    // Option lines are collected per dish and added right after
                                    // the dish line, so the order reads dish, then its options.
                                    newOptionalItems.add(newOptionalItem);
                                }
                            }
                        }
                    }                                        
                    //Setting choices for item
                    newLineItem.choices = newChoices;
                    //Adding item
                    newLineItems.add(newLineItem);
                    
                    if (newOptionalItems != null && !newOptionalItems.isEmpty()) {
                    	//Adding non void items, such as mods items (juice or chicken schnitzel in meal.)
                    	newLineItems.addAll(newOptionalItems);
                    }
                }//end item loop          
            }//end items exist

//Payment type - Prepayment = 4, Cash = 3            
            String resultXml = "";
            // BillingLines is required. Type 0 is the tip and type 3 the delivery charge; any
            // other type is ignored.
            JSONArray billingLines = billingInfo.getJSONArray("BillingLines");
            int numTenders = billingLines.length();
            double amount, tipAmount = 0;
            
            if ((billingLines != null) && (numTenders > 0)) {
// Process payment
                for (int i = 0; i < numTenders; i++) {
                	JSONObject thisBillingLine = billingLines.getJSONObject(i);
                    int billingType = thisBillingLine.getInt("Type");
                    //Amount charged
                    amount = thisBillingLine.getDouble("Amount");
                    if(billingType == 0){
                    	// When several tip lines appear, the last one wins, since each assignment
                    	// replaces the previous one.
                    	tipAmount = amount;
                    }
                    //Delivery
                    else if(billingType == 3){ 
						String chargeItemId = "Delivery";
                      // The delivery charge uses the Delivery item, or Undefined when Delivery is
                      // missing; with neither item, the charge is left out.
                      Item thisChargeItem =  core.getItemByCode(chargeItemId);
                      if (thisChargeItem == null) {
                          output("Error Importing TenBis Open Order - #" + thisOrderId + " Item: Delivery not found");
                          
                          thisChargeItem = core.getItemByCode("Undefined");
                          
                          if (thisChargeItem == null) {
                              output("Error Importing TenBis Open Order - #" + thisOrderId + " Item: Undefined not found");
                              //Go to next billing line
                              continue;
                          }
                      }
                      
                      // Add line item
                      LineItem newChargeLineItem = new LineItem();
                      
                      newChargeLineItem.itemId = thisChargeItem.code;

                      String taxCode = core.getCarryOutTaxCode();
                      if ((taxCode == null) || (taxCode.isEmpty())) {
                      	taxCode = thisChargeItem.vatCode;
                      }
                      
                      double chargeItemPriceWithVatRemoved = core.getPriceWithVatRemoved(amount, taxCode);

                      // The description is left empty, so the line shows the item's own
                      // description fields.
                      newChargeLineItem.itemDescription = "";
                      newChargeLineItem.price = amount;
                      newChargeLineItem.quantity = 1;
                      // Charge lines are excluded from discounts, unlike dish lines, which follow
                      // the dish's flag.
                      newChargeLineItem.noDiscount = true;
                      newChargeLineItem.displayOnRemote = true;
                      newChargeLineItem.altDescription = thisChargeItem.alternateDescription;
                      newChargeLineItem.list = thisChargeItem.list;
                      newChargeLineItem.originalPrice = thisChargeItem.price;

                      if (newChargeLineItem.tax == null) {
                          newChargeLineItem.tax = new Tax();
                      }
                      newChargeLineItem.tax.taxable = thisChargeItem.taxable;
                      newChargeLineItem.taxable = thisChargeItem.taxable;
                      newChargeLineItem.isAppetizer = thisChargeItem.isAppetizer;
                      newChargeLineItem.itemType = thisChargeItem.type;
                      newChargeLineItem.noPartialQuantity = thisChargeItem.noPartialQuantity;
                      newChargeLineItem.carryOut = !newOrder.delivery;
                      //Hardcoded to TenBis
                      newChargeLineItem.userId = posUser;

                      newChargeLineItem.total = newChargeLineItem.quantity * chargeItemPriceWithVatRemoved;
                      newChargeLineItem.vatGross = newChargeLineItem.quantity * amount;

                      newChargeLineItem.vatTax1 = Math.round((newChargeLineItem.vatGross - (chargeItemPriceWithVatRemoved * Math.abs(newChargeLineItem.quantity))) * 1000) / 1000d;
                      newChargeLineItem.created = new Date().getTime() + newOrder.nextLineNumber;
                      newOrder.nextLineNumber += 1;
                      newChargeLineItem.changedPrice = "TenBis";
                      
                      newLineItems.add(newChargeLineItem);
					  }
                }
            }
            
// Process discount
            JSONArray discountBillingLines = billingInfo.getJSONArray("DiscountBillingLines");
            int discountBillingLinesLen = discountBillingLines.length();
            for (int i = 0; i < discountBillingLinesLen; i++) {
            	JSONObject discountLine = discountBillingLines.getJSONObject(i);
              amount = discountLine.getDouble("Amount");
              //Discount text
              String caption = discountLine.getString("Caption");
              
              String discountItemId = "Discount";
              Item discountItem =  core.getItemByCode(discountItemId);
              if (discountItem == null) {
                  output("Error Importing TenBis Open Order - #" + thisOrderId + " Item: Discount not found");
                  
                  discountItem = core.getItemByCode("Undefined");
                  
                  if (discountItem == null) {
                      output("Error Importing TenBis Open Order - #" + thisOrderId + " Item: Undefined not found");
                      //Go to next discount line
                      continue;
                  }
              }
              
              // Add line item
              LineItem newDiscountLineItem = new LineItem();
              
              newDiscountLineItem.itemId = discountItem.code;

              String taxCode = core.getCarryOutTaxCode();
              if ((taxCode == null) || (taxCode.isEmpty())) {
              	taxCode = discountItem.vatCode;
              }
              
              double chargeItemPriceWithVatRemoved = core.getPriceWithVatRemoved(amount, taxCode);

              // The caption becomes the line text, and Amount is used with the sign the service
              // gives it.
              newDiscountLineItem.itemDescription = caption;
              newDiscountLineItem.price = amount;
              newDiscountLineItem.quantity = 1;
              newDiscountLineItem.noDiscount = true;
              newDiscountLineItem.displayOnRemote = true;
              newDiscountLineItem.altDescription = discountItem.alternateDescription;
              newDiscountLineItem.list = discountItem.list;
              newDiscountLineItem.originalPrice = discountItem.price;

              if (newDiscountLineItem.tax == null) {
                  newDiscountLineItem.tax = new Tax();
              }
              newDiscountLineItem.tax.taxable = discountItem.taxable;
              newDiscountLineItem.taxable = discountItem.taxable;
              newDiscountLineItem.isAppetizer = discountItem.isAppetizer;
              newDiscountLineItem.itemType = discountItem.type;
              newDiscountLineItem.noPartialQuantity = discountItem.noPartialQuantity;
              newDiscountLineItem.carryOut = !newOrder.delivery;
              //Hardcoded to TenBis
              newDiscountLineItem.userId = posUser;

              newDiscountLineItem.total = newDiscountLineItem.quantity * chargeItemPriceWithVatRemoved;
              newDiscountLineItem.vatGross = newDiscountLineItem.quantity * amount;

              newDiscountLineItem.vatTax1 = Math.round((newDiscountLineItem.vatGross - (chargeItemPriceWithVatRemoved * Math.abs(newDiscountLineItem.quantity))) * 1000) / 1000d;
              newDiscountLineItem.created = new Date().getTime() + newOrder.nextLineNumber;
              newOrder.nextLineNumber += 1;
              newDiscountLineItem.changedPrice = "TenBis";
              
              newLineItems.add(newDiscountLineItem);
            }
            
            // Dish lines, option lines, delivery charges and discounts make up the order in that
            // order.
            newOrder.lineItems = newLineItems;
                
                //Hard coded to TenBis
                newOrder.user = posUser;

                String 
                	savedOrderXml =core. saveEMVOrder(newOrder.user, till, newOrder.toXml());

                //pull in order from server.
                newOrder = new Order(savedOrderXml, true);
				// Apply tender
				JSONArray paymentInfoLines = billingInfo.getJSONArray("PaymentInfo");
				// PaymentInfo is required. Method 4 is charged as a TB tender and method 3 only
				// saves the order again; other methods are ignored.
				int paymentInfoLen = paymentInfoLines.length();
				Tender newTender;
				for (int i = 0; i < paymentInfoLen; i++) {
					JSONObject paymentInfo = paymentInfoLines.getJSONObject(i);
					int paymentMethod = paymentInfo.getInt("PaymentMethod");
					amount = paymentInfo.getDouble("Sum");

					newTender = new Tender();
					newTender.amount = amount;

					//Prepayment
					if(paymentMethod == 4){
		                newTender.cardNumber = "";
		                newTender.description = core.getLiteral("TenBis");
		                newTender.approval = "";
		                newTender.newTender = true;
		                newTender.code = "TB";
		                newTender.user = posUser;

						// When several prepaid lines exist, resultXml keeps only the last reply,
						// whose Order and NewTenderId are used below.
						resultXml = core.processOtherTender("TenBis", till, newOrder.toXml(), newTender.code, amount, "", newOrder.created.getTime(), "");
					}else if(paymentMethod == 3){//cashpayment					
						core.saveOrder(newOrder.toXml(), "TenBis", till);
					}
				}
	            // The saved order is taken from the Order element of the tender reply.
	            String orderXml = Utility.getElement("Order",resultXml);
	            if (orderXml == null || (orderXml.isEmpty())) {
	            	return;
	            }
                //THis is used to add a negative tips 
                Order currentOrder = new Order(orderXml, true);

	            // A tip is booked as a negative cash tender tied to the prepaid tender through
	            // masterId. For example, a 60.0 prepayment with a 10.0 tip adds a -10.0 tender,
	            // leaving 50.0 tendered.
	            if(currentOrder != null && tipAmount > 0){
	            	int newTenderId = Utility.getIntElement("NewTenderId", resultXml);
	            	int tenderLen = currentOrder.tenderings.size();
	            	String thisTenderCode = "";
	            	for(int i = 0; i<tenderLen; i++){
	            		Tender thisTender = (Tender) currentOrder.tenderings.get(i); 
                		if(thisTender.id == newTenderId){
                			thisTenderCode = thisTender.code;
                			break;
                		} 
	            	}
					//***********************************
	            	//Add negative tender.
	            	//***********************************
	            	//Create a tender object to add to Order
					Date now = new Date();
					// getPrimaryCashCode picks the cash code, and the tip is negated so that it
					// offsets the prepaid tender.
					Tender newCashoutTender = new Tender(getPrimaryCashCode().code, tipAmount * -1);
    		        newCashoutTender.status = "T";
    		        newCashoutTender.origin = "PreTip";
    		        newCashoutTender.user = "TenBis";
    		        newCashoutTender.masterId = newTenderId;
    		        now = new Date();
    		        // One millisecond after now keeps this tender stamped later than anything
    		        // created in the same millisecond.
    		        newCashoutTender.created = now.getTime() + 1;
			        currentOrder.tenderings.add(newCashoutTender);
	            	// Carry on with the order as saved, whose tip tender has its id: invoicing the copy without it
	            	// would add the tip tender a second time.
	            	currentOrder = new Order(core.saveOrder(currentOrder.toXml(), posUser, till), true);
                	try{
						// Pauses this polling thread for three seconds before the invoice step; an
						// interruption is only printed.
						Thread.sleep(3000);
	            	}catch(Exception e) { 
	            		e.printStackTrace(); 
            		}

	            }
	            //This will try to invoice order, make sure there is no remaining balance, if paymentMethod is complete.
	            tenderAdded(currentOrder);
	            // Acceptance is requested only after tendering and the invoice attempt, using the
	            // number and id of the saved order.
	            if(autoAcceptOrders){	            	
	            	core.setOnlineOrderStatus(currentOrder.orderNumber, currentOrder.orderId, 
	            			posUser, "Accept");
	            }
            }catch (JSONException je) {

            	// Steps finished before the error, such as saving the order, are not undone; the
            	// raw order is logged for inspection.
            	output("Error Invoicing TenBis Order (Json error) - Order Id:" + thisTenBisOrder.orderId);
            	output(orderData.toString());
            }
    }

    /**
     * Invoices when the rounded balance is zero, or when the order is overpaid and its total is
     * positive. For example, total 50.0 with tenders 60.0 and -10.0 gives balance 0 and is
     * invoiced. A positive balance leaves the order open and is not logged.
     */
    public void tenderAdded(Order currentOrder){
        // Invoice is automatic when the balance is zero
        double
            tenderTotal = 0;
        tenderTotal = getTenderTotal(currentOrder);
        // The difference is rounded to cents first, so floating-point dust such as 0.0000001
        // counts as zero.
        double balance = Math.round(((currentOrder.total - tenderTotal) * 100)) / 100d;
        boolean hasChange = false;
        // Overpayment counts only beyond about one cent and only for orders with a positive total.
        if (balance < -.009 && currentOrder.total > .0001) {
            hasChange = true;
        }

        if ((balance > -0.0001 && balance < 0.0001) || (balance < 0.0001 && hasChange ) ) {
            boolean result = core.invoiceOrder(currentOrder.toXml(), currentOrder.user, currentOrder.shift,"", "");

            if (!result) {
            	output("Error Invoicing TenBis Order - Order Id:" + currentOrder.orderId);
            }
        }
    }

    /**
     * Returns the last tender code of type P, compared without regard to case, since the loop
     * keeps going after a match; it returns null when there is none or the list could not be
     * loaded.
     */
    public TenderCode getPrimaryCashCode() {
        
        if (tenderCodesList == null) {
            tenderCodesList = core.getTenderCodesList();
        }
        
        TenderCode result = null;

        if (tenderCodesList != null) {
            TenderCode thisCode;
            String codeDescription;
            
            int
                i;
            int 
                len = tenderCodesList.size();

            for (i = 0; i < len; i ++) {
                thisCode = (TenderCode) tenderCodesList.get(i);
                codeDescription = thisCode.tenderType;
                
                if (codeDescription.compareToIgnoreCase("P") == 0) {
                    result = thisCode;
                }
            }
        }

        return result;
    }

    /**
     * Adds every tender amount, negative tip tenders included; a null order or tender list gives
     * 0.
     */
    public double getTenderTotal(Order currentOrder) {
        double result = 0d;
        
        Tender 
            thisTender;

        int 
            i;

        if (currentOrder != null && currentOrder.tenderings != null) {
            
            int tenderLen =currentOrder.tenderings.size();

            for (i = 0; i < tenderLen; i ++) {
                thisTender = (Tender) currentOrder.tenderings.get(i);
                result += thisTender.amount; 
            }
        }

        return result;
    }
//============================================================================

    public boolean setOrderStatus(int statusCode, String orderId) {
    	// Pool members carry a "|" in their local id, which is how the pool status call is chosen.
    	boolean isPoolOrder = orderId.contains("|");
    	String reply = ""; 
    	long requestId = new Date().getTime();
        String url = "";  
        String payload = "{ \"EstimatedTimeToArrival\": 0 }";
        boolean success = false;
        String statusString = "";
        // Only status 2 has a name here; any other code sends an empty status segment.
        if (statusCode == 2) {
        	statusString = "InProcess";
        }
        
        // The platform knows the order by its own id: a pool member's local id "n/m | id" is cut back to id.
        if (!isPoolOrder) {
        	url = baseUrl + "/ChangeStandardOrderStatusAndSetMetadata/" + getRemoteOrderId(orderId) + "/" + statusString + "/" + token + "/" + requestId;
        } else {
        	url = baseUrl + "/ChangePooledOrderStatus/" + getRemoteOrderId(orderId) + "/" + statusString + "/" + token + "/" + requestId; 
        	// An empty payload is still non-null, so sendHttpsRequest writes a zero-byte body with
        	// the POST.
        	payload = "";
        }
        
        String responseData = "";
        try {
            //Getting API response on requested Order.
            responseData = sendHttpsRequest(url,timeOut,"POST",payload);         
            //Logging the raw data for debugging purposes.
            if (debug) {
            	output("TenBis Set Order Status Get Data: " + url);
                output("TenBis Set Order Status Response Data: " + responseData);
            }
            JSONObject responseJson = new JSONObject(responseData);            
            // The returned result depends only on this check; the Result field read below only
            // decides whether a second log line is written.
            success = isResponseOk(responseJson, requestId);            
        } catch (Exception e) {
        	core.input("TenBis - " + "Error during Set Order Status for Order # " + orderId);
        	// After a failure, this text replaces the reply, so the Result lookup below works on
        	// it instead of a JSON reply.
        	responseData = "<Result>ERROR</Result><ErrorMessage>Error during Set Order Status</ErrorMessage>";
        }


        //Start getting the data from raw data that was received.
		reply = Utility.getJSONString(responseData, "Result");
        //see if an error was thrown
		if (reply != null && (!reply.isEmpty()) && reply.compareTo("0") != 0){
            // Any Result value other than "0" is logged as an error, even when isResponseOk has
            // already passed.
            core.input("TenBis - " + "Error during Set Order Status for Order # " + orderId);
        }
		
        // False after any exception or a failed reply check.
        return success;
    }  

    /**
     * Returns false only when the core returns an empty, non-null list; a null result counts as
     * existing, so createNewOrder skips the order.
     */
    public boolean orderExists(String orderId) {
    	boolean exists = true;
    	Vector openOrders = core.getOrdersByOrderId(orderId);
    	if (openOrders != null && openOrders.isEmpty() ) {
    		exists = false;
    	}
        return exists;
    }
 
    /**
     * Returns an empty string for a missing or JSON-null key, and also when the value cannot be
     * read as a string, in which case the stack trace is printed.
     */
    private String optString(JSONObject json, String key)
    {
        String value="";
        try{
            if(!json.isNull(key))
                value = json.getString(key);
        } catch(JSONException je){ je.printStackTrace();}
        return  value;
    }


    /**
     * Any URL without "login" in it triggers a login first while the token is empty. getToken's
     * own URL contains "login", so this cannot loop back into getToken.
     */
    public String sendHttpsRequest(String url, int timeout, String method, String payload) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        if (verbose) {
            System.out.println("URL: " + url);
        }
        if(!url.contains("login") && token.isEmpty())
        	this.getToken();
        String sResult = null;
        StringBuilder replyText = null;
        OutputStream ostream = null;
        BufferedReader istream = null;
        ByteArrayOutputStream baos = null;
        try {
            // Create connection
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            URL theUrl = new URL(url);
            System.out.println("Attempting to connect ");
            HttpsURLConnection conn = (HttpsURLConnection) theUrl.openConnection();
            System.out.println("Connected ");
            // The same value bounds both connecting and each read.
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            // Enable input
            conn.setDoInput(true);
            // Disable caching
            conn.setUseCaches(false);
            //Set Method GET or POST
            conn.setRequestMethod(method);
            // Asks for a JSON reply; every caller parses the text with JSONObject.
            conn.setRequestProperty("accept", "application/json");

            // Send payload, if provided
            if (payload != null) {
                // Enable Output
                conn.setDoOutput(true);
                //Set content type
                conn.setRequestProperty("Content-Type", "text/json; charset=utf-8");

                //Write to buffer
                OutputStream os = conn.getOutputStream();
                // The payload is sent as UTF-8, matching the charset in the Content-Type header.
                os.write(payload.toString().getBytes("UTF-8"));
                os.close();
            }

            //Get response data from stream
            istream = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            //Prepare object to hold response data
            replyText = new StringBuilder();
            // Lines are joined with no separator, and reading stops as soon as the reader reports
            // no more data ready.
            do {
                String reply = istream.readLine();
                replyText.append(reply);

            } while (istream.ready());
            sResult = replyText.toString();
            if (verbose) {
                System.out.println("Receive from host:\r\n" + sResult);
            }
            //Return result string
            return sResult;
        } catch (NoSuchAlgorithmException ex) {
            //Just throw the exception up
            throw ex;
        } catch (IOException e) {
            //Just rethrow exception
            throw e;
        } finally {
            // Close all streams
            try {
                // Each stream is closed on its own, and a failing close is ignored so that it
                // cannot hide the result or the original exception.
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception ex) {
            };
            try {
                if (istream != null) {
                    istream.close();
                }
            } catch (Exception ex) {
            };
            try {
                if (ostream != null) {
                    ostream.close();
                }
            } catch (Exception ex) {
            };
        }

    }
 
    /**
     * One entry of the pending list, built in getOpenOrders: the remote id as text and whether it
     * names a pool order or a single order.
     */
    class TenBisOrder {
        public String
        	orderId;
        public boolean
        	isPoolOrder;
       
        public TenBisOrder(String orderId, boolean isPoolOrder) {
            this.orderId = orderId;
            this.isPoolOrder = isPoolOrder;
        }
    }
    
    /**
     * For example, "3/5 | 9012" has its '|' at index 4; the text starts two characters later,
     * giving "9012". An id without '|' is returned unchanged.
     */
    public String getRemoteOrderId(String orderId) {
	   	String remoteOrderId;
	   	if (orderId.contains("|")) {//pool order
	   		remoteOrderId = orderId.substring(orderId.indexOf("|") + 2, orderId.length());
	   	}else {
	   		remoteOrderId = orderId;
	   	}
	   	return remoteOrderId;
    }
}

/*
 * Connects the point-of-sale core to a WooCommerce store over its REST API. initialize reads the
 * site URL and API key and secret, builds a Basic auth header and creates any missing local user,
 * tender code, till and placeholder items. It then starts a timer whose task asks for recently
 * modified orders, pages through them with getAllPages and sendRequest, and hands each one to
 * saveNewOrder. saveNewOrder skips orders already imported, builds product, add-on, fee and
 * delivery lines, then either saves the order or posts a tender and invoices it once paid. Other
 * methods push items, stock and VAT rates to the site or pull products in, sharing itemRefTable,
 * which maps item codes to site product ids.
 */
package DataHandlers;

import AccuServerBase.OnlineOrdersHandlerBase;
import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;
import AccuServerBase.Utility;

import POSDataObjects.CompanySetupInfo;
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
import POSDataObjects.ValueAddedTax;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * initialize must run before any other method, because it sets core, the credentials, companyInfo
 * and the local records that the rest read. close cancels the poll timer that initialize started.
 */
public class WooCommerceDataHandler implements ServerObject, OnlineOrdersHandlerBase, AutoCloseable{
    
    /**
     * Site root that sendRequest puts in front of every REST path. With no SiteUrl it stays empty,
     * so new URL gets a bare path, throws, and sendRequest returns an empty array from its catch.
     */
    String baseURL = "";
    /**
     * When true, output also sends each message to the core's log. Messages go to standard output
     * either way.
     */
    boolean debug = true;
    /**
     * Base64 of "key:secret", sent as the HTTP Basic Authorization header on every request.
     */
    private String authBase64;
    private ServerCore core;
    /**
     * At least one integer digit and two to four decimals, with the same for negatives: 5 formats
     * as "5.00" and 3.14159 as "3.1416".
     */
    final DecimalFormat decimal = new DecimalFormat("####0.00##;-####0.00##");
    /**
     * Item code (SKU) to site product id. getAllItems and exportItems fill it; exportItems reads
     * it to skip items already on the site, and updateSiteStock reads it to address products.
     */
    Hashtable itemRefTable = new Hashtable();
    /**
     * Name of the local user that verifyHandlerData creates and under which imported orders, lines
     * and tenders are recorded.
     */
    String posUser = "WooCommerce";
    /**
     * Name of the till that verifyHandlerData creates and that saveOrder and processOtherTender
     * receive.
     */
    String till = "WooCommerce";
    /**
     * Code of the tender record that verifyHandlerData creates. saveNewOrder looks up the same
     * literal "WC" when an order is paid online.
     */
    String tenderCode = "WC";
    Timer ordersDownloadTimer = null;
    /**
     * Polling period in milliseconds, set in initialize from WooRetryMinutes times 60000.
     */
    long retryMiliseconds;
    /**
     * Passed by updateSiteStock to choose which local orders to read. The poll task declares its
     * own local of this name and does not use this field.
     */
    java.sql.Timestamp startDate;
    // When the previous poll ran (at first, when the handler started): the next poll's window starts at that day's midnight.
    long lastPollTime = System.currentTimeMillis();
    /**
     * initialize schedules the poll timer only while this is false.
     */
    boolean useWebhook = false;
    /**
     * The inverse of core.getRemoveFoodService(). When set, the poll drops its status filter and
     * fetches orders of every status.
     */
    boolean isFoodService;
    /**
     * Read once in initialize. Supplies the sales tax code for new orders and the country that
     * decides whether VAT fields are filled.
     */
    CompanySetupInfo companyInfo;
    boolean test = false;
    
    /**
     * Reads SiteUrl, ApiKey, ApiSecret, Debug, Test and WooRetryMinutes, then prepares local
     * records and starts polling. Records must exist before the first timer run, because imports
     * depend on them.
     */
    public void initialize(ServerCore core, Hashtable parameters) {
        this.core = core;
        String key = "";
        String secret = "";
        String siteUrlText = (String) parameters.get("SiteUrl");
        if(siteUrlText != null && !siteUrlText.isEmpty()){
            if (siteUrlText.startsWith("http://") || siteUrlText.startsWith("https://")) {
                baseURL = siteUrlText;
            } else{
                baseURL = "https://" + siteUrlText;
            }
        }
        String apiKeyText = (String) parameters.get("ApiKey");
        if(apiKeyText != null && !apiKeyText.isEmpty()){
            key = apiKeyText;
        }
        String apiSecretText = (String) parameters.get("ApiSecret");
        if(apiSecretText != null && !apiSecretText.isEmpty()){
            secret = apiSecretText;
        }
        // A missing key or secret leaves an empty string, so the header is always built. With only
        // a key set, the encoded text is "key:".
        String userAndPassword = key + ":" + secret;
        authBase64 = new String(Base64.encode(userAndPassword.getBytes()));
        String debugText = (String) parameters.get("Debug");
        if(debugText != null && !debugText.isEmpty()){
            try{
                // Only "true", in any case, turns the flag on. Any other non-empty text turns it
                // off, and a missing value keeps the default of true.
                debug = Boolean.parseBoolean(debugText);
            } catch(Exception e){
                debug = false;
            }
        }
        String testText = (String) parameters.get("Test");
        if (testText != null && !testText.isEmpty()) {
            try {
                // Same parsing as Debug; the flag starts as false.
                test = Boolean.parseBoolean(testText);
            } catch (Exception e) {
                test = false;
            }
        }
        // Must be set before the first poll, because the task reads it to build the status filter.
        isFoodService = !core.getRemoveFoodService();
        // Blocks this thread until the core allows logins, so initialize does not return before
        // the records the importer needs are created.
        verifyHandlerData();
        String retryMinutesText = (String) parameters.get("WooRetryMinutes");
        // One minute when the parameter is absent, five minutes when it is not an integer. For
        // example, "3" gives a period of 180000 ms.
        int retryMinutes = 1;
        if (retryMinutesText != null && !retryMinutesText.isEmpty()) {
            try {
                retryMinutes = Integer.parseInt(retryMinutesText);
            } catch (Exception e) {
                retryMinutes = 5;
            }
        }
        
        // Must be read before the timer starts, because saveNewOrder dereferences companyInfo for
        // every order.
        companyInfo = core.getCompanySetup();
        // The product is computed as an int before it is stored in the long, so values above 35791
        // minutes wrap around. Timer.schedule rejects a period of zero or less, so 0 or a negative
        // count makes initialize throw at the next step.
        retryMiliseconds = retryMinutes * 60 * 1000;
        if(!useWebhook){
            ordersDownloadTimer = new Timer();            
            // The first run comes after 10 seconds and then every retryMiliseconds. A Timer runs
            // its tasks on one background thread, so two polls never run at the same time.
            ordersDownloadTimer.schedule(new OrdersDownloadTimer(), 10000, retryMiliseconds);          
        }
    }
    
    // A restart stops the polling; the next start schedules its own.
    public void close() {
        // Cancelling lets a run that is already in progress finish, but no later run starts.
        if (ordersDownloadTimer != null) {
            ordersDownloadTimer.cancel();
        }
    }

    /**
     * One polling pass. It runs on the Timer thread and reads and updates the handler's
     * lastPollTime.
     */
    class OrdersDownloadTimer extends TimerTask{
        @Override
        public void run(){
            // While the core blocks logins, the whole pass is skipped and lastPollTime stays as it
            // was, so the next pass's window still reaches back to the earlier day.
            if(!core.isBlockLogin()){
                SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                
                // Local variable that shadows the field of the same name. The query window starts at
                // local midnight of the previous poll's day, so an order modified late in the evening
                // after that day's last poll is fetched by the first poll after midnight.
                java.sql.Timestamp startDate = new java.sql.Timestamp(lastPollTime);
                // Set before the download, so the next window is based on when this pass started,
                // whatever the download returns.
                lastPollTime = System.currentTimeMillis();
                // Timestamp.toString starts with yyyy-mm-dd in local time, so the first ten
                // characters are the day. A poll at 23:50 followed by one at 00:05 therefore
                // queries from 00:00 of the earlier day.
                String date = startDate.toString().substring(0, 10);
                startDate = java.sql.Timestamp.valueOf(date + " 00:00:00");
                // Unless the system is in food-service mode, only pending, processing and
                // completed orders are requested.
                String statusFilter = "&status=pending,processing,completed";
                if(isFoodService){
                    statusFilter = "";
                }
                // The date is formatted in the JVM's local zone without an offset.
                String params = "?modified_after=" + datetimeFormat.format(startDate);
                params += statusFilter;
                // A bare current-milliseconds term makes each poll's URL differ. getAllPages
                // appends the paging parameters after it with "&".
                params += "&" + System.currentTimeMillis();
                
                // An error or an empty store both give an empty array here, so the loop simply
                // does nothing.
                JSONArray response = getAllPages("/wp-json/wc/v3/orders" + params);
                int len = response.length();
                for(int i=0; i<len; i++){
                    // Each order has its own try, so an order with a missing field or a bad date
                    // is logged and the remaining orders still import.
                    try {
                        JSONObject order = response.getJSONObject(i);
                        saveNewOrder(order);
                    } catch (Exception e){
                        e.printStackTrace();
                    } 
                }
            }
        }
    }
    
    /**
     * Sleeps one second at a time until the core allows logins, then creates whatever is missing
     * among the user, the tender code, the till and four placeholder items. Records that already
     * exist are left unchanged.
     */
    private void verifyHandlerData() {
        while(core.isBlockLogin()){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        if(core.getUser(posUser) == null){
            SecureRandom random = new SecureRandom();
            // nextInt gives 0 to 99,999,999; adding 10,000,000 puts the password between
            // 10,000,000 and 109,999,999, so it has eight or nine digits.
            int password = (random.nextInt(100000000) + 10000000);            
            User user = new User(posUser, password + "", "ADMIN", 0, till);
            POSDataContainer users = core.getUserList();
            users.add(user);
            core.updateUsers(users);
        }
        if(core.getTenderCode(tenderCode) == null){
            // saveNewOrder reads this record's description for tenders on paid orders.
            TenderCode tc = new TenderCode(tenderCode, "WooCom", "H", "", posUser, false, 0, "", "", "", "");
            core.updateTenderCode(tc);
        }
	Till till = core.getTillByName(this.till);
	// A new till is saved both when none is found and when the one returned has a different name.
	if(till == null || !till.name.equals(this.till)){
            till = new Till();
            till.active = true;
            till.name = this.till;
            core.updateTill(till);
	}
        
        // Collects the placeholders created here so that one saveAllItems call stores them. Each
        // one is also put into the items cache, so getItemByCode finds it straight away.
        POSDataContainer itemsList = new POSDataContainer();
	// Stands in for a priced add-on whose SKU has no local item.
	if(core.getItemByCode("UndefinedChoice") == null){
            Item item = new Item();
            item.code = "UndefinedChoice";
            item.description = core.getLiteral("Undefined Choice");
            item.type = "General Item";
            item.changed = true;
            itemsList.add(item);
            core.updateItemsCache(item, false);
	}
	// Stands in for an unknown product, and for the Fee or Delivery item when either of those is
	// missing.
	if(core.getItemByCode("Undefined") == null){
            Item item = new Item();
            item.code = "Undefined";
            item.description = core.getLiteral("Undefined");
            item.type = core.getLiteral("General Item");
            item.changed = true;
            itemsList.add(item);
            core.updateItemsCache(item, false);
	}
	// The item used for shipping charges on orders that are not local pickup.
	if(core.getItemByCode("Delivery") == null){
            Item item = new Item();
            item.code = "Delivery";
            item.description = core.getLiteral("Delivery");
            item.type = core.getLiteral("General Item");
            item.changed = true;
            itemsList.add(item);
            core.updateItemsCache(item, false);
	}
	// The item used for each of an order's fee lines.
	if(core.getItemByCode("Fee") == null){
            Item item = new Item();
            item.code = "Fee";
            item.description = core.getLiteral("Fee");
            item.type = core.getLiteral("General Item");
            item.changed = true;
            itemsList.add(item);
            core.updateItemsCache(item, false);
	}
        if(itemsList.size() > 0){
            core.saveAllItems(itemsList, true);
        }
    }
    
    /**
     * Creates on the site, in one batch POST, every local item whose code is not yet in
     * itemRefTable, then records the ids the site returns. The table only holds entries from
     * getAllItems or earlier exports, so calling this first sends every local item. When nothing
     * is missing, an empty create list is still posted.
     */
    void exportItems(){
        POSDataContainer itemList = core.getItemList();
        int len = itemList.size();
        JSONArray newItemsToExport = new JSONArray();
        try {
            for(int i=0; i<len; i++){
                Item item = (Item) itemList.get(i);
                Integer id = (Integer) itemRefTable.get(item.code);
                if(id == null){
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("sku", item.code);
                    itemJson.put("name", item.description);
                    if(item.itemExtended != null){
                        itemJson.put("description", item.itemExtended.detailedDescription);
                    }
                    itemJson.put("short_description", item.description);
                    // Prices go as formatted text, for example 5 becomes "5.00".
                    itemJson.put("regular_price", decimal.format(item.price));
                    // manage_stock is sent only for stock items; other items leave it at the site
                    // default.
                    if(item.isStock){
                        itemJson.put("manage_stock", true);
                    }
                    // Non-taxable items are marked with no tax status; taxable ones keep the site
                    // default.
                    if(!item.taxable){
                        itemJson.put("tax_status", "none");
                    }
                    // The item type becomes the single category, identified by name.
                    JSONObject category = new JSONObject();
                    category.put("name", item.type);
                    JSONArray categories = new JSONArray();
                    categories.put(category);
                    itemJson.put("categories", categories);
                    newItemsToExport.put(itemJson);
                }
            }
            JSONObject json = new JSONObject();
            json.put("create", newItemsToExport);
            JSONArray responseJson = sendRequest("/wp-json/wc/v3/products/batch", "POST", json.toString());
            // sendRequest wraps an object reply in an array, so the batch reply is element 0. An
            // error reply is an empty array, so this throws, the catch below takes it, and nothing
            // is recorded.
            JSONArray createdItemList = responseJson.getJSONObject(0).getJSONArray("create");
            int createdLen = createdItemList.length();
            for(int i=0; i<createdLen; i++){
                JSONObject itemJson = createdItemList.getJSONObject(i);
                int id = itemJson.getInt("id");
                String itemCode = itemJson.getString("sku");
                Item item = core.getItemByCode(itemCode);
                // Ids are stored only for SKUs that match a local item.
                if(item != null){
                    itemRefTable.put(itemCode, id);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Sends, in one batch update, the on-hand quantity and details of the item on each line of the
     * orders the core returns for startDate. An item that appears on several lines is sent once
     * per line. If a line's item is missing locally, item is null, and the exception ends the
     * update in the catch before anything is sent.
     */
    void updateSiteStock(){
        JSONArray newItemsToExport = new JSONArray();
        try {
            POSDataContainer orders = core.getLiveAccountingUpdateOrders(startDate);
            int len = orders.size();
            for(int i=0; i<len; i++){
                Order order = (Order) orders.get(i);
                int itemsLine = order.lineItems.size();
                for(int j=0; j<itemsLine; j++){
                    LineItem lineItem = (LineItem) order.lineItems.get(j);
                    Item item = core.getItemByCode(lineItem.itemId);
                    JSONObject itemJson = new JSONObject();
                    // The site knows the product by its id (from getAllItems or exportItems); its stock is the local one.
                    itemJson.put("id", itemRefTable.get(item.code));
                    itemJson.put("stock_quantity", item.onHand);
                    itemJson.put("sku", item.code);
                    itemJson.put("name", item.description);
                    if(item.itemExtended != null){
                        itemJson.put("description", item.itemExtended.detailedDescription);
                    }
                    itemJson.put("short_description", item.description);
                    itemJson.put("price", decimal.format(item.price));
                    JSONObject category = new JSONObject();
                    category.put("name", item.type);
                    JSONArray categories = new JSONArray();
                    categories.put(category);
                    itemJson.put("categories", categories);
                    newItemsToExport.put(itemJson);
                }
            }
            JSONObject json = new JSONObject();
            json.put("update", newItemsToExport);
            sendRequest("/wp-json/wc/v3/products/batch", "POST", json.toString());
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Reads every published product and creates or updates a local item for each one, matched by
     * SKU. It copies the name and price, records SKU to id in itemRefTable, and saves all the
     * items in one call.
     */
    void getAllItems(){
        core.input("Getting all itmes from WooCommerce...");
        JSONArray response = getAllPages("/wp-json/wc/v3/products?status=publish");
        int len = response.length();
        POSDataContainer items = new POSDataContainer();
        for(int i=0; i<len; i++){
            try{
                JSONObject itemJson = response.getJSONObject(i);
                int id = itemJson.getInt("id");
                // A product without a sku key throws JSONException and is skipped. An empty SKU
                // still makes an item whose code is empty, but no reference is recorded for it.
                String sku = itemJson.getString("sku");
                Item item = core.getItemByCode(sku);
                if(item == null){
                    item = new Item();
                    item.code = sku;
                }
                item.description = itemJson.getString("name");
                // The price arrives as text. When the text is empty, the item keeps its existing
                // price, or the default price for a new item.
                String price = itemJson.getString("price");
                if(price != null && !price.isEmpty()){
                    // Text that is not a number raises NumberFormatException, which the catch
                    // below does not handle, so it leaves getAllItems and nothing is saved.
                    item.price = Double.valueOf(price);
                }
                // All five price levels copy the single site price.
                item.price1 = item.price;
                item.price2 = item.price;
                item.price3 = item.price;
                item.price4 = item.price;
                item.price5 = item.price;
                if(!sku.isEmpty()){
                    itemRefTable.put(sku, id);
                }
                item.imported = true;
                item.changed = true;
                item.updated = new java.sql.Timestamp(System.currentTimeMillis());
                items.add(item);
            } catch(JSONException e){
                output("skipping item");
            }
        }
        if(items.size() > 0){
            core.saveAllItems(items, true);
        }
    }
    
    /**
     * Posts one create entry per local VAT code, with the core's country, the rate and the code as
     * name, to the site's tax batch endpoint. The reply is ignored, and each run sends all codes
     * again.
     */
    void exportVatCodes(){
        JSONArray vatCodesToExport = new JSONArray();
        POSDataContainer vatCodes = core.getVatCodes();
        String country = core.getCountry();
        int len = vatCodes.size();
        for(int i=0; i<len; i++){
            ValueAddedTax vatCode = (ValueAddedTax) vatCodes.get(i);
            try {
                JSONObject json = new JSONObject();
                json.put("country", country);
                json.put("rate", vatCode.rate);
                json.put("name", vatCode.code);
                vatCodesToExport.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("create", vatCodesToExport);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        sendRequest("/wp-json/wc/v3/taxes/batch", "POST", json.toString());
    }
    
    /**
     * Turns one site order into a local order. It returns early if the WC-prefixed number already
     * exists. Otherwise it sets delivery or carry-out and the customer, then makes two passes over
     * the lines: the first collects add-on options, the second builds items. Fee and delivery
     * lines come next, and finally the order is either saved open or tendered and invoiced. A
     * missing required JSON field throws, and the poll task logs it and moves on.
     */
    void saveNewOrder(JSONObject remoteOrder) throws JSONException, ParseException{
        String createdString = remoteOrder.getString("date_created");
        // For example, number "1234" becomes "WC1234", the id that orderExists checks.
        String orderId = "WC" + remoteOrder.getString("number");
        if(orderExists(orderId)){
            core.input("Remote Order: " + orderId + " - has already been imported\r\n");   
            return;
        }
        JSONArray items = remoteOrder.getJSONArray("line_items");
        JSONObject shippingAddressJSON = remoteOrder.getJSONObject("shipping");
        core.input("Processing Remote Order: " + orderId + "\r\n");
        int nextLineNumber = 1;
        Order newOrder = new Order();
        newOrder.taxCode = companyInfo.salesTaxCode;
        newOrder.orderId = orderId;
        // Replacing T turns date_created into the form that Timestamp.valueOf accepts. Any other
        // layout makes valueOf throw, and the order is skipped.
        createdString = createdString.replace("T", " ");
        java.sql.Timestamp created = java.sql.Timestamp.valueOf(createdString);
        newOrder.created = created;
        // Starts at 1. Product lines and priced add-on lines advance it to keep their created
        // stamps distinct.
        newOrder.nextLineNumber = nextLineNumber;
        JSONArray shippingLines = remoteOrder.getJSONArray("shipping_lines");
        JSONObject billing = remoteOrder.getJSONObject("billing");
        String shippingType = null;
        // When billing carries shipping_type, it alone decides delivery or carry-out. A value
        // other than the two labels leaves both flags at their defaults.
        if (billing.has("shipping_type")) {
            shippingType = billing.getString("shipping_type");
        }
        // Hebrew shipping type labels: delivery / pickup
        if (shippingType != null) {
            if (shippingType.equals("משלוח")) {
                newOrder.delivery = true;
                newOrder.carryOut = false;
            } else if (shippingType.equals("איסוף")) {
                newOrder.delivery = false;
                newOrder.carryOut = true;
            }
        } else if(shippingLines.length() > 0){
            JSONObject shippingLine = shippingLines.getJSONObject(0);
            String shippingMethodId = shippingLine.optString("method_id");
            if(shippingMethodId.equals("local_pickup")){
                newOrder.delivery = false;
                newOrder.carryOut = true;
            } else{
                newOrder.delivery = true;
                newOrder.carryOut = false;
            }
        }
        newOrder.displayOnRemote = true;
        Customer remoteOrderCustomer = new Customer();
        // first_name, last_name, company and email are read with getString, so a missing key
        // throws and the order is not imported. The remaining fields fall back to "".
        String firstName = shippingAddressJSON.getString("first_name");
        String lastName = shippingAddressJSON.getString("last_name");
        String company = shippingAddressJSON.getString("company");
        String email = billing.getString("email");
        String phone = billing.optString("phone");
        String address1 = shippingAddressJSON.optString("address_1");
        String address2 = shippingAddressJSON.optString("address_2");
        String state = shippingAddressJSON.optString("state");
        String country = shippingAddressJSON.optString("country");
        String city = shippingAddressJSON.optString("city");
        String postcode = shippingAddressJSON.optString("postcode");
        // The phone is the customer code; without a phone, first and last names are joined, so "A"
        // and "B" give "AB".
        if(!phone.isEmpty()){
            remoteOrderCustomer.code = phone;
        } else{
            remoteOrderCustomer.code = firstName + lastName;
        }
        remoteOrderCustomer.first = firstName;
        remoteOrderCustomer.last = lastName;
        remoteOrderCustomer.email = email;
        remoteOrderCustomer.phone = phone;
        remoteOrderCustomer.city = city;
        remoteOrderCustomer.address1 = address1;
        remoteOrderCustomer.address2 = address2;
        remoteOrderCustomer.companyName = company;
        remoteOrderCustomer.state = state;
        remoteOrderCustomer.country = country;
        remoteOrderCustomer.zip = postcode;
        boolean saved = false;
        // An empty code is never saved. The customer is attached to the order only when
        // updateCustomer reports success.
        if(remoteOrderCustomer.code != null && !remoteOrderCustomer.code.isEmpty()){
            saved = core.updateCustomer(remoteOrderCustomer);
        }
        if(saved){
            newOrder.customer = remoteOrderCustomer;
        }
        // optionsTable maps a parent line-item id to the add-ons chosen for it. optinsProductIds
        // lists the product ids that were taken as chosen products, so the second pass can leave
        // their own lines out.
        Hashtable<Integer, Vector> optionsTable = new Hashtable();
        Vector<Integer> optinsProductIds = new Vector();
        Vector newLineItems = new Vector();
        int numLines = 0;
        
        if(items != null && items.length() > 0){
            numLines = items.length();
            for(int i=0; i<numLines; i++){
                JSONObject thisLine = items.getJSONObject(i);
                // First pass: for each line with an id, looks in meta_data for an object value
                // that has "groups". Each group entry with a type describes one add-on picked for
                // that line.
                if(thisLine.has("id")){
                    int parentLineItemId = thisLine.getInt("id");
                    JSONArray metaDataArray = thisLine.getJSONArray("meta_data");
                    int metaLen = metaDataArray.length();
                    for(int j=0; j<metaLen; j++){
                        JSONObject thisMeta = metaDataArray.getJSONObject(j);
                        if(thisMeta.has("value")){
                            Object obj = thisMeta.get("value");
                            if(obj instanceof JSONObject){
                                JSONObject value = (JSONObject) obj;
                                if(value.has("groups")){
                                    obj = value.get("groups");
                                    // Only an object under groups is walked; an array value is
                                    // passed over.
                                    if (!(obj instanceof JSONArray)) {
                                        JSONObject groups = value.getJSONObject("groups");
                                        Iterator keys = groups.keys();
                                        while (keys.hasNext()) {
                                            String key = (String) keys.next();
                                            JSONObject thisGroup = groups.getJSONObject(key);
                                            Iterator subObjKeys = thisGroup.keys();
                                            while (subObjKeys.hasNext()) {
                                                String subKey = (String) subObjKeys.next();
                                                JSONObject subObj = thisGroup.getJSONObject(subKey);
                                                if (subObj.has("type")) {
                                                    String type = subObj.getString("type");
                                                    // For product add-ons, value is a comma-separated
                                                    // list of product ids, so "12,15" yields two
                                                    // Options. Each is filled from the first order line
                                                    // with the same product_id. An id with no matching
                                                    // line creates no Option.
                                                    if (type.equals("product-categories") || type.equals("products")) {
                                                        String id = subObj.getString("value");
                                                        JSONObject child_products_quantities = subObj.getJSONObject("child_products_quantities");
                                                        String[] splitProductIds = id.split(",");
                                                        Vector list = null;
                                                        for (int k = 0; k < splitProductIds.length; k++) {
                                                            Option option = new Option();
                                                            option.parentLineItemId = parentLineItemId;
                                                            option.productId = Integer.parseInt(splitProductIds[k]);
                                                            for (int l = 0; l < numLines; l++) {
                                                                JSONObject thisLine2 = items.getJSONObject(l);
                                                                if (thisLine2.has("sku")) {
                                                                    thisLine2.getInt("id");
                                                                    String sku = thisLine2.getString("sku");
                                                                    String name = thisLine2.getString("name");
                                                                    double price = thisLine2.getDouble("price");
                                                                    double total = thisLine2.getDouble("total");
                                                                    double totalTax = thisLine2.getDouble("total_tax");
                                                                    int qty = thisLine2.getInt("quantity");
                                                                    int productId = thisLine2.getInt("product_id");
                                                                    if (productId == option.productId) {
                                                                        option.price = price;
                                                                        option.sku = sku;
                                                                        option.name = name;
                                                                        option.total = total;
                                                                        option.totalTax = totalTax;
                                                                        // Equal to totalTax / qty, the per-unit tax: 3.40
                                                                        // over 2 gives 1.70. A quantity of zero gives
                                                                        // Infinity or NaN.
                                                                        option.tax = (totalTax * 100) / (qty * 100);
                                                                        // The add-on quantity comes from
                                                                        // child_products_quantities, keyed by product id as
                                                                        // text. A missing key throws and abandons the order.
                                                                        option.qty = child_products_quantities.getInt(option.productId + "");
                                                                        list = optionsTable.get(parentLineItemId);
                                                                        if (list == null) {
                                                                            list = new Vector();
                                                                        }
                                                                        list.add(option);
                                                                        optionsTable.put(parentLineItemId, list);
                                                                        // This product's lines will not be imported as items
                                                                        // of their own, because they are folded under the
                                                                        // parent line.
                                                                        optinsProductIds.add(productId);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else if (type.equals("checkbox") || type.equals("text")) {
                                                        String name = subObj.getString("label");
                                                        if (type.equals("text")) {
                                                            name = subObj.getString("value");
                                                        }
                                                        if (!name.isEmpty()) {
                                                            Option option = new Option();
                                                            option.name = name;
                                                            Vector list = optionsTable.get(parentLineItemId);
                                                            if (list == null) {
                                                                list = new Vector();
                                                            }
                                                            list.add(option);
                                                            optionsTable.put(parentLineItemId, list);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        
            // Second pass: builds one line item per order line, except lines whose product was
            // taken as an add-on.
            for(int i=0; i<numLines; i++){
                JSONObject thisLine = items.getJSONObject(i);
                String itemId = "";
                String sku = "";
                try {
                    // An absent sku becomes an empty item id for the lookup below.
                    sku = thisLine.optString("sku");
                    itemId = sku;
                } catch (Exception ex) {
                    core.input(core.getLiteral("Error Importing WooCommerce Open Order - #") + orderId + " " + core.getLiteral("Item Id not received - Setting to Undefined"));
                    itemId = "Undefined";
                }
                int productId = thisLine.getInt("product_id");
                // Any line with a product id in the add-on list is skipped, including one that the
                // customer ordered on its own.
                boolean isChoice = optinsProductIds.contains(productId);
                if(!isChoice){
                    String description = thisLine.getString("name");
                    double price = thisLine.getDouble("price");
                    double total = thisLine.getDouble("total");
                    double totalTax = thisLine.getDouble("total_tax");
                    double itemQty = thisLine.getDouble("quantity");
                    // Per-unit tax, which is added to the unit price below. For example, total_tax
                    // 3.00 on quantity 2 gives 1.50, and a price of 10.00 becomes 11.50.
                    double tax = totalTax / itemQty;
                    // An unknown code falls back to the Undefined item. If that is missing too,
                    // the line and its add-ons are left out.
                    Item thisItem = core.getItemByCode(itemId);
                    if (thisItem == null && thisItem == null) {
                        core.input(core.getLiteral("Error Importing WooCommerce Open Order - #") + " " + core.getLiteral("Item Id") + " " + itemId + " " + core.getLiteral("not found - Setting to Undefined"));
                        thisItem = core.getItemByCode("Undefined");
                        if (thisItem == null) {
                            core.input("Error Importing WooCommerce Open Order - #" + orderId + " Item: " + itemId + " not found");
                            continue;
                        } else{
                            itemId = "Undefined";
                        }
                    }
                    // The core's carry-out tax code takes precedence over the item's VAT code.
                    // Either one is used only to compute originalPrice.
                    String taxCode = core.getCarryOutTaxCode();
                    if(taxCode == null || taxCode.isEmpty()){
                        taxCode = thisItem.vatCode;
                    }
                    LineItem newLineItem = new LineItem();
                    newLineItem.itemId = itemId;
                    newLineItem.itemDescription = description;
                    // The stored unit price includes tax and is rounded half-up to cents.
                    newLineItem.price = addNumbersPrecision(price, tax);
                    newLineItem.quantity = itemQty;
                    newLineItem.displayOnRemote = true;
                    newLineItem.altDescription = thisItem.alternateDescription;
                    newLineItem.list = thisItem.list;
                    newLineItem.originalPrice = core.getPriceWithVatIncluded(thisItem.price, taxCode);
                    if (newLineItem.tax == null) {
                        newLineItem.tax = new Tax();
                    }
                    newLineItem.tax.taxable = thisItem.taxable;
                    newLineItem.taxable = thisItem.taxable;
                    newLineItem.isAppetizer = thisItem.isAppetizer;
                    newLineItem.itemType = thisItem.type;
                    newLineItem.noPartialQuantity = thisItem.noPartialQuantity;
                    newLineItem.carryOut = !newOrder.delivery;
                    newLineItem.userId = posUser;
                    newLineItem.total = total;
                    // For companies outside the US, vatGross is the tax-inclusive unit price times
                    // quantity and vatTax1 is the line's total tax; 11.50 × 2 gives vatGross
                    // 23.00.
                    if (!companyInfo.country.equals("US")) {
                        newLineItem.vatGross = (newLineItem.price) * itemQty;
                        newLineItem.vatTax1 = totalTax;
                    }
                    // The current time in milliseconds plus the line counter, so lines built
                    // within the same millisecond still get distinct, ordered values.
                    newLineItem.created = new java.util.Date().getTime() + newOrder.nextLineNumber;
                    newOrder.nextLineNumber++;
                    newLineItem.changedPrice = "WooCommerce";
                    Vector newChoices = new Vector();
                    int lineItemId = thisLine.getInt("id");
                    Vector choices = optionsTable.get(lineItemId);
                    Vector newOptionalItems = new Vector();
                    // A zero-price add-on becomes a text choice carrying its SKU as item code. A
                    // priced add-on becomes a text choice with an empty code plus a separate line
                    // item that follows the parent.
                    if (choices != null && choices.size() > 0) {
                        int numChoices = choices.size();
                        for (int c = 0; c < numChoices; c++) {
                            Option thisChoice = (Option) choices.get(c);
                            String thisChoiceDescription = thisChoice.name;
                            double thisChoiceQty = thisChoice.qty;
                            String thisChoiceId = "";
                            try {
                                thisChoiceId = thisChoice.sku;
                            } catch (Exception ex) {
                                output(core.getLiteral("Error Importing WooCommerce Open Order - #") + orderId + " " + core.getLiteral("Choice Item Id not received - Setting to UndefinedChoice"));
                                thisChoiceId = "UndefinedChoice";
                            }
                            double choicePrice = thisChoice.price;
                            if (choicePrice == 0) {
                                ItemChoice newItemChoice = new ItemChoice();
                                newItemChoice.itemCode = thisChoiceId;
                                newItemChoice.display = thisChoiceDescription;
                                newItemChoice.text = thisChoiceDescription;
                                newItemChoice.cr = true;
                                newChoices.add(newItemChoice);
                            } else {
                                ItemChoice newItemChoice = new ItemChoice();
                                newItemChoice.itemCode = "";
                                newItemChoice.display = thisChoiceDescription;
                                newItemChoice.text = thisChoiceDescription;
                                newItemChoice.cr = true;
                                newChoices.add(newItemChoice);
                                LineItem newOptionalItem = new LineItem();
                                Item thisOptionalItem = core.getItemByCode(thisChoiceId);
                                if (thisOptionalItem == null) {
                                    output(core.getLiteral("Error Importing WooCommerce Open Order - #") + " " + core.getLiteral("Choice Item Id") + " " + thisChoiceId + " " + core.getLiteral("not found - Setting to UndefinedChoice"));
                                    thisOptionalItem = core.getItemByCode("UndefinedChoice");
                                    if (thisOptionalItem == null) {
                                        output("Error Importing WooCommerce Open Order - #" + orderId + " Optional Item: " + thisChoiceId + " not found");
                                        // Only the priced line is dropped; the text choice added
                                        // above stays on the parent.
                                        continue;
                                    } else{
                                        thisChoiceId = "UndefinedChoice";
                                    }
                                }
                                // Falls back to the parent item's VAT code, not the add-on item's.
                                String taxCode2 = core.getCarryOutTaxCode();
                                if(taxCode2 == null || taxCode2.isEmpty()){
                                    taxCode2 = thisItem.vatCode;
                                }
                                newOptionalItem.itemId = thisChoiceId;
                                newOptionalItem.itemDescription = thisChoiceDescription;
                                // Unit price of the matched order line plus its per-unit tax,
                                // rounded to cents.
                                newOptionalItem.price = addNumbersPrecision(thisChoice.price, thisChoice.tax);
                                // The quantity comes from child_products_quantities, not from the
                                // matched order line.
                                newOptionalItem.quantity = thisChoiceQty;
                                newOptionalItem.displayOnRemote = true;
                                newOptionalItem.altDescription = thisOptionalItem.alternateDescription;
                                newOptionalItem.list = thisOptionalItem.list;
                                newOptionalItem.originalPrice = core.getPriceWithVatIncluded(thisOptionalItem.price, taxCode2);
                                if (newOptionalItem.tax == null) {
                                    newOptionalItem.tax = new Tax();
                                }
                                newOptionalItem.tax.taxable = thisOptionalItem.taxable;
                                newOptionalItem.taxable = thisOptionalItem.taxable;
                                newOptionalItem.isAppetizer = thisOptionalItem.isAppetizer;
                                newOptionalItem.itemType = thisOptionalItem.type;
                                newOptionalItem.noPartialQuantity = thisOptionalItem.noPartialQuantity;
                                newOptionalItem.carryOut = !newOrder.delivery;
                                newOptionalItem.userId = posUser;
                                newOptionalItem.total = thisChoice.total;
                                if (!companyInfo.country.equals("US")) {
                                    newOptionalItem.vatGross = (newOptionalItem.price) * thisChoiceQty;
                                    newOptionalItem.vatTax1 = thisChoice.totalTax;
                                }
                                newOptionalItem.created = new java.util.Date().getTime() + newOrder.nextLineNumber;
                                newOrder.nextLineNumber++;
                                newOptionalItem.changedPrice = "WooCommerce";
                                newOptionalItems.add(newOptionalItem);
                            }
                        }
                    }
                    newLineItem.choices = newChoices;
                    newLineItems.add(newLineItem);
                    // Keeps each parent line directly ahead of its priced add-on lines.
                    if (newOptionalItems != null && !newOptionalItems.isEmpty()) {
                        newLineItems.addAll(newOptionalItems);
                    }
                }
            }
        }
        // A missing fee_lines key throws. Each fee becomes one line of quantity 1 on the Fee item,
        // priced at its total plus its tax and excluded from discounts.
        JSONArray feeLines = remoteOrder.getJSONArray("fee_lines");
        int numCharges = 0;
        int feeLinesLen = feeLines.length();
        if (feeLinesLen > 0) {
            for (int i = 0; i < feeLinesLen; i++) {
                JSONObject feeLine = feeLines.getJSONObject(i);
                double total = feeLine.getDouble("total");
                double totalTax = feeLine.getDouble("total_tax");
                String name = feeLine.getString("name");
                // A fee line without tax_status throws here and ends the import of this order.
                feeLine.getString("tax_status");
                double chargeQty = 1;
                String chargeItemId = "Fee";
                Item thisChargeItem = core.getItemByCode(chargeItemId);
                if (thisChargeItem == null) {
                    thisChargeItem = core.getItemByCode("Undefined");
                    if (thisChargeItem == null) {
                        core.input("Error Importing WooCommerce Open Order - #" + orderId + " Item: " + chargeItemId + " not found");
                        // Returning here abandons the whole order, with nothing saved.
                        return;
                    }
                }
                LineItem newChargeLineItem = new LineItem();
                newChargeLineItem.itemId = thisChargeItem.code;
                String taxCode = core.getCarryOutTaxCode();
                if (taxCode == null || taxCode.isEmpty()) {
                    taxCode = thisChargeItem.vatCode;
                }
                newChargeLineItem.itemDescription = name;
                newChargeLineItem.price = addNumbersPrecision(total, totalTax);
                newChargeLineItem.quantity = chargeQty;
                newChargeLineItem.noDiscount = true;
                newChargeLineItem.displayOnRemote = true;
                newChargeLineItem.altDescription = thisChargeItem.alternateDescription;
                newChargeLineItem.list = thisChargeItem.list;
                newChargeLineItem.originalPrice = core.getPriceWithVatIncluded(thisChargeItem.price, taxCode);
                if (newChargeLineItem.tax == null) {
                    newChargeLineItem.tax = new Tax();
                }
                newChargeLineItem.tax.taxable = thisChargeItem.taxable;
                newChargeLineItem.isAppetizer = thisChargeItem.isAppetizer;
                newChargeLineItem.itemType = thisChargeItem.type;
                newChargeLineItem.noPartialQuantity = thisChargeItem.noPartialQuantity;
                newChargeLineItem.carryOut = !newOrder.delivery;
                newChargeLineItem.userId = posUser;
                newChargeLineItem.total = total;
                if (!companyInfo.country.equals("US")) {
                    newChargeLineItem.vatGross = (newChargeLineItem.price) * chargeQty;
                    newChargeLineItem.vatTax1 = totalTax;
                }
                // Fee and delivery lines do not advance nextLineNumber, so they share one offset.
                newChargeLineItem.created = new java.util.Date().getTime() + newOrder.nextLineNumber;
                newChargeLineItem.changedPrice = "WooCommerce";
                newLineItems.add(newChargeLineItem);
            }
        }
        // Only the first shipping line, and only when it is not local pickup, adds a line. That
        // line uses the method title as its description and keeps the Delivery code even when
        // Undefined stands in for it.
        if(shippingLines.length() > 0){
            JSONObject shippingLine = shippingLines.getJSONObject(0);
            String methodId = shippingLine.getString("method_id");
            if (!methodId.equals("local_pickup")) {
                double total = shippingLine.getDouble("total");
                double totalTax = shippingLine.getDouble("total_tax");
                String methodTitle = shippingLine.getString("method_title");
                double chargeQty = 1;
                String chargeItemId = "Delivery";
                Item thisChargeItem = core.getItemByCode(chargeItemId);
                if (thisChargeItem == null) {
                    thisChargeItem = core.getItemByCode("Undefined");
                    if (thisChargeItem == null) {
                        core.input("Error Importing WooCommerce Open Order - #" + orderId + " Item: " + chargeItemId + " not found");
                        return;
                    }
                }
                LineItem newChargeLineItem = new LineItem();
                newChargeLineItem.itemId = chargeItemId;
                String taxCode = core.getCarryOutTaxCode();
                if (taxCode == null || taxCode.isEmpty()) {
                    taxCode = thisChargeItem.vatCode;
                }
                newChargeLineItem.itemDescription = methodTitle;
                newChargeLineItem.price = addNumbersPrecision(total, totalTax);
                newChargeLineItem.quantity = chargeQty;
                newChargeLineItem.noDiscount = true;
                newChargeLineItem.displayOnRemote = true;
                newChargeLineItem.altDescription = thisChargeItem.alternateDescription;
                newChargeLineItem.list = thisChargeItem.list;
                newChargeLineItem.originalPrice = core.getPriceWithVatIncluded(thisChargeItem.price, taxCode);
                if (newChargeLineItem.tax == null) {
                    newChargeLineItem.tax = new Tax();
                }
                newChargeLineItem.tax.taxable = thisChargeItem.taxable;
                newChargeLineItem.taxable = thisChargeItem.taxable;
                newChargeLineItem.isAppetizer = thisChargeItem.isAppetizer;
                newChargeLineItem.itemType = thisChargeItem.type;
                newChargeLineItem.noPartialQuantity = thisChargeItem.noPartialQuantity;
                newChargeLineItem.carryOut = !newOrder.delivery;
                newChargeLineItem.userId = posUser;
                newChargeLineItem.total = total;
                if (!companyInfo.country.equals("US")) {
                    newChargeLineItem.vatGross = (newChargeLineItem.price) * chargeQty;
                    newChargeLineItem.vatTax1 = totalTax;
                }
                newChargeLineItem.created = new java.util.Date().getTime() + newOrder.nextLineNumber;
                newChargeLineItem.changedPrice = "WooCommerce";
                newLineItems.add(newChargeLineItem);
            }
        }
        newOrder.lineItems = newLineItems;
        newOrder.user = posUser;
        // An empty payment method or "cod" saves the order open with no tender. Any other method
        // is paid through the WC tender for the order total, then invoiced by tenderAdded when the
        // balance allows.
        String tenderMethod = remoteOrder.getString("payment_method");
        // optDouble gives NaN when total is missing.
        double total = remoteOrder.optDouble("total");
        Tender newTender = new Tender();
        newTender.amount = total;
        String payMethod = "WC";
        if(tenderMethod.isEmpty() || tenderMethod.equals("cod")){
            core.saveOrder(newOrder.toXml(), posUser, till);
        } else{
            // The tender code is WC whatever payment gateway the site used.
            TenderCode tenderCode = core.getTenderCode(payMethod);
            if(tenderCode == null){
                core.input("WooCommerce: error - tender code " + payMethod +" not found!");
            } else{
                newTender.description = tenderCode.description;
            }
            newTender.approval = "";
            newTender.newTender = true;
            newTender.code = payMethod;
            newTender.user = posUser;
            // The site's creation time goes in as the tender time. The reply's Order element is
            // the updated order that tenderAdded checks; without that element nothing is invoiced.
            String resultXml = core.processOtherTender(posUser, till, newOrder.toXml(), newTender.code, total, "", created.getTime(), "");
            String orderXml = Utility.getElement("Order", resultXml);
            if (orderXml != null && !orderXml.isEmpty()) {
                Order currentOrder = new Order(orderXml, true);
                newOrder.status = "Accepted";
                tenderAdded(currentOrder, orderId);
            }
        }
    }
    
    /**
     * Invoices the order when its tenders match the total to the cent, or exceed a positive total
     * by at least a cent. Balance is total minus tenders, rounded to cents: total 50.00 and
     * tenders 50.00 give 0 and invoice; tenders 60.00 give -10.00 and invoice as change; tenders
     * 40.00 give 10.00 and nothing happens.
     */
    public void tenderAdded(Order currentOrder, String orderId){
        double balance = Math.round((currentOrder.total - getTenderTotal(currentOrder)) * 100) / 100.00;
        boolean hasChange = false;
        if(balance < -0.009 && currentOrder.total > 0.0001){
            hasChange = true;
        }
        // With a total of zero or less, hasChange stays false, so only an exact match invoices; a
        // total of 0 with 5.00 tendered is not invoiced.
        if((balance > -0.0001 && balance < 0.0001) || (balance < 0.0001 && hasChange)){
            boolean result = core.invoiceOrder(currentOrder.toXml(), currentOrder.user, currentOrder.shift, "", "");
            if(!result){
                core.input("Error Invoicing WooCommerce Order - Order Id:" + currentOrder.orderId);
            }
        }
    }
    
    /**
     * Adds up the amounts of the order's tenders. A null order or a null tender list gives 0.
     */
    public double getTenderTotal(Order currentOrder){
        double result = 0;
        if (currentOrder != null) {
            if (currentOrder.tenderings != null) {
                int len = currentOrder.tenderings.size();
                for (int i = 0; i < len; i++) {
                    Tender thisTender = (Tender) currentOrder.tenderings.get(i);
                    result += thisTender.amount;
                }
            }
        }
        return result;
    }
    
    /**
     * True when the core returns at least one order for the id; a null or empty result means the
     * order has not been imported.
     */
    boolean orderExists(String orderId){
        boolean exists = false;
        Vector openOrders = core.getOrdersByOrderId(orderId);
        if(openOrders != null && !openOrders.isEmpty()){
            exists = true;
        }
        return exists;
    }
    
    // The site lists orders and products a page at a time (100 at most): pages are read until one comes back empty.
    JSONArray getAllPages(String action){
        JSONArray response = new JSONArray(), page;
        // The action must already carry a query string, because paging is appended with "&". For
        // 250 orders, pages 1 to 3 hold 100, 100 and 50 and the empty page 4 ends the loop. An
        // error reply is also empty, so the loop stops with what it has gathered.
        for (int pageNumber = 1; (page = sendRequest(action + "&per_page=100&page=" + pageNumber, "GET", "")).length() > 0; pageNumber++) {
            response.putAll(page);
        }
        return response;
    }
    
    /**
     * Sends one request and returns the reply as a JSON array. An array reply comes back as is and
     * an object reply is wrapped in a one-element array. An empty array comes back on a 401, any
     * other error status, or any exception.
     */
    JSONArray sendRequest(String action, String method, String data){
        JSONArray value = new JSONArray();
        String urlString = baseURL + action;
        output(urlString);
        try {
            // A TLS 1.2 context with default keys and trust. setDefault also makes it the JVM-wide
            // default SSLContext for every later connection in the process.
            SSLContext ssl_ctx = SSLContext.getInstance("TLSv1.2");
            SSLContext.setDefault(ssl_ctx);
            ssl_ctx.init(null, null, null);
            SSLSocketFactory socketFactory = ssl_ctx.getSocketFactory();

            HttpURLConnection urlConnection;
            String response = "";
            // The loop ends on a 200 or 201 with a non-empty body, on a 401, or on any other
            // status. A parse or I/O failure leaves through the catch.
            boolean done = false;
            // Each pass opens a new connection, because an HttpURLConnection cannot be reused
            // once it has been sent. A SiteUrl with http:// gets a plain connection.
            while(!done){
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(socketFactory);
                }
                urlConnection.setRequestProperty("Authorization", "Basic " + authBase64);
                if(method.equalsIgnoreCase("POST")){
                    output("Request:");
                    output(data);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Accept", "*/*");
                    urlConnection.setRequestProperty("Content-Type", "application/json");

                    OutputStream os = urlConnection.getOutputStream();
                    os.write(data.getBytes("UTF-8"));
                    os.close();
                } else if(method.equalsIgnoreCase("GET")){
                    data = data.replace(" ", "%20");
                    data = data.replace("'", "%27");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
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
                    // An object reply such as {"create":[...]} becomes [{"create":[...]}], which
                    // is why exportItems reads index 0.
                    if(response.startsWith("{")){
                        sb.insert(0, "[");
                        sb.append("]");
                    }
                    value = new JSONArray(sb.toString());
                    output(sb.toString());
                } else if(HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED){
                    // Logged to the core whether or not debug is on; the caller gets an empty
                    // array.
                    core.input("WooCommerce: Credentials Invalid");
                    done = true;
                } else {
                    output(""+urlConnection.getResponseMessage());
                    // getErrorStream returns null when the server sent no error body; the
                    // resulting exception lands in the catch below.
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    output(sb.toString());
                    br.close();
                    output("" + sb.toString());
                    done = true;
                }
                if(response != null && !response.isEmpty()){
                    done = true;
                }
            }            
        } catch (Exception e) {
            e.printStackTrace();
            output(e.getMessage());
        }
        return value;
    }
    
    /**
     * Sends the text to the core's log only when debug is set; it is always printed to standard
     * output.
     */
    public void output(String text){
        if(debug){
            core.input(text);
        }
        System.out.println(text);
    }
    
    /**
     * Reports success without contacting the site.
     */
    public boolean setOrderStatus(int statusCode, String orderId) {
        return true;
    }
    
    /**
     * The notice is ignored.
     */
    public void orderNotice(String notice) {
        
    }
    
    /**
     * One add-on chosen for a parent line. Product add-ons carry the price, SKU, totals and
     * per-unit tax of the matching order line. Checkbox and text add-ons carry only a name, with
     * zero price and quantity.
     */
    class Option{
        int parentLineItemId;
        String sku;
        int qty;
        double price;
        String name;
        double total;
        double totalTax;
        double tax;
        int productId;
    }
    
    /**
     * Adds the two values as exact decimals and rounds half-up to two places. BigDecimal.valueOf
     * uses the double's shortest text form, so 2.345 + 0 gives 2.35, and 0.1 + 0.2 gives 0.30
     * rather than 0.30000000000000004.
     */
    public double addNumbersPrecision(double num1, double num2) {
        BigDecimal first = BigDecimal.valueOf(num1);
        BigDecimal second = BigDecimal.valueOf(num2);
        BigDecimal result = first.add(second);
        return result.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}

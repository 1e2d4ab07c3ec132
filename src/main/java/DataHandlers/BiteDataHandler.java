/*
 * Polls a remote ordering service on a timer and imports each open purchase it returns as a saved
 * POS order, then tells the service the purchase was accepted. initialize must run first: it reads
 * the settings, waits for logins to be allowed, creates the user, tender code, till and fallback
 * items the import relies on, records the known tender codes, and schedules the timer. Each timer
 * tick calls getOpenOrders. That method turns the purchase JSON into line items, option lines and
 * a delivery charge. It saves the order through the core, applies each payment as a tender, and
 * invoices once tenderAdded finds the balance settled. The core, the request settings and the
 * accepted pay codes are set in initialize and then read from the timer thread.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AutoCloseable so that close can cancel the polling timer when the handler is shut
 * down.
 */
public class BiteDataHandler implements ServerObject, OnlineOrdersHandlerBase, AutoCloseable {
    ServerCore core = null;
    /**
     * The action name is appended straight after this base, so any replacement given through the
     * Url parameter must end with its own path separator.
     */
    String baseURL = "https://api.bite-tech.co.il/AccuposCashregister/";
    /**
     * Milliseconds used as both the connect and the read timeout of every request; 10000 is ten
     * seconds.
     */
    int timeOut = 10000;
    /**
     * Name of the till under which orders are saved and tenders processed; verifyHandlerData
     * creates the till if it is missing.
     */
    String till = "Bite";
    /**
     * User name stamped on imported orders, lines and tenders; verifyHandlerData creates this user
     * if the core has none.
     */
    String posUser = "Bite";
    boolean debug = false;
    /**
     * Holds minutes until initialize multiplies it in place into the timer period in milliseconds,
     * for example 5 becomes 300000.
     */
    int retryMinutes = 5;
    Timer ordersDownloadTimer = null;
    /**
     * Both are required; initialize stops before scheduling the timer if either is missing, and
     * sendHttpGet adds both to every request.
     */
    String posId, restId;
    boolean isFullDayFetch = true;
    Calendar lastTimeChecked = null;
    final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Codes of the tender codes the core knew when initialize ran; a payment whose pay_code is not
     * in this list is recorded under VI instead.
     */
    List acceptedPayCodes;
    
    @Override
    public void initialize (ServerCore core, Hashtable parameters) {
        // The core must be stored before anything else, because the logging below and
        // verifyHandlerData both go through it.
        this.core = core;
        String timeOutText = (String) parameters.get("TimeOut");
        if (timeOutText != null && timeOutText.isEmpty() == false) {
            // A missing or blank TimeOut keeps the default; text that is not a whole number also
            // falls back to 10000.
            try {this.timeOut = Integer.parseInt(timeOutText);} catch (NumberFormatException numberFormatException) {timeOut = 10000;}
        }

        String debugText = (String) parameters.get("Debug");

        if (debugText != null && debugText.isEmpty() == false) {
            // Boolean.parseBoolean does not throw; any text other than "true", in any letter case,
            // gives false.
            try {this.debug = Boolean.parseBoolean(debugText);} catch (Exception e) {debug = false;}
        }

        String urlText = (String) parameters.get("Url");
        if (urlText != null && urlText.isEmpty() == false) baseURL = urlText;
        String retryMinutesText = (String) parameters.get("RetryMinutes");

        if (retryMinutesText != null && retryMinutesText.isEmpty() == false) {
            // A value that is not a whole number resets the period to 5 minutes.
            try {this.retryMinutes = Integer.parseInt(retryMinutesText);} catch (Exception e) {retryMinutes = 5;} 
        }

        // Logged while the value is still in minutes, before the conversion below.
        core.input(core.getLiteral("Bite Data Handler Retry set to ") + retryMinutes + " " + core.getLiteral("minutes"));
        this.restId = (String)parameters.get("RestId");
        // Returning here leaves no timer scheduled and the handler unregistered with the core, so
        // no orders are ever fetched.
        if (restId == null || restId.isEmpty()) {
            core.input("RestId not found.\nClosing Bite Data Handler!");
            return;
        }

        posId = (String)parameters.get("PosId");
        if (posId == null || posId.isEmpty()) {
            core.input ("PosId not found.\nClosing Bite Data Handler!");
            return;
        }

        // Runs before the tender code list is read, so the list is read after the handler's own BI
        // tender code has been submitted.
        verifyHandlerData();
        // The list is filled once, so tender codes added to the core later are not recognised
        // until the handler is started again.
        acceptedPayCodes = new ArrayList();
        POSDataContainer tenderCodes = core.getTenderCodesList();
        int len = tenderCodes.size();
        for (int i = 0; i < len; i++) {
            TenderCode tenderCode = (TenderCode) tenderCodes.get(i);
            acceptedPayCodes.add(tenderCode.code);
        }
        this.ordersDownloadTimer = new Timer();
        // Converts minutes to milliseconds: 5 × 60 × 1000 = 300000.
        this.retryMinutes = this.retryMinutes * 60 * 1000;
        // The first poll runs 10 seconds after start and then repeats on this period with fixed
        // delay. java.util.Timer runs all tasks on one background thread, so a slow poll pushes
        // back the next one and two polls never overlap.
        this.ordersDownloadTimer.schedule(new OrdersDownloadTimer(), 10000, this.retryMinutes);
        // Registration happens only after every check above has passed and the timer is running.
        core.setBiteDataHandler(this);
        core.input(core.getLiteral("Bite Data Handler Successfully Started"));
    }
    
    /**
     * Waits until the core allows logins, then creates each record the import depends on, but only
     * where the core does not already have it.
     */
    private void verifyHandlerData () {
        // Waits in one-second steps with no upper limit, so initialize blocks for as long as the
        // core keeps logins blocked.
        while (core.isBlockLogin()) {
            try {Thread.sleep(1000);} catch (InterruptedException ex) {ex.printStackTrace();}
        }

        if (core.getUser(this.posUser) == null) {
            SecureRandom random = new SecureRandom();
            // nextInt(100000000) returns 0 to 99999999, so adding 10000000 gives a password
            // between 10000000 and 109999999.
            int password = random.nextInt(100000000) + 10000000;
            User user = new User(this.posUser,password + "","ADMIN",0,this.till);
            POSDataContainer users = core.getUserList();
            users.add(user);
            core.updateUsers(users);
        }

        // BI is the tender code created for this handler, with posUser as its description.
        if (core.getTenderCode("BI") == null) {
            TenderCode tc = new TenderCode("BI",this.posUser,"H","",this.posUser,false,0,"","","","");
            core.updateTenderCode(tc);
        }

        Till till = core.getTillByName(this.till);

        // The till is also recreated when the lookup returns a till whose name is not exactly
        // equal to the handler's till name.
        if (till == null || till.name.equals(this.till) == false) {
            till = new Till();
            till.active = true;
            till.name = this.till;
            core.updateTill(till);
        }

        // Collects the items created below so that they are saved in one call at the end. Each
        // item is also put into the items cache at once, so that getItemByCode finds it in later
        // lookups.
        POSDataContainer itemsList = new POSDataContainer();

        // UndefinedChoice is the fallback for an option whose code is unknown. Undefined is the
        // fallback for an unknown item and for a missing Delivery item. Delivery is the code given
        // to the delivery fee line.
        if (core.getItemByCode("UndefinedChoice") == null) {
            Item item = new Item();
            item.code = "UndefinedChoice";
            item.description = "Undefined Choice";
            item.type = "";
            item.changed = true;
            itemsList.add(item);
            core.updateItemsCache(item, false);
        }

        if (core.getItemByCode("Undefined") == null) {
            Item item = new Item();
            item.code = "Undefined";
            item.description = "Undefined";
            item.type = "";
            item.changed = true;
            itemsList.add(item);
            core.updateItemsCache(item, false);
        }
        
        if (core.getItemByCode("Delivery") == null) {
            Item item = new Item();
            item.code = "Delivery";
            item.description = "Delivery";
            item.type = "";
            item.changed = true;
            itemsList.add(item);
            core.updateItemsCache(item, false);
        }

        // Saves only when at least one fallback item had to be created.
        if (itemsList.size() > 0) core.saveAllItems(itemsList, true);
    }
   
    /**
     * Builds the request as base URL, then action, then restId and posId, then params if any.
     * params are appended exactly as given, so the caller must already have escaped them. Failures
     * are rethrown to the caller. For setOrderStatus the result is null, and for every other
     * action it is the reply parsed as a JSON object.
     */
    private JSONObject sendHttpGet (String action, String params, int timeout) throws IOException, NoSuchAlgorithmException, KeyManagementException, JSONException {
        String baseParams = "?restId=" + this.restId + "&posId=" + this.posId;
        String url = this.baseURL + action + baseParams;
        if (params != null && params.isEmpty() == false) url += ("&" + params);//there is no format change to params
        if (debug) System.out.println("URL: " + url);
        
        OutputStream ostream = null;
        BufferedReader istream = null;
        ByteArrayOutputStream baos = null;
        
        try {
            // Setting the default SSL socket factory affects every HttpsURLConnection opened
            // afterwards in the JVM, not only this request.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            URL theUrl = new URL(url);
            System.out.println("Attempting to connect ");
            HttpsURLConnection conn = (HttpsURLConnection) theUrl.openConnection();
            System.out.println("Connected ");
            // Connect and read each get the full timeout on their own, and the read limit applies
            // to each blocking read, so one request can take longer than the timeout.
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "application/json");
            // getInputStream throws an IOException when the server answers with an HTTP error
            // status, so error replies reach the caller as exceptions and are never parsed.
            istream = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
            StringBuilder replyText = new StringBuilder();

            // Reads lines to the end of the reply. The line breaks are dropped, so the reply is
            // joined into a single string before it is parsed as JSON.
            String reply = istream.readLine();
            while (reply != null) {
                replyText.append(reply);
                reply = istream.readLine();
            }

            String sResult = replyText.toString();
            if (debug) System.out.println("Receive from host:\r\n" + sResult);
            // The setOrderStatus reply is read to the end but not parsed, so callers must not use
            // the returned value for that action.
            if (action.equalsIgnoreCase("setOrderStatus")) return null;
            else return new JSONObject(sResult);
        }
        catch (NoSuchAlgorithmException ex) {throw ex;}
        catch (IOException e) {throw e;}
        finally {
            // Each close sits in its own try block, so a failure or a stream that was never opened
            // does not stop the other closes.
            try {baos.close();} catch (Exception e) {}
            try {istream.close();} catch (Exception e) {}
            try {ostream.close();} catch (Exception e) {}
        }
    }

    @Override
    public boolean setOrderStatus (int statusCode, String orderId) {return true;}

    @Override
    public void orderNotice (String notice) {}

    // A restart stops the polling; the next start schedules its own.
    public void close() {
        if (ordersDownloadTimer != null) {
            ordersDownloadTimer.cancel();
        }
    }

    /**
     * Runs on the timer thread. While the core blocks logins the tick is skipped and nothing is
     * fetched until the next period.
     */
    class OrdersDownloadTimer extends TimerTask {
        @Override
        public void run () {
            if (core.isBlockLogin() == false) getOpenOrders();
        }
    }
    
    /**
     * Always prints to standard output; the text also goes to the core log only when Debug is on.
     */
    public void output (String output) {
        System.out.println(output);
        if (debug) core.input(output);
    }

    /**
     * The pattern is a lone quote, and the replacement is a backslash followed by a quote, so a"b
     * becomes a\"b.
     */
    public String fixQuotes(String requestString) {
        return requestString.replaceAll("\"", "\\\\\"");
    }
   
    /**
     * Fetches the open purchases and imports each one that the core does not already have. For
     * each purchase it builds the order, saves it, applies its payments and acknowledges it with
     * setOrderStatus. The purchases are handled in the order the service lists them.
     */
    public void getOpenOrders() {
        JSONArray purchasesList = new JSONArray(); 
        // Starts as an empty object, so the error message below has something to print when the
        // request itself throws.
        JSONObject response = new JSONObject();

        try {
            response = sendHttpGet("getOpenOrders", null, this.timeOut);
            
            // A reply without purchases leaves the list empty, and the poll ends with nothing
            // imported.
            if (response.has("purchases")) purchasesList = response.getJSONArray("purchases");
            output("Bite Get Open Orders Response Data: " + response);
        }
        catch (Exception e) {
            core.input("Error Requesting Bite Open Orders");
            core.input("Exception:" + e.toString() + " " + response);
            return;
        }
         
        if (purchasesList != null && purchasesList.length() > 0) {
            int numPurchases = purchasesList.length();
            core.input("Proccecing " + numPurchases + " Bite Orders...");
            
            for (int p = 0; p < numPurchases; p++) {
                // A purchase that fails stops only itself; the rest of the batch is still imported.
                try {
                    JSONObject thisPurchase = purchasesList.getJSONObject(p);
                    // getString and getJSONObject throw when a key is missing, which sends the
                    // purchase to the catch at the end of the loop, so it is skipped and not
                    // acknowledged.
                    String creationDate = thisPurchase.getString("created_at");
                    JSONObject delivery = thisPurchase.getJSONObject("delivery");
                    String deliveryType = delivery.getString("type");
                    String orderId = thisPurchase.getString("order_number"); 
                    
                    // A purchase that is already imported is acknowledged again and skipped, so it
                    // is never saved twice.
                    if (orderExists(orderId)) {
                        sendHttpGet("setOrderStatus","orderId=" + orderId + "&status=accepted",this.timeOut);
                        output("Remote Order: " + orderId + " - has already been imported\r\n");
                        continue;
                    }

                    JSONArray items = thisPurchase.getJSONArray("items");
                    String comment = "";
                    if (thisPurchase.has("consumer_comment")) {
                        comment = thisPurchase.getString("consumer_comment");
                        // Newlines are replaced with spaces so the comment fits on one line when
                        // it is used in the name and the delivery notes.
                        comment = comment.replace("\n"," ");
                    }

                    long modified = 0;
                    if (thisPurchase.has("modified")) modified = thisPurchase.getLong("modified");
                    JSONObject deliveryAddressJSON = thisPurchase.getJSONObject("delivery_address");
                    if (debug) output("Processing Remote Order: " + orderId + "\r\n");
                    int nextLineNumber = 1;
                    Order newOrder = new Order();
                    newOrder.orderId = orderId;
                    // The order time is the local clock, not created_at. The same value is passed
                    // later as the time of each tender.
                    long created = System.currentTimeMillis();
                    newOrder.created = new Timestamp(created);
                    // Starts at 1 and rises with each item and priced option line. It offsets
                    // their created values so that each line gets its own time.
                    newOrder.nextLineNumber = nextLineNumber;

                    // A type other than these three leaves the Order defaults for delivery and
                    // carry-out unchanged.
                    if (deliveryType.equals("homedelivery")) {
                        newOrder.delivery = true;
                        newOrder.carryOut = false;
                    } else if (deliveryType.equals("takeaway")) {
                        newOrder.delivery = false;
                        newOrder.carryOut = true;
                    } else if (deliveryType.equals("eatin")) {
                        newOrder.delivery = false;
                        newOrder.carryOut = false;
                    }
                    
                    newOrder.displayOnRemote = true;
                    Customer remoteOrderCustomer = new Customer();
                    String firstName = thisPurchase.getString("consumer_name");
                    // optString returns an empty string for a missing key, so an absent phone or
                    // address part becomes "" rather than null.
                    String phone = thisPurchase.optString("customer_phone"); 
         
                    String city = deliveryAddressJSON.optString("city");
                    String street = deliveryAddressJSON.optString("street");
                    String apartement = deliveryAddressJSON.optString("apartement");
                    String floor = deliveryAddressJSON.optString("floor"); 
                    String entrance = deliveryAddressJSON.optString("entrance");
                    
                    // The customer code is the phone number when there is one, and otherwise the
                    // consumer name.
                    if (phone.isEmpty() == false) remoteOrderCustomer.code = phone;
                    else remoteOrderCustomer.code = firstName;

                    remoteOrderCustomer.first = firstName;
                    // For eat-in orders the comment, with pipes removed, is added to the first
                    // name. For example, the name "Ann" and the comment "Table 4|" give "Ann Table
                    // 4".
                    if (deliveryType.equals("eatin")) remoteOrderCustomer.first += (" " + comment.replace("|","").trim());
                    remoteOrderCustomer.phone = phone;
                    remoteOrderCustomer.city = city;
                    remoteOrderCustomer.address1 = street;
                    // address2 always starts with the Apt literal even when the apartment is
                    // empty, and floor and entrance are appended after " - " only when present.
                    remoteOrderCustomer.address2 = core.getLiteral("Apt") + " " + apartement;
                    if (floor.isEmpty() == false) remoteOrderCustomer.address2 += " - " + core.getLiteral("Floor") + " " + floor;
                    if (entrance.isEmpty() == false) remoteOrderCustomer.address2 += " - " + core.getLiteral("Entrance") + " " + entrance;
                    remoteOrderCustomer.deliveryNotes = comment;
                    boolean saved = false;
                    // The customer is saved only with a non-empty code, and it is attached to the
                    // order only if the core reports that the save succeeded.
                    if (remoteOrderCustomer.code != null && remoteOrderCustomer.code.isEmpty() == false) saved = core.updateCustomer(remoteOrderCustomer);

                    if (saved) newOrder.customer = remoteOrderCustomer; 
                    Vector newLineItems = new Vector();    
                    int numLines = 0;
          
                    if (items != null && items.length() > 0) {
                        numLines = items.length();
                    
                        for (int i = 0; i < numLines; i++) {
                            JSONObject thisLine = items.getJSONObject(i);
                            String itemId = "";
                            
                            // optString does not throw on a missing key, so an absent pos_id gives
                            // an empty code that then goes through the item lookup below.
                            try {itemId = thisLine.optString("pos_id");}
                            catch (Exception ex) {
                                output(core.getLiteral("Error Importing Bite Open Order - #") + orderId + " " + core.getLiteral("Item Id not received - Setting to Undefined"));
                                itemId = "Undefined";
                            }
           
                            String description = thisLine.getString("name");
                            JSONObject basePrice = thisLine.getJSONObject("base_price");
                            // Amounts arrive in minor units. Because price is a double, the
                            // division is not an integer division: 3550 becomes 35.5.
                            double price = basePrice.getInt("amount");
                            price = price / 100;
                            double itemQty = thisLine.getDouble("count");                                       
                            String itemForName = "";
                            String itemKitchenNotes = "";

                            if (thisLine.has("comment")) {
                                String linecomment = thisLine.getString("comment");
                                String temp[] = new String[2];
                                // The line comment is split on CRLF. With exactly two parts, the
                                // first is the kitchen note and the second the for-name, as in "no
                                // onion\r\nGuest". With any other count, only the first part is
                                // used, as the for-name.
                                temp = linecomment.split("\r\n");
                            
                                if (temp != null) {
                                    if (temp.length == 2) {
                                        itemKitchenNotes = temp[0];
                                        itemForName = temp[1];
                                    } else itemForName = temp[0];
                                }
                            }

                            Item thisItem = core.getItemByCode(itemId);
                                
                            // An unknown item falls back to Undefined. If Undefined is also
                            // missing, this continue skips only this item line and its options,
                            // and the rest of the purchase is still imported.
                            if (thisItem == null) {
                                output(core.getLiteral("Error Importing Bite Open Order - #") + " " + core.getLiteral("Item Id") + " " + itemId + " " + core.getLiteral("not found - Setting to Undefined"));
                                thisItem = core.getItemByCode("Undefined");

                                if (thisItem != null) itemId = "Undefined";  
                                else {
                                    output("Error Importing Bite Open Order - #" + orderId + " Item: " + itemId + " not found");
                                    continue;
                                }
                            } 
                            // A configured carry-out tax code overrides the item's VAT code for
                            // every order type, delivery and eat-in included.
                            String taxCode = core.getCarryOutTaxCode();
                            if(taxCode == null || taxCode.isEmpty()) taxCode = thisItem.vatCode;
                            double priceWithVatRemoved = core.getPriceWithVatRemoved(price,taxCode);
                            LineItem newLineItem = new LineItem();
                            newLineItem.itemId = itemId;
                            newLineItem.itemDescription = description;
                            newLineItem.price = price;
                            newLineItem.quantity = itemQty;
                            newLineItem.displayOnRemote = true;
                            newLineItem.altDescription = thisItem.alternateDescription;
                            newLineItem.list = thisItem.list;
                            newLineItem.originalPrice = thisItem.price;
                            
                            if (newLineItem.tax == null) newLineItem.tax = new Tax();
                            newLineItem.tax.taxable = thisItem.taxable;
                            
                            newLineItem.taxable = thisItem.taxable;
                            newLineItem.isAppetizer = thisItem.isAppetizer;
                            newLineItem.itemType = thisItem.type;
                            newLineItem.noPartialQuantity = thisItem.noPartialQuantity;
                            newLineItem.carryOut = !newOrder.delivery;
                            newLineItem.userId = posUser;
                            // Prices are VAT-inclusive. total is net, vatGross is gross, and
                            // vatTax1 is their difference rounded to three decimals. For example,
                            // if the net unit price is 10.0 for a price of 11.7 and the quantity
                            // is 2, then total is 20, vatGross is 23.4 and vatTax1 is 3.4.
                            newLineItem.total = newLineItem.quantity * priceWithVatRemoved;
                            newLineItem.vatGross = newLineItem.quantity * price;
                            newLineItem.vatTax1 = Math.round((newLineItem.vatGross - (priceWithVatRemoved * Math.abs(newLineItem.quantity))) * 1000.0) / 1000.0;
                            // Adding the line number to the current milliseconds gives lines built
                            // within the same millisecond distinct, rising values.
                            newLineItem.created = new Date().getTime() + newOrder.nextLineNumber;
                            newOrder.nextLineNumber++;
                            newLineItem.changedPrice = "Bite";
                            // getJSONArray throws when options is absent, which makes the whole
                            // purchase fail and skips it.
                            JSONArray choices = thisLine.getJSONArray("options");
                            Vector newChoices = new Vector();
                            
                            // The for-name and the kitchen note are added as text-only choices,
                            // ahead of any option choices.
                            if (itemForName != null && itemForName.isEmpty() == false) {
                                ItemChoice newItemChoice = new ItemChoice();
                                newItemChoice.text = itemForName;
                                newChoices.add(newItemChoice);
                            }
                            
                            if (itemKitchenNotes != null && itemKitchenNotes.isEmpty() == false) {
                                ItemChoice newItemChoice = new ItemChoice();
                                newItemChoice.text = itemKitchenNotes;
                                newChoices.add(newItemChoice);
                            }
                            
                            Vector newOptionalItems = new Vector();
                            
                            if (choices != null && choices.length() > 0) {
                                int numChoices = choices.length();

                                for (int c = 0; c < numChoices; c++) {
                                    JSONObject thisChoice = choices.getJSONObject(c);
                                    String thisChoiceDescription = thisChoice.optString("name");
                                    double thisChoiceQty = thisChoice.getDouble("count");
                                    
                                    // An option is dropped only when its name is null and its
                                    // count is zero.
                                    if (thisChoice.isNull("name") == false || thisChoiceQty != 0) {
                                        String thisChoiceId = "";
                                        
                                        try {thisChoiceId = thisChoice.optString("value_pos_id");}
                                        catch (Exception ex) {
                                            output(core.getLiteral("Error Importing Bite Open Order - #") + orderId + " " + core.getLiteral("Choice Item Id not received - Setting to UndefinedChoice"));
                                            thisChoiceId = "UndefinedChoice";
                                        }
                                         
                                        JSONObject choicePrice = thisChoice.getJSONObject("price");
                                        double thisChoicePrice = choicePrice.optDouble("amount");
                                        thisChoicePrice = thisChoicePrice / 100;
                                        
                                        // A free option becomes a choice on the parent line that
                                        // carries the option's item code. A priced option adds a
                                        // text-only choice to the parent and also becomes a
                                        // separate line item.
                                        if (thisChoicePrice == 0) {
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
                                                output(core.getLiteral("Error Importing Bite Open Order - #") + " " + core.getLiteral("Choice Item Id") + " " + thisChoiceId + " " + core.getLiteral("not found - Setting to UndefinedChoice"));
                                                thisOptionalItem = core.getItemByCode("UndefinedChoice");
                                                
                                                if (thisOptionalItem != null) thisChoiceId = "UndefinedChoice";
                                                else {
                                                    output("Error Importing Bite Open Order - #" + orderId + " Optional Item: " + thisChoiceId + " not found");
                                                    // Skips only the option line; the text choice
                                                    // already added for it stays on the parent line.
                                                    continue;
                                                }
                                            }
                                            
                                            taxCode = core.getCarryOutTaxCode();
                                            if (taxCode == null || taxCode.isEmpty()) taxCode = thisItem.vatCode;
                                            double optionalItemPriceWithVatRemoved = core.getPriceWithVatRemoved(thisChoicePrice,taxCode);
                                            newOptionalItem.itemId = thisChoiceId;
                                            newOptionalItem.itemDescription = thisChoiceDescription;
                                            newOptionalItem.price = thisChoicePrice;
                                            // The option count is multiplied by the parent
                                            // quantity: 2 of an option on 3 items gives 6.
                                            newOptionalItem.quantity = thisChoiceQty * itemQty;
                                            newOptionalItem.displayOnRemote = true;
                                            newOptionalItem.altDescription = thisOptionalItem.alternateDescription;
                                            newOptionalItem.list = thisOptionalItem.list;
                                            newOptionalItem.originalPrice = thisOptionalItem.price;
                                            
                                            if (newOptionalItem.tax == null) {newOptionalItem.tax = new Tax();}
                                            newOptionalItem.tax.taxable = thisOptionalItem.taxable;

                                            newOptionalItem.taxable = thisOptionalItem.taxable;
                                            newOptionalItem.isAppetizer = thisOptionalItem.isAppetizer;
                                            newOptionalItem.itemType = thisOptionalItem.type;
                                            newOptionalItem.noPartialQuantity = thisOptionalItem.noPartialQuantity;
                                            newOptionalItem.carryOut = !newOrder.delivery;
                                            newOptionalItem.userId = posUser;
                                            newOptionalItem.total = newOptionalItem.quantity * optionalItemPriceWithVatRemoved;
                                            newOptionalItem.vatGross = newOptionalItem.quantity * thisChoicePrice;
                                            newOptionalItem.vatTax1 = Math.round((newOptionalItem.vatGross - (optionalItemPriceWithVatRemoved * Math.abs(newOptionalItem.quantity))) * 1000.0) / 1000.0;
                                            newOptionalItem.created = new Date().getTime() + newOrder.nextLineNumber;
                                            newOrder.nextLineNumber++; 
                                            newOptionalItem.changedPrice = "Bite";
                                            newOptionalItems.add(newOptionalItem);
                                        }
                                    }
                                }
                            }
                            
                            newLineItem.choices = newChoices;
                            newLineItems.add(newLineItem);
                            // Option lines are placed directly after their parent line.
                            if (newOptionalItems != null && newOptionalItems.isEmpty() == false) newLineItems.addAll(newOptionalItems);
                        }
                    }
                    
                    int numCharges = 0;
                    
                    // A delivery fee that is present and not null becomes one line with quantity 1
                    // that cannot be discounted.
                    if (!delivery.isNull("fee")) {
                        JSONObject deliveryFee = delivery.getJSONObject("fee");
                        double chargeAmount = deliveryFee.getDouble("amount");
                        double chargeQty = 0;
                        String chargeItemId = "";
                        chargeItemId = "Delivery";
                        chargeAmount = chargeAmount / 100;
                        chargeQty = 1.0;
                        Item thisChargeItem = core.getItemByCode(chargeItemId);
                        
                        if (thisChargeItem == null) {
                            // When Delivery is missing, the line keeps the Delivery code but takes
                            // its description, tax and list data from the Undefined item.
                            thisChargeItem = core.getItemByCode("Undefined");
                            
                            if (thisChargeItem == null) {
                                output("Error Importing Bite Open Order - #" + orderId + " Item: " + chargeItemId + " not found");
                                // This continue belongs to the purchase loop, so the whole
                                // purchase is skipped without being saved or acknowledged.
                                continue;
                            }
                        }
                        
                        LineItem newChargeLineItem = new LineItem();
                        newChargeLineItem.itemId = chargeItemId;
                        String taxCode = core.getCarryOutTaxCode();
                        if (taxCode == null || taxCode.isEmpty()) taxCode = thisChargeItem.vatCode;
                        double chargeItemPriceWithVatRemoved = core.getPriceWithVatRemoved(chargeAmount,taxCode);
                        newChargeLineItem.itemDescription = thisChargeItem.description;
                        newChargeLineItem.price = chargeAmount;
                        newChargeLineItem.quantity = chargeQty;
                        newChargeLineItem.noDiscount = true;
                        newChargeLineItem.displayOnRemote = true;
                        newChargeLineItem.altDescription = thisChargeItem.alternateDescription;
                        newChargeLineItem.list = thisChargeItem.list;
                        newChargeLineItem.originalPrice = thisChargeItem.price;
                        
                        if (newChargeLineItem.tax == null) {newChargeLineItem.tax = new Tax();}
                        newChargeLineItem.tax.taxable = thisChargeItem.taxable;
                           
                        newChargeLineItem.taxable = thisChargeItem.taxable;
                        newChargeLineItem.isAppetizer = thisChargeItem.isAppetizer;
                        newChargeLineItem.itemType = thisChargeItem.type;
                        newChargeLineItem.noPartialQuantity = thisChargeItem.noPartialQuantity;
                        newChargeLineItem.carryOut = !newOrder.delivery;
                        newChargeLineItem.userId = posUser;
                        newChargeLineItem.total = newChargeLineItem.quantity * chargeItemPriceWithVatRemoved;
                        newChargeLineItem.vatGross = newChargeLineItem.quantity * chargeAmount;
                        newChargeLineItem.vatTax1 = Math.round((newChargeLineItem.vatGross - (chargeItemPriceWithVatRemoved * Math.abs(newChargeLineItem.quantity))) * 1000.0) / 1000.0;
                        // nextLineNumber is not advanced here, since the charge is the last line
                        // built.
                        newChargeLineItem.created = new Date().getTime() + newOrder.nextLineNumber;
                        newChargeLineItem.changedPrice = "Bite";
                        newLineItems.add(newChargeLineItem);
                    }
                    
                    newOrder.lineItems = newLineItems;
                    newOrder.user = posUser;

                    //DEBUG ITEM IDS
                    if (debug) {
                        String lineItemIds = "itemIds:";
                        
                        for (int i = 0; i < newLineItems.size(); i++) {
                            LineItem li = (LineItem) newLineItems.get(i);
                            lineItemIds += (" " + li.itemId);
                        }
                       
                        output(lineItemIds);
                    }
                    //END DEBUG
                    String savedOrderXml =  core.saveEMVOrder(newOrder.user, till, newOrder.toXml());
                    newOrder = new Order(savedOrderXml,true);
                    String resultXml = "";
                    JSONArray payments = null;
                    // Without a payments array, the purchase price object is treated as a single
                    // payment, so it must carry amount and pay_code.
                    if (thisPurchase.has("payments")) payments = thisPurchase.getJSONArray("payments");
                    else {
                        payments = new JSONArray();
                        payments.put(thisPurchase.getJSONObject("price"));
                    }
                     
                    int len = payments.length();

                    for (int i = 0; i < len; i++) {
                        JSONObject thisPayment = payments.getJSONObject(i);
                        double amount = thisPayment.optDouble("amount");
                        amount = amount / 100;
                        // A missing pay_code throws and skips the rest of the purchase, including
                        // its acknowledgement.
                        String payCode = thisPayment.getString("pay_code");
                        Tender newTender = new Tender();
                        newTender.amount = amount;
                        boolean isAccepted = acceptedPayCodes.contains(payCode);
                        if (isAccepted == false) payCode = "VI";
                        
                        // A non-cash payment is processed as a tender. A cash payment only saves
                        // the order, with no tender and no invoice.
                        if (payCode.equals("CS") == false) {
                            TenderCode tenderCode = core.getTenderCode(payCode);
                            // A missing tender code is only logged; the tender is still processed
                            // with an empty description.
                            if (tenderCode == null) core.input("Bite: error - tender code " + payCode + " not found!");
                            else newTender.description = tenderCode.description;
                            newTender.approval = "";
                            newTender.newTender = true;
                            newTender.code = payCode;
                            newTender.user = posUser;
                            resultXml = core.processOtherTender(posUser,till, newOrder.toXml(), newTender.code, amount, "",created,"");

                            // Only a reply that contains an Order element moves the order forward;
                            // otherwise the next payment is applied to the previous order and no
                            // invoice is attempted.
                            String orderXml = Utility.getElement("Order",resultXml);
                            
                            if (orderXml != null && orderXml.isEmpty() == false) {
                                Order currentOrder = new Order(orderXml,true);
                                // The next payment is applied to the order with this tender on it.
                                newOrder = currentOrder;
                                currentOrder.status = "Accepted";
                                tenderAdded(currentOrder,orderId);
                            }
                        } 
                        else core.saveOrder(newOrder.toXml(), this.posUser, this.till);
                        
                    }
                    
                    // The acknowledgement is sent only after every payment has been handled, so
                    // any earlier failure leaves the purchase open on the service.
                    sendHttpGet("setOrderStatus","orderId=" + orderId + "&status=accepted",this.timeOut);
                    // Pauses two seconds after each imported purchase. With the fixed-delay timer,
                    // a batch of ten delays the next poll by at least twenty seconds.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    // The error is logged and passed to the core, and the loop moves on to the
                    // next purchase.
                    output(e.toString());
                    core.logText(till);
                    core.raiseException(e);
                }
            }
        }

        output("Bite Get Open Orders Completed");
    }
    
    /**
     * Computes the unpaid balance rounded to cents and invoices the order when it is settled. For
     * example, with a total of 50 and tenders of 50 the balance is 0 and the order is invoiced.
     * With tenders of 60 the balance is -10, which counts as change on a positive total, so it is
     * invoiced. With tenders of 30 the balance is 20, and the order waits for a later payment.
     */
    public void tenderAdded (Order currentOrder,String orderId) {
        double balance = Math.round((currentOrder.total - getTenderTotal(currentOrder)) * 100.0) / 100.0;
        boolean hasChange = false;
        // Change requires an overpayment of at least about one cent and a positive order total.
        if (balance < -0.009 && currentOrder.total > 0.0001) hasChange = true;

        if ((balance > -0.0001 && balance < 0.0001)
            || (balance < 0.0001 && hasChange == true)) {
            boolean result = core.invoiceOrder(currentOrder.toXml(), currentOrder.user, currentOrder.shift, "", "");
            if (result == false) output("Error Invoicing Bite Order - Order Id:" + currentOrder.orderId);
        }
    }
    
    /**
     * Adds up the amounts of all tenders on the order; a null order or tender list gives 0.
     */
    public double getTenderTotal(Order currentOrder) {
        double result = 0;

        if (currentOrder != null && currentOrder.tenderings != null) {
            int len = currentOrder.tenderings.size();
            for (int i = 0; i < len; i++) {
                Tender thisTender  = (Tender)currentOrder.tenderings.get(i);
                result += thisTender.amount;
            }
        }

        return result;
    } 
    
    /**
     * Counts an order as existing unless the core returns a non-null, empty list. A null result
     * therefore makes getOpenOrders treat the purchase as already imported.
     */
    public boolean orderExists (String orderId) {
        boolean exists = true;
        Vector openOrders = core.getOrdersByOrderId(orderId);
        if (openOrders != null && openOrders.isEmpty()) exists = false;
        return exists;
    }
}

/*
 * Handles money card sales, voids and balance queries by sending SOAP envelopes over HTTP to a
 * remote card host and turning each reply into tagged result text for the server core. initialize
 * reads settings, registers the handler with the core and, once both the restaurant and POS IDs
 * are set, asks the host for a company code. Each public operation builds its envelope, passes it
 * to sendRequest and maps the result code, error message or missing reply onto RESULT, TROUTD,
 * MESSAGE or BALANCE tags. sendRequest starts a SendHttpsPost thread and polls until that thread
 * clears waitingOnResponse. The thread hands back the raw reply through postResponse, so the two
 * share that field and the flag.
 */
package DalneNia;

import AccuServerBase.MoneyCardHandlerBase;
import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;
import AccuServerBase.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A money card handler for the Cibus money card.
 */
public class CibusCardHandler implements ServerObject, MoneyCardHandlerBase
{
    ServerCore core = null;
    /**
     * Default endpoint, replaced when the Url parameter is given.
     */
    String hostUrl = "https://api.poslb.pluxee.co.il/poswebservice/posws.asmx";
    String resId = ""; // Restaurant ID, provided when loading the CardHandler
    String posId = ""; // Terminal/POS ID, provided when loading the CardHandler
    /**
     * Stays "0" unless getCompanyCode gets an approved reply that lists at least one company.
     */
    String companyCode = "0"; // Company (employer) code obtained from the Card Provider
    boolean debug = false;
    /**
     * Set true by sendRequest before the post thread starts and cleared by the thread as its last
     * step; sendRequest polls on it.
     */
    boolean waitingOnResponse = false;
    /**
     * Raw HTTP reply written by SendHttpsPost; it is null when the post failed with an
     * IOException.
     */
    String postResponse = "";
    boolean six = false;
    /**
     * Always two decimals, with a minus sign for negatives: 12.5 becomes "12.50" and -3 becomes
     * "-3.00".
     */
    DecimalFormat decimal = new DecimalFormat("####0.00;-####0.00");

    @Override
    public void initialize(ServerCore core, Hashtable parameters)
    {
        this.core = core;
        // Each setting replaces its default only when present and non-empty; Debug and Six become
        // true only for "true" in any letter case.
        String parameter = (String)parameters.get("ResId");
        if (parameter != null && parameter.length() > 0)
            resId = parameter;
        parameter = (String)parameters.get("PosId");
        if (parameter != null && parameter.length() > 0)
            posId = parameter;
        parameter = (String)parameters.get("Debug");
        if (parameter != null && parameter.length() > 0)
            debug = parameter.equalsIgnoreCase("true");
        parameter = (String)parameters.get("Six");
        if (parameter != null && parameter.length() > 0)
            six = parameter.equalsIgnoreCase("true");
        parameter = (String)parameters.get("Url");
        if (parameter != null && parameter.length() > 0)
            hostUrl = parameter;
        // Registration comes before the company lookup, so the core holds this handler even if
        // that lookup fails.
        this.core.setCibusCardHandler(this);
        // Without both IDs no lookup is sent and companyCode keeps its default.
        if (!resId.isEmpty() && !posId.isEmpty()) {
            companyCode = getCompanyCode();
        }
    }

    @Override
    public void output(String output)
    {
        // Passes text from the handler straight to the core's input.
        core.input(output);
    }

    /**
     * Queries the host's company list for this restaurant and POS and returns the first company
     * code, or "0" when the reply is not approved or lists no items.
     */
    private String getCompanyCode(){

            // Build XML request for LoadCompanies1255
            StringBuilder request = new StringBuilder();
            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
            request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"> \r\n");
            request.append("  <soap:Body>\r\n");
            request.append("    <LoadCompanies1255 xmlns=\"www.cibusnet.co.il\">\r\n");
            request.append("      <restaurantID>" + resId + "</restaurantID>\r\n");
            request.append("      <posID>" + posId + "</posID>\r\n");
            request.append("      <prefix>0</prefix>\r\n");
            request.append("    </LoadCompanies1255>\r\n");
            request.append("  </soap:Body>\r\n");
            request.append("</soap:Envelope>\r\n"); 

            // Reset first, so a failed or empty lookup yields "0" rather than an earlier code.
            companyCode = "0";
            String resultXml = sendRequest(request.toString(), "LoadCompanies1255");
            int response = Utility.getIntElement("LoadCompanies1255Result", resultXml);
            // A result code of 0 is the host's approval, as in the other operations.
            if (response == 0) {  // APPROVED
                int listItemsCount = Utility.getIntElement("listItemsCount", resultXml);
                if (listItemsCount > 0) {
                    Vector companyCodeList = Utility.getElementList("companyCodeList", resultXml);
                    Vector companyNameList = Utility.getElementList("companyNameList", resultXml);
                    for (int i=0; i < listItemsCount; i++) {
                        System.out.println("companyCodeList=" + companyCodeList.get(i));
                        System.out.println("companyNameList=" + companyCodeList.get(i));
                    }
                    // The first listed company is used
                    companyCode = (String)companyCodeList.get(0);
                }
            }
            return companyCode;
    }

    @Override
    public String processMoneyCard(String cardNumber, double amount, int companyCode)
    {
        // Build XML request for AddOrder
        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
        request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"> \r\n");
        request.append("  <soap:Body>\r\n");
        request.append("    <AddOrder xmlns=\"www.cibusnet.co.il\">\r\n");
        request.append("      <restaurantID>" + resId + "</restaurantID>\r\n");
        request.append("      <posID>" + posId + "</posID>\r\n");
        // This is the int argument, which hides the companyCode field set in initialize.
        request.append("      <companyCode>" + companyCode + "</companyCode>\r\n");
        request.append("      <companyCard>" + cardNumber + "</companyCard>\r\n");
        // An amount of 25 is sent as "25.00".
        request.append("      <price>" + decimal.format(amount) + "</price>\r\n");
        request.append("    </AddOrder>\r\n");
        request.append("  </soap:Body>\r\n");
        request.append("</soap:Envelope>\r\n"); 

        StringBuilder result = new StringBuilder();
        String resultXml = sendRequest(request.toString(), "AddOrder");
        // sendRequest gives "" when no reply arrived, so a network failure leads to the "Could not
        // connect" branch.
        if (resultXml != null && !resultXml.isEmpty())
        {
            int resultCode = Utility.getIntElement("AddOrderResult", resultXml);
            if (resultCode == 0)  // APPROVED
            {
                result.append("<RESULT>APPROVED</RESULT>\n");
                String orderId = Utility.getElement("orderID", resultXml);
                result.append("<TROUTD>" + orderId + "</TROUTD>\n");
                double balance = Utility.getDoubleElement("budget", resultXml);
                result.append("<MESSAGE>" + core.getLiteral("Money Card Balance") + ": " + decimal.format(balance) + "</MESSAGE>");
            }
            else
            {
                // Uses the host's own error text when it has any, otherwise the core's localized
                // "Unknown Error".
                String errorMessage = Utility.getElement("errorMessage", resultXml);
                if (errorMessage != null && !errorMessage.isEmpty())
                    result.append("<RESULT>" + errorMessage + "</RESULT>");
                else
                    result.append("<RESULT>" + core.getLiteral("Unknown Error") + "</RESULT>\n");
            }
        }
        else
        {
            result.append("<RESULT>" + core.getLiteral("Could not connect") + "\n\n" +
                                core.getLiteral("Check connection and try again") + "</RESULT>");
        }

        return result.toString();

    }

    @Override
    public String processMoneyCardVoid(String reference)
    {
        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
        request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"> \r\n");
        request.append("  <soap:Body>\r\n");
        request.append("    <CancelOrder xmlns=\"www.cibusnet.co.il\">\r\n");
        request.append("      <restaurantID>" + resId + "</restaurantID>\r\n");
        request.append("      <posID>" + posId + "</posID>\r\n");
        request.append("      <orderID>" + reference + "</orderID>\r\n");
        request.append("    </CancelOrder>\r\n");
        request.append("  </soap:Body>\r\n");
        request.append("</soap:Envelope>\r\n"); 

        StringBuilder result = new StringBuilder();
        String resultXml = sendRequest(request.toString(), "CancelOrder");
        if (resultXml != null && !resultXml.isEmpty())
        {
            int responseCode = Utility.getIntElement("CancelOrderResult", resultXml);
            // Same reply mapping as processMoneyCard, except that no TROUTD is returned.
            if (responseCode == 0)  // APPROVED
            {
                result.append("<RESULT>APPROVED</RESULT>\n");
                double balance = Utility.getDoubleElement("budget", resultXml);
                result.append("<MESSAGE>" + core.getLiteral("Money Card Balance") + ": " + decimal.format(balance) + "</MESSAGE>");
            }
            else
            {
                String errorMessage = Utility.getElement("errorMessage", resultXml);
                if (errorMessage != null && !errorMessage.isEmpty())
                    result.append("<RESULT>" + errorMessage + "</RESULT>");
                else
                    result.append("<RESULT>" + core.getLiteral("Unknown Error") + "</RESULT>\n");
            }
        }
        else
        {
            result.append("<RESULT>" + core.getLiteral("Could not connect") + "\n\n" +
                                core.getLiteral("Check connection and try again") + "</RESULT>");
        }

        return result.toString();
    }


    @Override
    public String processMoneyCardVoid(String cardNumber, double amount)
    {
        // Not required for Cibus
        // Voids use the order ID which is passed back from AddOrder
        return "";
    }

    /**
     * Reports the approved amount from the QueryPolicyPrice query as BALANCE.
     */
    @Override
    public String processMoneyCardBalance(String cardNumber)
    {
        StringBuilder result = new StringBuilder();

        // Build XML request for QueryPolicyPrice
        StringBuilder request = new StringBuilder();
        request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
        request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"> \r\n");
        request.append("  <soap:Body>\r\n");
        request.append("    <QueryPolicyPrice xmlns=\"www.cibusnet.co.il\">\r\n");
        request.append("      <restaurantID>" + resId + "</restaurantID>\r\n");
        request.append("      <posID>" + posId + "</posID>\r\n");
        request.append("      <companyCard>" + cardNumber + "</companyCard>\r\n");
        request.append("    </QueryPolicyPrice>\r\n");
        request.append("  </soap:Body>\r\n");
        request.append("</soap:Envelope>\r\n"); 

        // The approved price goes back under BALANCE with no MESSAGE tag, unlike sale and void.
        String resultXml = sendRequest(request.toString(), "QueryPolicyPrice");
        if (resultXml != null && !resultXml.isEmpty())
        {
            int responseCode = Utility.getIntElement("QueryPolicyPriceResult", resultXml);
            if (responseCode == 0)  // APPROVED
            {
                result.append("<RESULT>APPROVED</RESULT>\n");
                double balance = Utility.getDoubleElement("approvedPrice", resultXml);
                result.append("<BALANCE>" + decimal.format(balance) + "</BALANCE>\n");
            }
            else
            {
                String errorMessage = Utility.getElement("errorMessage", resultXml);
                if (errorMessage != null && !errorMessage.isEmpty())
                    result.append("<RESULT>" + errorMessage + "</RESULT>");
                else
                    result.append("<RESULT>" + core.getLiteral("Unknown Error") + "</RESULT>\n");
            }
        }
        else
        {
            result.append("<RESULT>" + core.getLiteral("Could not connect") + "\n\n" +
                                core.getLiteral("Check connection and try again") + "</RESULT>");
        }

        return result.toString();
    }

    /**
     * Runs one post on a worker thread and blocks the caller in 100 ms steps until it ends. It
     * then returns the inner element named after the transaction plus "Response", so "AddOrder"
     * reads the AddOrderResponse element, or "" when the post failed.
     */
    private String sendRequest(String request, String transaction)
    {
        String result = "";
        waitingOnResponse = true;
        SendHttpsPost post = new SendHttpsPost(request, transaction);
        post.start();
        // Wait for the posting thread to finish
        while (waitingOnResponse)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
                core.raiseException(ex);
            }
        }
        // postResponse stays null when the thread hit an IOException.
        if (postResponse != null) {
            result = Utility.getElement(transaction + "Response", postResponse);
        }
        return result;
    }

    /** Thread for sending HTTP request to the Cibus host. */
    public class SendHttpsPost extends Thread
    {
        String request = "";
        String transaction = "";

        public SendHttpsPost(String request, String transaction)
        {
            this.request = request;
            this.transaction = transaction;
        }

        @Override
        public void run()
        {
            // Cleared first, so a failed post cannot leave the previous reply in place for
            // sendRequest to read.
            postResponse = null;
            BufferedReader reader = null;
            InputStreamReader isr = null;
            StringBuilder sb;

            // In debug mode the request and the reply go both to the console and to the core's
            // debug log.
            if (debug)
            {
                System.out.println("Send to host:\r\n" + request);
                core.debugLog("CIBUS REQUEST:\r\n" + request);
            }
            OutputStream ostream = null;
            InputStream istream = null;
            ByteArrayOutputStream baos = null;
            try
            {
                // getBytes() encodes with the platform default charset.
                byte[] data = request.getBytes();
                URL theUrl = new URL(hostUrl);

                URLConnection conn = theUrl.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("Content-Length", "" + request.length());
                conn.setRequestProperty("SOAPAction", "www.cibusnet.co.il/" + transaction);

                ostream = conn.getOutputStream();
                ostream.write(data);
                ostream.flush();

                sb = new StringBuilder();
                byte[] b = new byte[1024];
                istream = conn.getInputStream();
                int byteRead = istream.read(b);
                // read returns -1 at end of stream, which ends the loop; each chunk is decoded and
                // appended in turn.
                while (byteRead > 0)
                {
                    // read returns the number of bytes read, which may be less than the whole message,
                    // so we need to check again
                    byte[] buf = new byte[byteRead];
                    baos = new ByteArrayOutputStream();
                    baos.write(b, 0, byteRead);
                    byte[] result = baos.toByteArray();
                    sb.append(new String(result)); 
                    byteRead = istream.read(b);
                }
                postResponse = sb.toString();
                if (debug)
                {
                    System.out.println("Response from host:\r\n" + postResponse);
                    core.debugLog("CIBUS RESPONSE:\r\n" + postResponse);
                }

            }
            catch (IOException ex)
            {
                core.raiseException(ex);
            }
            finally
            {
                // Stream close errors are swallowed, so cleanup cannot skip clearing the wait
                // flag.
                try
                {
                    if (baos != null)
                        baos.close();
                    if (istream != null)
                        istream.close();
                    if (ostream != null)
                        ostream.close();
                }
                catch (Exception ex)
                { }
            }

            // Cleared only after postResponse is set, so sendRequest reads a finished reply once
            // the flag is false.
            waitingOnResponse = false;
        }

    }

}

/*
 * Builds a gross margin report of stock items sold, for either one till reset or a date range,
 * optionally narrowed to one operator and a set of item codes. Callers run initialize, then
 * setByReset or setByDates, optionally setItemList and setUserName, then loadData, which sums each
 * item's quantity, sales and cost into itemsSold, then getReportHtml, which fills a template from
 * those totals. getReportHtml sends the page to the socket unless exporting, and in both cases
 * writes it to a file whose path getReportFileName then returns.
 */
package QuameNix;

import AccuServerBase.ItemReportObject;
import AccuServerBase.ServerCore;
import AccuServerBase.Utility;

import POSDataObjects.Item;
import POSDataObjects.POSDataContainer;
import POSDataObjects.ReceiptPrintSetup;
import POSDataObjects.ReportItemSold;
import POSDataObjects.Reset;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements the Gross Margin Report.
 */
public class GrossMargin implements ItemReportObject
{
    ServerCore core = null;
    Socket socket = null;
    ReceiptPrintSetup companyInfo = null;
    /**
     * Holds one ReportItemSold per item code, built by getItemSoldData; getReportHtml treats null
     * or empty as no sales.
     */
    POSDataContainer itemsSold = null;
    /**
     * Full item catalogue from the core, searched by getItemByCode to decide which sold items are
     * stock items.
     */
    POSDataContainer itemsList = null;
    /**
     * Chooses the range caption in getReportHtml: till and sequence when true, the from and
     * through dates when false.
     */
    boolean byReset = false;
    Timestamp fromDate = null;
    Timestamp thruDate = null;
    Reset reset = null;
    /**
     * Working copy of the template, rewritten tag by tag as getReportHtml fills it in.
     */
    String html = "";
    boolean export = false;
    /**
     * Stays empty until getReportHtml writes the output file.
     */
    String reportFileName = "";
    /**
     * Item codes to keep; null means no item filter is applied.
     */
    String[] itemList = null;
    /**
     * Empty means all operators; getReportHtml and getItemSoldData call isEmpty on it, so it must
     * not be null.
     */
    String userName = "";

    // Template identification
    final static String template = "gross_margin";

    /**
     * Object to produce Gross Margin Report display.
     * @param core the server core.
     * @param socket the HTTP socket.
     * @param export whether to include the stylesheet for html conversions.
     */
    public void initialize(ServerCore core, Socket socket, boolean export)
    {
        this.core = core;
        this.socket = socket;
        // The export flag picks both the template extension and the output file extension in
        // getReportHtml.
        this.export = export;
    }

    /**
     * Handles the details for the file export.
     * @return the fully qualified file name of the generated file.
     */
    public String getReportFileName()
    {
        return(reportFileName);
    }

    /**
     * Flag this report by reset criteria
     * @param thisReset the reset object to report by.
     */
    public void setByReset(Reset thisReset)
    {
        reset = thisReset;
        byReset = true;
    }

    /**
     * Flag this report by dates
     * @param fromDate the beginning date for the report's range.
     * @param thruDate the end date for the report's range.
     */
    public void setByDates(Timestamp fromDate, Timestamp thruDate)
    {
        this.fromDate = fromDate;
        this.thruDate = thruDate;
        byReset = false;
    }

    /**
     * Sets the item list to use sales from.
     * @param itemList the item list to filter against.
     */
    public void setItemList(String itemList)
    {
        // A null or empty string clears the filter, so every item's sales are reported.
        if (itemList == null || itemList.isEmpty())
        {
            this.itemList = null;
        }
        else
        {
            // Codes are separated by semicolons, so "A1;B2" gives the two codes A1 and B2.
            this.itemList = itemList.split(";");
        }
    }

    /**
     * Sets the operator identifier to obtain sales by Login Id
     * @param userName the operator's login id.
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * Setup the binding data for this report's layout.
     */
    public void loadData()
    {
        companyInfo = core.getReceiptPrintSetup();
        ArrayList itemSelectedList = null;

        if (itemList != null)
        {
            // Copied into a list because getItemSoldData filters lines with contains.
            itemSelectedList = new ArrayList<String>(Arrays.asList(itemList));
        }

        try
        {
            // The query is chosen by whether a reset object was ever set; by reset, the dates are
            // passed as null because the till query does not use them.
            if (reset != null)
            {
                itemsSold = getItemSoldData(userName, reset.till, reset.sequence, null,
                        null, itemSelectedList);
            }
            else
            {
                // An empty till sends getItemSoldData to one of its date queries, so fromDate and
                // thruDate must be set here.
                itemsSold = getItemSoldData(userName, "", 0,
                        fromDate, thruDate, itemSelectedList);
            }
        }
        catch(Exception e)
        {
            // On a query failure itemsSold keeps its previous value, null on a first call, and
            // getReportHtml then renders an empty report.
            e.printStackTrace();
        }

        // Must be loaded before getReportHtml, whose getItemByCode scans this list.
        itemsList = core.getItemList();
    }

    /**
     * Generate the display to be provided.
     * @return the HTML page as indicated.
     */
    public boolean getReportHtml()
    {
        SimpleDateFormat dateFormat = null;
        DecimalFormat currencyFormat = null;
        DecimalFormat quantityFormat = null;
        DecimalFormat priceFormat = null;

        String errors = "";

        // An empty container makes the line loop run zero times, so the report still renders with
        // a zero total.
        if (itemsSold == null || itemsSold.isEmpty())
        {
            itemsSold = new POSDataContainer();
        }

        // Export uses the ".tml" template and the display uses ".tmpl"; each is fetched from the
        // web server by name.
        if (export)
        {
            html = core.getWebServer().getTemplateHtml(template + ".tml");
        }
        else
        {
            html = core.getWebServer().getTemplateHtml(template + ".tmpl");
        }

        if (html == null)
        {
            // A missing template ends the call before anything is sent or written, and
            // reportFileName keeps its previous value.
            return (false);
        }

        if (export)
        {
            // Only exported output embeds the report styles, in place of the ReportStylesBlock
            // tag.
            String reportStylesXml = core.getWebServer().getReportStylesXml();
            html = Utility.replaceDataTag(html, "ReportStylesBlock", reportStylesXml);
        }

        SimpleDateFormat date_format = new SimpleDateFormat(core.getWebServer().getDateFormat());
        String runTime = date_format.format(new Date());
        // DateRun is the moment of rendering, formatted with the web server's date pattern.
        html = Utility.replaceDataTag(html, "DateRun", runTime);
        
        String ranges = "";
        SimpleDateFormat range_date = new SimpleDateFormat(core.getWebServer().getDateTimeFormat());

        if (byReset)
        {
            ranges = "For Till " + reset.till + " Sequence " + reset.sequence;
        }
        else
        {
            // Formatting the dates here requires both to be non-null whenever the report is by
            // dates.
            ranges = " " + core.getLiteral("From") + " " + range_date.format(fromDate) +
                    " " + core.getLiteral("Through") + " " + range_date.format(thruDate);
        }

        html = Utility.replaceDataTag(html, "Range", ranges);

        if (userName.isEmpty())
        {
            // With no operator the whole UserNameBlock is removed instead of leaving an empty
            // name.
            html = Utility.replaceBlock(html, "UserNameBlock", "");
        }
        else
        {
            String userNameBlock = Utility.getDataBlockContents("UserNameBlock", html);
            userNameBlock = Utility.replaceDataTag(userNameBlock, "UserName", userName);
            html = Utility.replaceBlock(html, "UserNameBlock", userNameBlock);
        }

        // Both the outer block and the per-line block are captured as templates before either is
        // replaced; the line block sits inside the item block.
        String itemSoldBlock = Utility.getDataBlockContents("ItemSoldBlock", html);
        String lineItemsBlock = Utility.getDataBlockContents("LineItemsBlock", html);
        // Each format pattern is stored in its own template block; it is read first and then the
        // block is removed so the pattern text does not appear in the output.
        String dateFormatString = Utility.getDataBlockContents("DateFormat", html);
        html = Utility.replaceBlock(html, "DateFormat", "");
        String currencyFormatString = Utility.getDataBlockContents("CurrencyFormat", html);
        html = Utility.replaceBlock(html, "CurrencyFormat", "");
        String priceFormatString = Utility.getDataBlockContents("PriceFormat", html);
        html = Utility.replaceBlock(html, "PriceFormat", "");
        String quantityFormatString = Utility.getDataBlockContents("QuantityFormat", html);
        html = Utility.replaceBlock(html, "QuantityFormat", "");

        if (companyInfo != null)
        {
            // Company details come from the receipt print setup; without it every company tag is
            // blanked rather than left unfilled.
            html = Utility.replaceDataTag(html, "CompanyName", companyInfo.companyName);
            html = Utility.replaceDataTag(html, "CompanyAddress1", companyInfo.companyAddress1);
            html = Utility.replaceDataTag(html, "CompanyAddress2", companyInfo.companyAddress2);
            html = Utility.replaceDataTag(html, "CompanyCity", companyInfo.companyCity);
            html = Utility.replaceDataTag(html, "CompanyState", companyInfo.companyState);
            html = Utility.replaceDataTag(html, "CompanyZip", companyInfo.companyZip);
        }
        else
        {
            html = Utility.replaceDataTag(html, "CompanyName", "");
            html = Utility.replaceDataTag(html, "CompanyAddress1", "");
            html = Utility.replaceDataTag(html, "CompanyAddress2", "");
            html = Utility.replaceDataTag(html, "CompanyCity", "");
            html = Utility.replaceDataTag(html, "CompanyState", "");
            html = Utility.replaceDataTag(html, "CompanyZip", "");
        }

        // The patterns read from the template are turned into formatters here, so a bad pattern in
        // the template fails at this point.
        dateFormat = new SimpleDateFormat(dateFormatString);
        currencyFormat = new DecimalFormat(currencyFormatString);
        quantityFormat = new DecimalFormat(quantityFormatString);
        priceFormat = new DecimalFormat(priceFormatString);

        StringBuilder itemUserText = new StringBuilder();
        // Only one copy of the item block is produced; all line rows go inside it.
        String thisItemSold = itemSoldBlock;
        StringBuilder lineItemsText = new StringBuilder();
        double grossMarginTotal = 0.00d;

        int itemsLen = itemsSold.size();

        for (int i = 0; i < itemsLen; i++)
        {
            ReportItemSold itemSold = (ReportItemSold) itemsSold.get(i);
            Item thisItem = getItemByCode(itemSold.itemId);

            // Only items found in the catalogue and flagged as stock get a row and count toward
            // the total.
            if (thisItem != null  && thisItem.isStock)
            {
                String thisLineItemsBlock = lineItemsBlock;
                // Price and cost are per-unit averages over the summed quantity, e.g. amount 30,
                // cost 18, quantity 4 give a price of 7.50 and a cost of 4.50.
                double priceAverage = itemSold.amount / itemSold.quantity;
                double costAverage = itemSold.costAmount / itemSold.quantity;
                // The margin is taken on totals, not per unit; the same example gives 30 minus 18,
                // which is 12.
                double grossMargin = itemSold.amount - itemSold.costAmount;

                thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "ItemCode", itemSold.itemId);
                thisLineItemsBlock = Utility.replaceDataTag(thisLineItemsBlock, "AccountingId", itemSold.accountingId);
                thisLineItemsBlock =  Utility.replaceDataTag(thisLineItemsBlock, "ItemDescription", itemSold.description);
                thisLineItemsBlock =  Utility.replaceDataTag(thisLineItemsBlock, "Quantity", quantityFormat.format(itemSold.quantity));
                thisLineItemsBlock =  Utility.replaceDataTag(thisLineItemsBlock, "Price", currencyFormat.format(priceAverage));
                thisLineItemsBlock =  Utility.replaceDataTag(thisLineItemsBlock, "Cost", currencyFormat.format(costAverage));
                thisLineItemsBlock =  Utility.replaceDataTag(thisLineItemsBlock, "TotalIncome", currencyFormat.format(itemSold.amount));
                thisLineItemsBlock =  Utility.replaceDataTag(thisLineItemsBlock, "TotalCost", currencyFormat.format(itemSold.costAmount));
                thisLineItemsBlock =  Utility.replaceDataTag(thisLineItemsBlock, "GrossMargin", currencyFormat.format(grossMargin));

                lineItemsText.append(thisLineItemsBlock);
                grossMarginTotal += grossMargin;
            }
            else
            {
                // Reached both for codes missing from the catalogue and for non-stock items;
                // either way the item is left out of the rows and the total.
                core.input("Item code " + itemSold.itemId + " Not found.");
            }
        }

        // The total is the sum of the margins of the rows shown, formatted with the currency
        // pattern.
        thisItemSold = Utility.replaceDataTag(thisItemSold, "GrossMarginTotal", currencyFormat.format(grossMarginTotal));
        thisItemSold = Utility.replaceBlock(thisItemSold, "LineItemsBlock", lineItemsText.toString());
        itemUserText.append(thisItemSold);

        html = Utility.replaceBlock(html, "ItemSoldBlock", itemUserText.toString());

        // errors is never reassigned, so the Errors tag is always cleared.
        html = Utility.replaceDataTag(html, "Errors", errors);

        if (!export)
        {
            // Only the display version is sent to the socket; the file below is written in both
            // modes.
            core.getWebServer().sendHtmlResponse(socket, html, true, true);
        }

        if (export)
        {
            // The output file goes under the web server's report path, named after the template,
            // with an ".xml" extension when exporting.
            reportFileName = core.getWebServer().getReportPath() + template + ".xml";
        }
        else
        {
            reportFileName = core.getWebServer().getReportPath() + template + ".html";
        }

        try
        {
            Utility.writeXml(reportFileName, html);
        }
        catch (IOException ex)
        {
            // A write failure is reported through the core, and the method still returns true
            // because the page was already built.
            core.raiseException(ex);
        }

        return (true);
    }

    /**
     * Accesses a list in memory to obtain an item.
     * @param itemId The identifier for the item.
     * @return an Item object with matching code.
     */
    private Item getItemByCode(String itemId)
    {
        // Linear scan of the catalogue; the first item whose code matches exactly is returned, or
        // null if none matches.
        int len = itemsList.size();
        Item item = null;

        for(int i = 0; i < len; i++)
        {
            Item thisItem = (Item) itemsList.get(i);

            if (thisItem.code.equals(itemId))
            {
                item = thisItem;
                break;
            }
        }

        return(item);
    }

    /**
     * Prepares data based on a given criteria.
     * @param user the operator to report sales for, or empty for all.
     * @param till the till to report by, or empty to report by dates.
     * @param sequence the reset sequence of the till.
     * @param fromDate the beginning date for the report's range.
     * @param thruDate the end date for the report's range.
     * @param itemList the items to see sales for.
     * @return the set of data that matches the criteria.
     * @throws Exception on database error.
     */
    public POSDataContainer getItemSoldData(String user, String till, int sequence,
            Timestamp fromDate, Timestamp thruDate, ArrayList itemList)
            throws Exception
    {
        // Keyed by item code so repeated lines for the same item merge into one entry.
        Hashtable itemSoldTable = null;
        POSDataContainer result = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        Statement linesStatement = null;
        ResultSet linesResultSet = null;

        try
        {
            itemSoldTable = new Hashtable();
            result = new POSDataContainer();
            connection = getDatabaseConnection();

            // With no connection the method returns the empty container created above.
            if (connection != null)
            {
                // The till and sequence take priority; without a till, a user set picks the operator
                // query by dates, so both dates must be non-null.
                if (!user.isEmpty() && till.isEmpty())
                {
                    // Operator by dates: headers with this serverId whose DateInvoiced falls
                    // within both bounds, inclusive.
                    statement = connection.prepareStatement("Select * from " +
                            "apcshead where serverId = ? and DateInvoiced >= ? and DateInvoiced <= ?");
                    statement.setString(1, user);
                    statement.setTimestamp(2, fromDate);
                    statement.setTimestamp(3, thruDate);
                }
                else if (!till.isEmpty())
                {
                    // By reset: headers for this till and reset number, with no date bounds.
                    statement = connection.prepareStatement("Select * from " +
                            "apcshead where ZTill = ? and " +
                            "Znum = ?");
                    statement.setString(1, till);
                    statement.setInt(2, sequence);
                }
                else
                {
                    // All operators by dates, with both bounds inclusive.
                    statement = connection.prepareStatement("Select * from " +
                            "apcshead where DateInvoiced >= ? and DateInvoiced <= ?");
                    statement.setTimestamp(1, fromDate);
                    statement.setTimestamp(2, thruDate);
                }

                resultSet = statement.executeQuery();
                linesStatement = connection.createStatement();
                
                String transactions = "";

                // Header Key values are joined with commas for the line query, e.g. keys 12 and 15
                // give "12,15".
                while (resultSet.next())
                {
                    // By reset, the till query has no operator filter, so other users' sales are skipped here.
                    if (!user.isEmpty() && !user.equalsIgnoreCase(resultSet.getString("serverId")))
                    {
                        continue;
                    }
                    int transaction = resultSet.getInt("Key");
                    transactions += transaction + ",";
                }

                // Drop the trailing separator
                if (transactions.endsWith(","))
                {
                    transactions = transactions.substring(0, transactions.length() - 1);
                }

                // With no matching headers the line query is skipped and an empty result is
                // returned.
                if (!transactions.isEmpty())
                {
                    String linesQuery = "Select * from apcsitem where headKey In ( " +
                            transactions + ")";
                    linesResultSet = linesStatement.executeQuery(linesQuery);

                    while (linesResultSet.next())
                    {
                        String itemId = linesResultSet.getString("ItemId");

                        // A null or empty item list keeps every line; otherwise only listed codes
                        // are summed.
                        if (itemList != null && !itemList.isEmpty() && !itemList.contains(itemId))
                        {
                            continue;
                        }

                        double quantity = linesResultSet.getDouble("Quantity");
                        double total = linesResultSet.getDouble("Ext");
                        double cost = linesResultSet.getDouble("Cost");
                        // Cost is read per unit and scaled by quantity, e.g. cost 2.50 on quantity
                        // 4 adds 10.00.
                        double costAmount = cost * quantity;

                        // The first line for an item creates its entry; later lines add to it, so
                        // lines with quantities 1 and 2 and amounts 5 and 10 sum to 3 and 15.
                        if (!itemSoldTable.containsKey(itemId))
                        {
                            ReportItemSold itemSold = new ReportItemSold();
                            itemSold.itemId = itemId;
                            itemSold.quantity = quantity;
                            itemSold.amount = total;
                            itemSold.costAmount = costAmount;
                            itemSoldTable.put(itemId, itemSold);
                        }
                        else
                        {
                            ReportItemSold itemSold = (ReportItemSold) itemSoldTable.get(itemId);
                            itemSold.quantity += quantity;
                            itemSold.amount += total;
                            itemSold.costAmount += costAmount;
                            itemSoldTable.put(itemId, itemSold);                               
                        }
                    }
                }

                if (!itemSoldTable.isEmpty())
                {
                    // Load it into result
                    for (Enumeration e = itemSoldTable.elements(); e.hasMoreElements();)
                    {
                        ReportItemSold itemSold = (ReportItemSold) e.nextElement();
                        // Descriptions come from the core's item lookup rather than the catalogue
                        // list used by getReportHtml.
                        Item thisItem = core.getItemByCode(itemSold.itemId);

                        if (thisItem != null)
                        {
                            itemSold.description = thisItem.description;
                            itemSold.accountingId = thisItem.accountingCode;
                        }
                        else
                        {
                            // Unknown codes still appear in the result, labelled "Not Found", with
                            // the item code standing in as the accounting id.
                            itemSold.description = "Not Found";
                            itemSold.accountingId = itemSold.itemId;
                        }

                        // Entries are added in the Hashtable's enumeration order, so rows are not
                        // sorted by code.
                        result.add(itemSold);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Database errors go back to the caller; loadData catches and prints them.
            throw e;
        }
        finally
        {
            try
            {
                // Line results and their statement are closed before the header results and
                // statement.
                if (linesResultSet != null)
                {
                    linesResultSet.close();
                }

                if (linesStatement != null)
                {
                    linesStatement.close();
                }

                if (resultSet != null)
                {
                    resultSet.close();
                }

                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }
        }
        
        return (result);
    }

    /**
     * Get the database connection for this session.
     * @return a Connection object.
     */
    public Connection getDatabaseConnection()
    {
        // Every query in this report uses the core's connection.
        return (core.getDatabaseConnection());
    }
}

/*
 * A ReportObject that also takes an item list and user name.
 */
package AccuServerBase;

public interface ItemReportObject extends ReportObject {
    void setItemList(String itemList);

    void setUserName(String userName);
}

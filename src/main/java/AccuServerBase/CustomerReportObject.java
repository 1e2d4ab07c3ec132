/*
 * A ReportObject that also takes a customer code.
 */
package AccuServerBase;

public interface CustomerReportObject extends ReportObject {
    void setCustomerCode(String customerCode);
}

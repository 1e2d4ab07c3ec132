/*
 * A ReportObject that also takes a user name.
 */
package AccuServerBase;

public interface UserReportObject extends ReportObject {
    void setUserName(String userName);
}

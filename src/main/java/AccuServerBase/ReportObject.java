package AccuServerBase;

import POSDataObjects.Reset;
import java.net.Socket;
import java.sql.Timestamp;

// A report the web server runs by a till reset or by dates.
public interface ReportObject {
    void initialize(ServerCore core, Socket socket, boolean export);

    void setByReset(Reset reset);

    void setByDates(Timestamp fromDate, Timestamp thruDate);

    void loadData();

    /**
     * Returns a boolean, not the HTML text itself.
     */
    boolean getReportHtml();

    String getReportFileName();
}

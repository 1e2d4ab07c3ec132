/*
 * Declares what report code asks of the web server: its port and security, page templates, report
 * styles, date formats and report path, plus ways to write HTML, plain text or a file download to
 * a client socket and to write text to files.
 */
package AccuServerBase;

import java.net.Socket;

// The web server that runs the reports.
public interface WebServerBase {
    int getPort();

    boolean isSecure();

    String getTemplateHtml(String name);

    String getReportStylesXml();

    String getDateFormat();

    String getDateTimeFormat();

    String getReportPath();

    void sendHtmlResponse(Socket socket, String html, boolean sendHeaders, boolean close);

    void sendHtmlResponse(Socket socket, String html, boolean sendHeaders, boolean close, boolean streamed);

    void sendResponse(Socket socket, String text);

    void sendHtmlExportFile(Socket socket, String fileName, String downloadName);

    void writeFileAppend(String fileName, String text);

    void writeFileNoAppend(String fileName, String text);
}

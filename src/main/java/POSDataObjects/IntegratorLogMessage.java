/*
 * Carries one integrator log entry as five strings and converts it to and from an
 * IntegratorMessage XML block. toXml writes the same tag names that the string constructor reads,
 * so an entry survives a round trip through the two.
 */
package POSDataObjects;

/** One entry of the integrator status log. */
public class IntegratorLogMessage {
    public String date = "";
    public String action = "";
    public String status = "";
    public String statusCode = "";
    public String message = "";

    public IntegratorLogMessage(String date, String action, String status, String statusCode, String message) {
        // The arguments are stored as given, so a null argument replaces that field's empty
        // default.
        this.date = date;
        this.action = action;
        this.status = status;
        this.statusCode = statusCode;
        this.message = message;
    }

    /** Reads {@code <IntegratorMessage>…</IntegratorMessage>} or its inner text. */
    public IntegratorLogMessage(String xml) {
        xml = Xml.unwrap("IntegratorMessage", xml);
        date = Xml.text("Date", xml);
        action = Xml.text("Action", xml);
        status = Xml.text("Status", xml);
        statusCode = Xml.text("StatusCode", xml);
        message = Xml.text("Message", xml);
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder();
        Xml.add(xml, "Date", date);
        Xml.add(xml, "Action", action);
        Xml.add(xml, "Status", status);
        Xml.add(xml, "StatusCode", statusCode);
        Xml.add(xml, "Message", message);
        // The five fields are built first and then wrapped once in IntegratorMessage, which is the
        // wrapper the string constructor unwraps.
        StringBuilder entry = new StringBuilder();
        Xml.addBlock(entry, "IntegratorMessage", xml.toString());
        return entry.toString();
    }
}

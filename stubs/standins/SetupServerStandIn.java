// Stands in for the vendor's setup server (the Setup Wizard's store) that ServerCore.createSetupData downloads a
// configuration from when the setup screen sends a serial number and password. It keeps setup records (serial number,
// password, configuration text) and answers with the stored configuration, or with the error a wrong serial number
// or password earns.
//   java -cp "target/test-classes:target/classes:target/dependency/*" standins.SetupServerStandIn <port> [<home>|http]
// HTTPS with <home>/server.jks (default: this folder; made when missing), or plain HTTP.
// POST /setup, form SerialNumber=<Base64>&Password=<Base64>: 200 with the configuration, 404 SerialNumberError,
// 403 PasswordError, 400 when the form lacks either. POST /admin/record?serial=&password= with the configuration text as
// the body adds or replaces a record; GET /admin lists the records.
package standins;

import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class SetupServerStandIn extends StandIn {
    final Map<String, String[]> records = new LinkedHashMap<String, String[]>(); // serial -> password, configuration

    /** Adds the record, or replaces the one of that serial number. */
    public synchronized void addRecord(String serialNumber, String password, String configuration) {
        records.put(serialNumber, new String[] {password, configuration});
    }

    @Override
    protected synchronized Response handle(String method, String path, Hashtable<String, String> query, String body,
            HttpExchange exchange) throws Exception {
        if (method.equals("POST") && path.equals("/setup")) {
            Hashtable<String, String> form = parseQuery(body);
            String serialNumber = decode(form.get("SerialNumber"));
            String password = decode(form.get("Password"));
            if (serialNumber == null || password == null) {
                return new Response(400, "text/plain", "Serial number and password must be sent in Base64");
            }
            String[] record = records.get(serialNumber);
            if (record == null) {
                return new Response(404, "text/plain", "SerialNumberError");
            }
            if (!record[0].equals(password)) {
                return new Response(403, "text/plain", "PasswordError");
            }
            return new Response(200, "text/plain", record[1]);
        }
        if (method.equals("POST") && path.equals("/admin/record")) {
            String serialNumber = query.get("serial");
            String password = query.get("password");
            if (serialNumber == null || serialNumber.isEmpty() || password == null || body.trim().isEmpty()) {
                return new Response(400, "text/plain", "serial, password and a configuration body are needed");
            }
            addRecord(serialNumber, password, body);
            return new Response(200, "text/plain", "record " + serialNumber + " stored");
        }
        if (method.equals("GET") && path.equals("/admin")) {
            StringBuilder list = new StringBuilder();
            records.forEach((serialNumber, record) -> list.append(serialNumber).append("  password ").append(record[0])
                    .append("  ").append(record[1].length()).append(" characters of configuration\n"));
            return new Response(200, "text/plain", list.toString());
        }
        return new Response(404, "text/plain", "Not found: " + method + " " + path);
    }

    /** The text of a Base64 value; null when it is missing or not Base64. */
    private static String decode(String value) {
        try {
            return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        boolean secure = !(args.length > 1 && args[1].equals("http"));
        StandIn standIn = new SetupServerStandIn().start(Integer.parseInt(args[0]), secure, secure && args.length > 1 ? args[1] : ".");
        System.out.println("Setup server stand-in on " + (secure ? "https" : "http") + "://127.0.0.1:" + standIn.getPort() + "/setup");
    }
}

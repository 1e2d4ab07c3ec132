// Stands in for the Priority ERP's OData interface that VallaNor.AccuServerPriorityIntegrator calls over HTTPS with
// Basic authentication (a wrong user or password gets 401). GET LOGPART and GET CUSTOMERS read its parts and customers
// with $filter (FIELD eq|ne 'value'), $select and $expand (FORM_SUBFORM($select=...)); POST PRIT_LOADDOC loads a
// document (LOADCODE 0001 invoice, 0005 on-account invoice, 0007 payment, 0008 delivery note) or creates a shared
// customer (3141). It keeps parts, customers and every document posted, answering SUCCESS "Y" with the document's
// number, or "N" with the reason it refuses it.
//   java -cp "target/test-classes:target/classes:target/dependency/*" standins.PriorityStandIn <port> <user> <password> [<home>]
// HTTPS with <home>/server.jks (default: this folder; made when missing); the service answers at any path ending in the
// form's name, e.g. https://127.0.0.1:<port>/priority/LOGPART. GET /admin/part?PARTNAME=&BARCODE=&PARTDES=&BASEPLPRICE=
// &BALANCE=&DIFF=&... and /admin/customer?CUSTNAME=&CUSTDES=&... add or change a part or customer (any field as given;
// BALANCE and DIFF go to its LOGCOUNTERS_SUBFORM); /admin/login?user=&password= changes the credentials; GET /admin
// lists parts, customers, the documents posted with their answers and the requests refused for credentials.
package standins;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class PriorityStandIn extends StandIn {
    static final List<String> NUMBERS = List.of("BASEPLPRICE", "PRIT_BALANCE3", "PRIT_OBLIGO_DIFF", "BALANCE", "DIFF");
    static final Pattern FILTER = Pattern.compile("(\\w+) (eq|ne) '(.*)'");

    final Map<String, List<JSONObject>> forms = new LinkedHashMap<String, List<JSONObject>>();
    final List<JSONObject> documents = new ArrayList<JSONObject>();
    String login = "";
    int refusedLogins;
    ServerSocket front;

    public PriorityStandIn(String user, String password) {
        forms.put("LOGPART", new ArrayList<JSONObject>());
        forms.put("CUSTOMERS", new ArrayList<JSONObject>());
        setLogin(user, password);
    }

    public synchronized void setLogin(String user, String password) {
        login = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the part (form LOGPART, key PARTNAME) or customer (CUSTOMERS, CUSTNAME), or changes the fields given. */
    public synchronized void add(String form, String... namesAndValues) {
        String key = form.equals("LOGPART") ? "PARTNAME" : "CUSTNAME";
        Hashtable<String, String> fields = new Hashtable<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) fields.put(namesAndValues[i], namesAndValues[i + 1]);
        JSONObject row = find(form, key, fields.get(key));
        if (row == null) {
            row = new JSONObject();
            forms.get(form).add(row);
        }
        for (String name : fields.keySet()) {
            String value = fields.get(name);
            Object typed = NUMBERS.contains(name) ? (Object) Double.valueOf(value)
                    : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value;
            if (name.equals("BALANCE") || name.equals("DIFF")) {
                if (!row.has("LOGCOUNTERS_SUBFORM")) row.put("LOGCOUNTERS_SUBFORM", new JSONArray().put(new JSONObject()));
                row.getJSONArray("LOGCOUNTERS_SUBFORM").getJSONObject(0).put(name, typed);
            } else {
                row.put(name, typed);
            }
        }
    }

    /** The documents posted to PRIT_LOADDOC as sent, each with its answer in SUCCESS and DOCNO or ERRMSG. */
    public synchronized List<JSONObject> documents() {
        return new ArrayList<JSONObject>(documents);
    }

    private JSONObject find(String form, String field, String value) {
        for (JSONObject row : forms.get(form)) {
            if (row.optString(field).equals(value)) return row;
        }
        return null;
    }

    /**
     * Java sends the Hebrew of a $filter as raw UTF-8 bytes in the request line, which the JDK's server refuses: the
     * stand-in listens behind a TLS front that percent-encodes those bytes and passes each connection through.
     */
    @Override
    public StandIn start(int port, boolean secure, String keystoreFolder) throws Exception {
        super.start(0, false, keystoreFolder);
        front = sslContext(keystoreFolder).getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    new Thread(() -> relay(client)).start();
                } catch (IOException e) {
                    // stopped
                }
            }
        }).start();
        return this;
    }

    private void relay(Socket client) {
        try (client; Socket backend = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            OutputStream toBackend = backend.getOutputStream();
            StringBuilder requestLine = new StringBuilder();
            for (int b = in.read(); b != -1; b = in.read()) {
                requestLine.append(b >= 0x80 ? String.format("%%%02X", b) : String.valueOf((char) b));
                if (b == '\n') break;
            }
            toBackend.write(requestLine.toString().getBytes(StandardCharsets.ISO_8859_1));
            new Thread(() -> {
                try {
                    in.transferTo(toBackend);
                    backend.shutdownOutput();
                } catch (IOException e) {
                    // the connection is closed
                }
            }).start();
            backend.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // the connection is closed
        }
    }

    @Override
    public int getPort() {
        return front.getLocalPort();
    }

    @Override
    public void stop() {
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
        super.stop();
    }

    @Override
    protected synchronized Response handle(String method, String path, Hashtable<String, String> query, String body,
            HttpExchange exchange) throws Exception {
        exchange.getResponseHeaders().set("Connection", "close"); // the next request comes through the front again
        if (path.startsWith("/admin")) {
            return admin(path, query);
        }
        if (!login.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            refusedLogins++;
            return new Response(401, "text/plain", "Wrong user name or password");
        }
        String form = path.substring(path.lastIndexOf('/') + 1);
        if (method.equals("GET") && forms.containsKey(form)) {
            // The answer holds only value, without the @odata.context that an OData service adds
            // to it.
            return new Response(200, "application/json", new JSONObject().put("value", read(form, query)).toString());
        }
        if (method.equals("POST") && form.equals("PRIT_LOADDOC")) {
            JSONObject document = new JSONObject(body);
            String refusal = load(document);
            document.put("SUCCESS", refusal == null ? "Y" : "N");
            if (refusal == null) document.put("DOCNO", document.getString("LOADCODE") + "-" + (documents.size() + 1));
            else document.put("ERRMSG", refusal);
            documents.add(document);
            JSONObject answer = new JSONObject().put("SUCCESS", document.get("SUCCESS"));
            // An OData service answers a created entity with 201 and the whole entity. Here the
            // body holds only SUCCESS and either DOCNO or ERRMSG.
            return new Response(201, "application/json", answer.put(refusal == null ? "DOCNO" : "ERRMSG",
                    refusal == null ? document.get("DOCNO") : refusal).toString());
        }
        return new Response(404, "text/plain", "No " + method + " " + form);
    }

    /** The rows of the form that pass $filter, with the fields of $select (null when the row has none) and the subforms of $expand. */
    private JSONArray read(String form, Hashtable<String, String> query) {
        // $top, $skip and $orderby are ignored here, so all matching rows come back in the order
        // they were added, unlike OData, which applies them.
        JSONArray rows = new JSONArray();
        // Only one condition of the form FIELD eq|ne 'value' is understood here. Any other
        // $filter, such as two conditions joined by and, does not match, so every row comes back;
        // an OData service would apply such a filter or refuse it.
        Matcher filter = FILTER.matcher(query.getOrDefault("$filter", ""));
        boolean filtered = filter.matches();
        for (JSONObject row : forms.get(form)) {
            if (filtered && row.optString(filter.group(1)).equals(filter.group(3)) != filter.group(2).equals("eq")) continue;
            JSONObject selected = select(row, query.get("$select"));
            for (Map.Entry<String, String> subform : expand(query.getOrDefault("$expand", "")).entrySet()) {
                JSONArray subRows = new JSONArray();
                for (Object subRow : row.optJSONArray(subform.getKey(), new JSONArray())) {
                    subRows.put(select((JSONObject) subRow, subform.getValue()));
                }
                selected.put(subform.getKey(), subRows);
            }
            rows.put(selected);
        }
        return rows;
    }

    private static JSONObject select(JSONObject row, String select) {
        JSONObject selected = new JSONObject();
        for (String field : select == null ? row.keySet() : List.of(select.split(","))) {
            if (!(row.opt(field) instanceof JSONArray)) selected.put(field, row.has(field) ? row.get(field) : JSONObject.NULL);
        }
        return selected;
    }

    /** "A($select=X,Y),B" as A -> "X,Y", B -> null. */
    static Map<String, String> expand(String expand) {
        Map<String, String> subforms = new LinkedHashMap<String, String>();
        int depth = 0, start = 0;
        for (int i = 0; i <= expand.length(); i++) {
            char c = i < expand.length() ? expand.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c != ',' || depth > 0 || i == start) continue;
            String part = expand.substring(start, i);
            int open = part.indexOf('(');
            subforms.put(open < 0 ? part : part.substring(0, open),
                    open < 0 ? null : part.substring(open + 1, part.length() - 1).replace("$select=", ""));
            start = i + 1;
        }
        return subforms;
    }

    /** Loads the document: null when it is loaded, else the reason it is refused. */
    private String load(JSONObject document) {
        String loadCode = document.optString("LOADCODE");
        String customer = document.optString("SHAREDCUST");
        if (!document.has("PRIT_INTERFACE_SUBFORM")) return "No PRIT_INTERFACE_SUBFORM: nothing to execute";
        if (customer.isEmpty()) return "No customer (SHAREDCUST)";
        if (loadCode.equals("3141")) {
            if (find("CUSTOMERS", "CUSTNAME", customer) == null) add("CUSTOMERS", "CUSTNAME", customer, "CUSTDES", document.optString("CUSTDES"));
            return null;
        }
        if (find("CUSTOMERS", "CUSTNAME", customer) == null) return "Customer " + customer + " not found";
        if (!List.of("0001", "0005", "0007", "0008").contains(loadCode)) return "Unknown LOADCODE " + loadCode;
        JSONArray lines = document.optJSONArray("PRIT_DOCLINE_SUBFORM", new JSONArray());
        if (!loadCode.equals("0007") && lines.isEmpty()) return "Document " + loadCode + " has no lines";
        for (Object line : lines) {
            String part = ((JSONObject) line).optString("PARTNAME");
            if (find("LOGPART", "PARTNAME", part) == null) return "Part " + part + " not found";
        }
        if (loadCode.equals("0007") && !document.has("SUM1") && document.optJSONArray("PRIT_LOADPAY_SUBFORM", new JSONArray()).isEmpty()
                && document.optJSONArray("PRIT_LOADPAY2_SUBFORM", new JSONArray()).isEmpty()) {
            return "Payment document has no payments";
        }
        return null;
    }

    private Response admin(String path, Hashtable<String, String> query) {
        List<String> fields = new ArrayList<String>();
        query.forEach((name, value) -> fields.addAll(List.of(name, value)));
        if (path.equals("/admin/part")) {
            add("LOGPART", fields.toArray(new String[0]));
        } else if (path.equals("/admin/customer")) {
            add("CUSTOMERS", fields.toArray(new String[0]));
        } else if (path.equals("/admin/login")) {
            setLogin(query.get("user"), query.get("password"));
        }
        StringBuilder text = new StringBuilder();
        forms.forEach((form, rows) -> rows.forEach(row -> text.append(form + " " + row + "\n")));
        documents.forEach(document -> text.append("PRIT_LOADDOC " + document.toString(1) + "\n"));
        text.append("requests refused for credentials: " + refusedLogins + "\n");
        return new Response(200, "text/plain", text.toString());
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = new PriorityStandIn(args[1], args[2]).start(Integer.parseInt(args[0]), true, args.length > 3 ? args[3] : ".");
        System.out.println("Priority stand-in on https://127.0.0.1:" + standIn.getPort() + "/priority/");
    }
}

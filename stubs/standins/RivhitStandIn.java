// Stands in for the Rivhit online accounting API (RivhitOnlineAPI.svc) that VallaNor.AccuServerRivhitIntegrator calls
// over HTTPS: each call is a POST of a JSON body with the account's api_token to <base>/<Method>, answered with
// {"error_code":0|n,"client_message":...,"debug_message":...,"data":{...}} (a wrong token gets error_code 1).
// Methods: Item.List, Item.Groups, Item.StorageList, Item.New, Customer.List, Customer.TypeList, Customer.Get,
// Customer.New, Project.List, Document.New, Document.List, Document.Cancel, Receipt.New. It keeps items, item groups,
// storages, projects, customer types, customers (starting with the walk-in customer acc_ref "לקוחמזדמן" that the
// integrator looks up), the documents and receipts it accepts, and refuses documents without items, receipts without
// payments and unknown customers, items or storages with the reason.
//   java -cp "target/test-classes:target/classes:target/dependency/*" standins.RivhitStandIn <port> <api token> [<home>]
// HTTPS with <home>/server.jks (default: this folder; made when missing); the API answers at any path ending in the
// method, e.g. https://127.0.0.1:<port>/rivhit/Item.List. GET /admin/<list>?field=value&... adds a row to a list, or
// changes the row with the id given (lists: item, item_group, storage, project, customer_type, customer; ids item_id,
// item_group_id, ... are numbered when left out); /admin/token?value= changes the token; GET /admin lists everything
// with the documents, receipts and refusals.
package standins;

import com.sun.net.httpserver.HttpExchange;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class RivhitStandIn extends StandIn {
    static final List<String> NUMBERS = List.of("sale_nis", "cost_nis", "quantity", "balance", "customer_type");
    static final Map<String, String> LISTS = Map.of("Item.List", "item", "Item.Groups", "item_group", "Item.StorageList", "storage",
            "Project.List", "project", "Customer.TypeList", "customer_type", "Customer.List", "customer");

    final Map<String, List<JSONObject>> lists = new LinkedHashMap<String, List<JSONObject>>();
    final List<JSONObject> documents = new ArrayList<JSONObject>();
    final List<JSONObject> receipts = new ArrayList<JSONObject>();
    final List<String> refusals = new ArrayList<String>();
    String token;

    public RivhitStandIn(String token) {
        this.token = token;
        for (String list : LISTS.values()) lists.put(list, new ArrayList<JSONObject>());
        add("customer", "acc_ref", "לקוחמזדמן", "last_name", "לקוח מזדמן");
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }

    /** Adds a row to the list (item, item_group, storage, project, customer_type, customer), or changes the row with the id given. */
    public synchronized JSONObject add(String list, String... namesAndValues) {
        String id = list.equals("customer_type") ? list : list + "_id";
        JSONObject given = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = namesAndValues[i], value = namesAndValues[i + 1];
            double number = name.endsWith("_id") || NUMBERS.contains(name) ? Double.parseDouble(value) : Double.NaN;
            given.put(name, number == (int) number ? (Object) (int) number : number == number ? (Object) number
                    : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
        }
        JSONObject row = given.has(id) ? find(list, id, given.get(id)) : null;
        if (row == null) {
            int next = 1;
            for (JSONObject other : lists.get(list)) next = Math.max(next, other.optInt(id) + 1);
            row = new JSONObject().put(id, next);
            lists.get(list).add(row);
        }
        for (String name : given.keySet()) row.put(name, given.get(name));
        return row;
    }

    /** The documents (Document.New) and receipts (Receipt.New) accepted, as sent, with their numbers. */
    public synchronized List<JSONObject> documents(boolean receipts) {
        return new ArrayList<JSONObject>(receipts ? this.receipts : documents);
    }

    private JSONObject find(String list, String field, Object value) {
        for (JSONObject row : lists.get(list)) {
            if (String.valueOf(row.opt(field)).equals(String.valueOf(value))) return row;
        }
        return null;
    }

    @Override
    protected synchronized Response handle(String method, String path, Hashtable<String, String> query, String body,
            HttpExchange exchange) throws Exception {
        if (path.startsWith("/admin")) {
            return admin(path, query);
        }
        String call = path.substring(path.lastIndexOf('/') + 1);
        JSONObject request = body.isBlank() ? new JSONObject() : new JSONObject(body);
        if (!token.equals(request.remove("api_token"))) {
            return refuse(call, 1, "Invalid api_token");
        }
        JSONObject data = new JSONObject();
        String list = LISTS.get(call);
        if (list != null) {
            return answer(data.put(list + "_list", lists.get(list)));
        } else if (call.equals("Customer.Get")) {
            JSONObject customer = find("customer", "acc_ref", request.opt("acc_ref"));
            return customer == null ? refuse(call, 2, "Customer " + request.opt("acc_ref") + " not found") : answer(customer);
        } else if (call.equals("Customer.New") || call.equals("Item.New")) {
            String name = call.equals("Item.New") ? "item_name" : "last_name", kind = call.equals("Item.New") ? "item" : "customer";
            if (request.optString(name).isEmpty()) return refuse(call, 3, "No " + name);
            request.remove(kind + "_id");
            request.remove("id_customer");
            JSONObject row = add(kind);
            for (String field : request.keySet()) row.put(field, request.get(field));
            return answer(data.put(kind + "_id", row.get(kind + "_id")));
        } else if (call.equals("Document.New") || call.equals("Receipt.New")) {
            boolean receipt = call.equals("Receipt.New");
            String refusal = check(request, receipt ? "payments" : "items");
            if (refusal != null) return refuse(call, 3, refusal);
            List<JSONObject> kept = receipt ? receipts : documents;
            String number = receipt ? "receipt_number" : "document_number";
            request.put(number, kept.size() + 1).put("is_cancelled", false);
            kept.add(request);
            return answer(data.put(number, kept.size()));
        } else if (call.equals("Document.List")) {
            SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
            JSONArray found = new JSONArray();
            for (JSONObject document : documents) {
                long issued = date.parse(document.getString("issue_date")).getTime();
                if (issued >= date.parse(request.getString("from_date")).getTime() && issued <= date.parse(request.getString("to_date")).getTime()) {
                    found.put(new JSONObject().put("document_number", document.get("document_number")).put("document_type", document.get("document_type"))
                            .put("order", document.optString("order")).put("is_cancelled", document.get("is_cancelled")));
                }
            }
            return answer(data.put("document_list", found));
        } else if (call.equals("Document.Cancel")) {
            for (JSONObject document : documents) {
                if (document.opt("document_number").equals(request.opt("document_number")) && document.opt("document_type").equals(request.opt("document_type"))) {
                    document.put("is_cancelled", true);
                    return answer(data);
                }
            }
            return refuse(call, 2, "Document " + request.opt("document_number") + " not found");
        }
        return refuse(call, 4, "Unknown method " + call);
    }

    /** Why the document or receipt is refused, null when it is accepted. */
    private String check(JSONObject request, String lines) {
        if (request.optJSONArray(lines, new JSONArray()).isEmpty()) return "No " + lines;
        if (request.has("customer_id") && find("customer", "customer_id", request.get("customer_id")) == null) {
            return "Customer " + request.get("customer_id") + " not found";
        }
        for (Object line : request.optJSONArray("items", new JSONArray())) {
            Object item = ((JSONObject) line).opt("item_id");
            if (item != null && !request.optBoolean("create_items") && find("item", "item_id", item) == null) return "Item " + item + " not found";
            Object storage = ((JSONObject) line).opt("storage_id");
            if (storage != null && find("storage", "storage_id", storage) == null) return "Storage " + storage + " not found";
        }
        return null;
    }

    private Response refuse(String call, int code, String message) {
        refusals.add(call + ": " + message);
        return new Response(200, "application/json", new JSONObject().put("error_code", code).put("client_message", message)
                .put("debug_message", call).put("data", JSONObject.NULL).toString());
    }

    private static Response answer(JSONObject data) {
        return new Response(200, "application/json", new JSONObject().put("error_code", 0).put("client_message", "")
                .put("debug_message", "").put("data", data).toString());
    }

    private Response admin(String path, Hashtable<String, String> query) {
        String list = path.substring(path.lastIndexOf('/') + 1);
        if (lists.containsKey(list)) {
            List<String> fields = new ArrayList<String>();
            query.forEach((name, value) -> fields.addAll(List.of(name, value)));
            add(list, fields.toArray(new String[0]));
        } else if (list.equals("token")) {
            setToken(query.get("value"));
        }
        StringBuilder text = new StringBuilder();
        lists.forEach((name, rows) -> rows.forEach(row -> text.append(name + " " + row + "\n")));
        documents.forEach(document -> text.append("document " + document.toString(1) + "\n"));
        receipts.forEach(receipt -> text.append("receipt " + receipt.toString(1) + "\n"));
        refusals.forEach(refusal -> text.append("refused " + refusal + "\n"));
        return new Response(200, "text/plain", text.toString());
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = new RivhitStandIn(args[1]).start(Integer.parseInt(args[0]), true, args.length > 2 ? args[2] : ".");
        System.out.println("Rivhit stand-in on https://127.0.0.1:" + standIn.getPort() + "/rivhit/");
    }
}

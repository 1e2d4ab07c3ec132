// Stands in for the Bite ordering platform's cash-register API (AccuposCashregister, JSON over HTTPS) that
// DataHandlers.BiteDataHandler polls: getOpenOrders lists the open orders of one restaurant's POS and
// setOrderStatus changes an order's status (the handler sends "accepted"). It keeps the orders placed at it, each
// with its status and the status changes it was sent.
//   java -cp "target/test-classes:target/classes:target/dependency/*" standins.BiteStandIn <port> [<home>]
// HTTPS with <home>/server.jks (default: this folder; made when missing). Service at /AccuposCashregister/.
// POST /admin/order?restId=&posId=[&pay_code=] with a purchase as JSON places an order: order_number, created_at and
// the payments are filled in when missing (prices in agorot; a payment without amount takes what is left to pay);
// GET /admin/status?restId=&posId=&orderId=&status= sets a status; GET /admin lists the orders with their statuses.
// The service's replies are indented JSON, sent a line at a time.
package standins;

import com.sun.net.httpserver.HttpExchange;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class BiteStandIn extends StandIn {
    static final String PATH = "/AccuposCashregister/";

    static class Purchase {
        String restId, posId, number, status = "open";
        JSONObject json;
        long total;
        final List<String> history = new ArrayList<String>();
    }

    final List<Purchase> purchases = new ArrayList<Purchase>();
    int nextNumber = 1001;

    /**
     * Places an order for the restaurant's POS and returns its order_number. Throws IllegalArgumentException when
     * the purchase lacks what the platform needs or its payments don't add up to what it costs.
     */
    public synchronized String addOrder(String restId, String posId, JSONObject purchase, String defaultPayCode) {
        if (empty(restId) || empty(posId)) throw new IllegalArgumentException("restId and posId are required");
        if (empty(purchase.optString("consumer_name"))) throw new IllegalArgumentException("consumer_name is required");
        JSONArray items = purchase.optJSONArray("items");
        if (items == null || items.isEmpty()) throw new IllegalArgumentException("items are required");
        String number = purchase.has("order_number") ? String.valueOf(purchase.get("order_number")) : String.valueOf(nextNumber++);
        if (find(restId, posId, number) != null) throw new IllegalArgumentException("order_number " + number + " already exists");
        purchase.put("order_number", number);
        if (!purchase.has("created_at")) purchase.put("created_at", LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        if (!purchase.has("delivery")) purchase.put("delivery", new JSONObject().put("type", "takeaway"));
        if (!purchase.has("delivery_address")) purchase.put("delivery_address", new JSONObject());
        long total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (empty(item.optString("name")) || item.optJSONObject("base_price") == null) {
                throw new IllegalArgumentException("each item needs a name and base_price.amount");
            }
            if (!item.has("count")) item.put("count", 1);
            if (!item.has("options")) item.put("options", new JSONArray());
            long count = item.getLong("count"), options = 0;
            JSONArray itemOptions = item.getJSONArray("options");
            for (int o = 0; o < itemOptions.length(); o++) {
                JSONObject option = itemOptions.getJSONObject(o);
                if (!option.has("count")) option.put("count", 1);
                if (!option.has("price")) option.put("price", new JSONObject().put("amount", 0));
                options += option.getJSONObject("price").getLong("amount") * option.getLong("count");
            }
            total += (item.getJSONObject("base_price").getLong("amount") + options) * count;
        }
        JSONObject fee = purchase.getJSONObject("delivery").optJSONObject("fee");
        if (fee != null) total += fee.getLong("amount");
        JSONArray payments = purchase.optJSONArray("payments");
        if (payments == null) {
            payments = new JSONArray().put(new JSONObject().put("pay_code", empty(defaultPayCode) ? "BI" : defaultPayCode));
            purchase.put("payments", payments);
        }
        long paid = 0;
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if (empty(payment.optString("pay_code"))) throw new IllegalArgumentException("each payment needs a pay_code");
            if (!payment.has("amount")) payment.put("amount", total - paid);
            paid += payment.getLong("amount");
        }
        if (paid != total) throw new IllegalArgumentException("the payments come to " + paid + " but the order costs " + total);
        Purchase stored = new Purchase();
        stored.restId = restId;
        stored.posId = posId;
        stored.number = number;
        stored.json = purchase;
        stored.total = total;
        purchases.add(stored);
        return number;
    }

    /** The order's status ("open" until the POS changes it), null when there is no such order. */
    public synchronized String getStatus(String restId, String posId, String orderNumber) {
        Purchase purchase = find(restId, posId, orderNumber);
        return purchase == null ? null : purchase.status;
    }

    /** The statuses the POS sent for the order, in order. */
    public synchronized List<String> getHistory(String restId, String posId, String orderNumber) {
        return new ArrayList<String>(find(restId, posId, orderNumber).history);
    }

    public synchronized void setStatus(String restId, String posId, String orderNumber, String status) {
        find(restId, posId, orderNumber).status = status;
    }

    private Purchase find(String restId, String posId, String number) {
        for (Purchase purchase : purchases) {
            if (purchase.restId.equals(restId) && purchase.posId.equals(posId) && purchase.number.equals(number)) return purchase;
        }
        return null;
    }

    @Override
    protected synchronized Response handle(String method, String path, Hashtable<String, String> query, String body,
            HttpExchange exchange) throws Exception {
        if (path.startsWith("/admin")) {
            return admin(method, path, query, body);
        }
        String action = path.startsWith(PATH) ? path.substring(PATH.length()) : "";
        exchange.setStreams(null, new FilterOutputStream(exchange.getResponseBody()) {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                if (b == '\n') out.flush();
            }
        });
        if (!method.equals("GET") || !(action.equals("getOpenOrders") || action.equals("setOrderStatus"))) {
            return new Response(404, "text/plain", "No " + method + " " + path);
        }
        String restId = query.get("restId"), posId = query.get("posId");
        if (empty(restId) || empty(posId)) {
            return json(400, new JSONObject().put("success", false).put("error", "restId and posId are required"));
        }
        if (action.equals("getOpenOrders")) {
            JSONArray open = new JSONArray();
            for (Purchase purchase : purchases) {
                if (purchase.restId.equals(restId) && purchase.posId.equals(posId) && purchase.status.equals("open")) open.put(purchase.json);
            }
            return json(200, new JSONObject().put("purchases", open));
        }
        Purchase purchase = find(restId, posId, query.getOrDefault("orderId", ""));
        String status = query.getOrDefault("status", "").toLowerCase();
        if (purchase == null || status.isEmpty()) {
            return json(200, new JSONObject().put("success", false).put("error", purchase == null ? "Order not found" : "status is required"));
        }
        purchase.status = status;
        purchase.history.add(status);
        return json(200, new JSONObject().put("success", true).put("orderId", purchase.number).put("status", status));
    }

    private Response admin(String method, String path, Hashtable<String, String> query, String body) {
        try {
            if (path.equals("/admin/order") && method.equals("POST")) {
                String number = addOrder(query.get("restId"), query.get("posId"), new JSONObject(body), query.get("pay_code"));
                Purchase purchase = find(query.get("restId"), query.get("posId"), number);
                return json(200, new JSONObject().put("order_number", number).put("total", purchase.total));
            }
            if (path.equals("/admin/status")) {
                Purchase purchase = find(query.get("restId"), query.get("posId"), query.get("orderId"));
                if (purchase == null) return new Response(404, "text/plain", "Order not found\n");
                purchase.status = query.get("status");
            }
        } catch (RuntimeException e) {
            return new Response(400, "text/plain", e.getMessage() + "\n");
        }
        StringBuilder text = new StringBuilder();
        for (Purchase purchase : purchases) {
            text.append("restaurant " + purchase.restId + " pos " + purchase.posId + " order " + purchase.number + " "
                    + purchase.json.optString("consumer_name") + " total " + purchase.total / 100.0 + " status " + purchase.status
                    + " (sent: " + String.join(", ", purchase.history) + ")\n");
        }
        return new Response(200, "text/plain", text.toString());
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    /** Indented JSON, sent a line at a time (each line reaches the handler in its own piece). */
    private static Response json(int status, JSONObject json) {
        return new Response(status, "application/json", json.toString(2));
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = new BiteStandIn().start(Integer.parseInt(args[0]), true, args.length > 1 ? args[1] : ".");
        System.out.println("Bite stand-in on https://127.0.0.1:" + standIn.getPort() + PATH);
    }
}

// Stands in for the 10bis restaurant order service (reshomeservice.svc, JSON over HTTPS) that
// DataHandlers.TenBisDataHandler polls: login gives a token, GetTodaysOrders lists today's orders by status,
// GetSingleOrder and GetPoolOrder give an order or a group (pool) order, ChangeStandardOrderStatusAndSetMetadata and
// ChangePooledOrderStatus change an order's status. It keeps merchants, tokens, orders and pools; every reply echoes
// the request id as "RequestId" and says "Success". (The 10bis meal card is TenbisCardStandIn, a separate server.)
//   java -cp "target/test-classes:target/classes:target/dependency/*" standins.TenBisStandIn <port> [<home>]
// HTTPS with <home>/server.jks (default: this folder; made when missing). Service at /api/reshome/v2/reshomeservice.svc/.
// GET /admin/merchant?user=&password=&merchantId= adds a merchant; POST /admin/order?merchantId= with an order as JSON
// and POST /admin/pool?merchantId= with {"PoolOrderPhone","company","Orders":[order,...]} place orders (their ids,
// times and BillingInfo are filled in: DeliveryFee, Tip, Discounts [{Caption, Amount}] and PaymentMethod 4 prepaid or
// 3 cash); GET /admin/status?orderId=&status= sets a status; GET /admin lists the orders with their statuses.
package standins;

import com.sun.net.httpserver.HttpExchange;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public class TenBisStandIn extends StandIn {
    static final String PATH = "/api/reshome/v2/reshomeservice.svc/";
    static final List<String> STATUSES = Arrays.asList("Pending", "InProcess", "Ready", "Delivered", "Canceled");
    static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    static class TenBisOrder {
        long id, poolId;
        String merchantId, status = "Pending";
        LocalDateTime entered;
        JSONObject json;
        BigDecimal sum;
        final List<String> history = new ArrayList<String>();
    }

    static class Pool {
        long id;
        String merchantId, phone;
        final List<Long> orderIds = new ArrayList<Long>();
    }

    final Map<String, String[]> merchants = new LinkedHashMap<String, String[]>(); // merchantId -> user, password
    final Map<String, String> tokens = new LinkedHashMap<String, String>(); // token -> merchantId
    final Map<Long, TenBisOrder> orders = new LinkedHashMap<Long, TenBisOrder>();
    final Map<Long, Pool> pools = new LinkedHashMap<Long, Pool>();
    long nextOrderId = 70001, nextPoolId = 901;

    public synchronized void addMerchant(String user, String password, String merchantId) {
        merchants.put(merchantId, new String[] {user, password});
    }

    /** Places a single order for the merchant and returns its OrderId. */
    public synchronized long addOrder(String merchantId, JSONObject seed) {
        return place(merchantId, seed, 0, null).id;
    }

    /** Places a pool order (its members ordered together, one company) and returns its PoolID. */
    public synchronized long addPool(String merchantId, JSONObject seed) {
        JSONArray members = seed.optJSONArray("Orders");
        if (members == null || members.isEmpty()) throw new IllegalArgumentException("a pool needs Orders");
        Pool pool = new Pool();
        pool.id = nextPoolId++;
        pool.merchantId = merchantId;
        pool.phone = seed.optString("PoolOrderPhone");
        for (int i = 0; i < members.length(); i++) {
            pool.orderIds.add(place(merchantId, members.getJSONObject(i), pool.id, seed.optJSONObject("company")).id);
        }
        pools.put(pool.id, pool);
        return pool.id;
    }

    /** The order's status (Pending until the restaurant changes it), null when there is none. */
    public synchronized String getStatus(long orderId) {
        TenBisOrder order = orders.get(orderId);
        return order == null ? null : order.status;
    }

    public synchronized List<Long> getPoolOrderIds(long poolId) {
        return new ArrayList<Long>(pools.get(poolId).orderIds);
    }

    public synchronized BigDecimal getSum(long orderId) {
        return orders.get(orderId).sum;
    }

    /** Sets the order's status and its entry time (e.g. yesterday's order, which GetTodaysOrders leaves out). */
    public synchronized void setStatus(long orderId, String status) {
        orders.get(orderId).status = status;
    }

    public synchronized void setEntered(long orderId, LocalDateTime entered) {
        orders.get(orderId).entered = entered;
        orders.get(orderId).json.put("Times", times(entered));
    }

    private TenBisOrder place(String merchantId, JSONObject seed, long poolId, JSONObject poolCompany) {
        if (!merchants.containsKey(merchantId)) throw new IllegalArgumentException("No merchant " + merchantId);
        JSONObject user = seed.optJSONObject("user");
        if (user == null || !user.has("ID")) throw new IllegalArgumentException("an order needs user.ID");
        JSONArray dishes = seed.optJSONArray("dishList");
        if (dishes == null || dishes.isEmpty()) throw new IllegalArgumentException("an order needs a dishList");
        TenBisOrder order = new TenBisOrder();
        order.id = nextOrderId++;
        order.poolId = poolId;
        order.merchantId = merchantId;
        order.entered = LocalDateTime.now().withSecond(0).withNano(0);
        JSONObject json = new JSONObject();
        json.put("OrderId", order.id);
        json.put("DeliveryMethod", seed.optInt("DeliveryMethod", 2));
        json.put("OrderRemarks", seed.optString("OrderRemarks"));
        json.put("Times", times(order.entered));
        json.put("user", user);
        JSONObject company = poolCompany != null ? poolCompany : seed.optJSONObject("company");
        json.put("company", company != null ? company : new JSONObject().put("Name", ""));
        JSONObject address = seed.optJSONObject("address");
        if (address != null) {
            JSONObject text = new JSONObject();
            for (String key : address.keySet()) text.put(key, String.valueOf(address.get(key)));
            json.put("address", text);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < dishes.length(); i++) {
            JSONObject dish = dishes.getJSONObject(i);
            if (!dish.has("DishName") || !dish.has("DishPrice")) throw new IllegalArgumentException("each dish needs DishName and DishPrice");
            if (!dish.has("Quantity")) dish.put("Quantity", 1);
            if (!dish.has("discountable")) dish.put("discountable", true);
            if (!dish.has("Choices")) dish.put("Choices", new JSONArray());
            BigDecimal unit = dish.getBigDecimal("DishPrice");
            JSONArray choices = dish.getJSONArray("Choices");
            for (int c = 0; c < choices.length(); c++) {
                JSONObject choice = choices.getJSONObject(c);
                if (!choice.has("SubsChosen")) choice.put("SubsChosen", new JSONArray());
                JSONArray subs = choice.getJSONArray("SubsChosen");
                for (int s = 0; s < subs.length(); s++) {
                    JSONObject sub = subs.getJSONObject(s);
                    if (!sub.has("CatalogId")) sub.put("CatalogId", "Null");
                    if (!sub.has("Price")) sub.put("Price", 0);
                    unit = unit.add(sub.getBigDecimal("Price"));
                }
            }
            sum = sum.add(unit.multiply(dish.getBigDecimal("Quantity")));
        }
        json.put("dishList", dishes);
        JSONArray billingLines = new JSONArray(), discountLines = new JSONArray();
        BigDecimal delivery = seed.optBigDecimal("DeliveryFee", BigDecimal.ZERO), tip = seed.optBigDecimal("Tip", BigDecimal.ZERO);
        if (delivery.signum() > 0) billingLines.put(new JSONObject().put("Type", 3).put("Amount", delivery));
        if (tip.signum() > 0) billingLines.put(new JSONObject().put("Type", 0).put("Amount", tip));
        sum = sum.add(delivery).add(tip);
        JSONArray discounts = seed.optJSONArray("Discounts");
        for (int i = 0; discounts != null && i < discounts.length(); i++) {
            // A discount lowers what is paid: it is sent as a negative amount.
            BigDecimal amount = discounts.getJSONObject(i).getBigDecimal("Amount").abs().negate();
            discountLines.put(new JSONObject().put("Amount", amount).put("Caption", discounts.getJSONObject(i).optString("Caption")));
            sum = sum.add(amount);
        }
        int method = seed.optInt("PaymentMethod", 4);
        if (method != 3 && method != 4) throw new IllegalArgumentException("PaymentMethod is 4 (prepaid) or 3 (cash)");
        order.sum = sum.setScale(2, RoundingMode.HALF_UP);
        json.put("BillingInfo", new JSONObject().put("BillingLines", billingLines).put("DiscountBillingLines", discountLines)
                .put("PaymentInfo", new JSONArray().put(new JSONObject().put("PaymentMethod", method).put("Sum", order.sum))));
        order.json = json;
        orders.put(order.id, order);
        return order;
    }

    private static JSONObject times(LocalDateTime entered) {
        return new JSONObject().put("entered", new JSONObject().put("localDateTime", entered.format(LOCAL_TIME)));
    }

    @Override
    protected synchronized Response handle(String method, String path, Hashtable<String, String> query, String body,
            HttpExchange exchange) throws Exception {
        if (path.startsWith("/admin")) {
            return admin(method, path, query, body);
        }
        String[] p = path.startsWith(PATH) ? path.substring(PATH.length()).split("/") : new String[] {""};
        String call = method + " " + p[0] + " " + p.length;
        String requestId = p[p.length - 1];
        if (call.equals("GET login 5")) {
            String[] merchant = merchants.get(p[3]);
            if (merchant == null || !merchant[0].equals(p[1]) || !merchant[1].equals(p[2])) {
                return error(requestId, "1001", "Invalid user name, password or restaurant");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, p[3]);
            return ok(requestId, new JSONObject().put("Token", token));
        }
        String token;
        if (call.equals("GET GetTodaysOrders 4")) {
            token = p[1];
        } else if (call.equals("GET GetSingleOrder 4") || call.equals("GET GetPoolOrder 4")) {
            token = p[2];
        } else if (call.equals("POST ChangeStandardOrderStatusAndSetMetadata 5") || call.equals("POST ChangePooledOrderStatus 5")) {
            token = p[3];
        } else {
            return new Response(404, "text/plain", "No " + method + " " + path);
        }
        String merchantId = tokens.get(token);
        if (merchantId == null) {
            return error(requestId, "1002", "Invalid or expired token");
        }
        if (p[0].equals("GetTodaysOrders")) {
            JSONArray list = new JSONArray();
            List<Long> poolsListed = new ArrayList<Long>();
            for (TenBisOrder order : orders.values()) {
                if (!order.merchantId.equals(merchantId) || !order.status.equals(p[2]) || !order.entered.toLocalDate().equals(LocalDate.now())) continue;
                if (order.poolId == 0) {
                    list.put(new JSONObject().put("OrderID", order.id).put("PoolID", 0));
                } else if (!poolsListed.contains(order.poolId)) {
                    poolsListed.add(order.poolId);
                    list.put(new JSONObject().put("OrderID", 0).put("PoolID", order.poolId));
                }
            }
            return ok(requestId, list);
        }
        long id;
        try {
            id = Long.parseLong(p[1]);
        } catch (NumberFormatException e) {
            return error(requestId, "1003", "Invalid order id " + p[1]);
        }
        if (p[0].equals("GetPoolOrder")) {
            Pool pool = pools.get(id);
            if (pool == null || !pool.merchantId.equals(merchantId)) return error(requestId, "1004", "Pool order " + id + " not found");
            JSONArray members = new JSONArray();
            for (long orderId : pool.orderIds) members.put(new JSONObject().put("Order", orders.get(orderId).json));
            return ok(requestId, new JSONObject().put("PoolID", pool.id).put("PoolOrderPhone", pool.phone).put("Orders", members));
        }
        TenBisOrder order = orders.get(id);
        boolean pooled = p[0].equals("ChangePooledOrderStatus");
        if (order == null || !order.merchantId.equals(merchantId)) return error(requestId, "1004", "Order " + id + " not found");
        if (p[0].equals("GetSingleOrder")) {
            if (order.poolId != 0) return error(requestId, "1005", "Order " + id + " is part of pool order " + order.poolId);
            return ok(requestId, new JSONObject().put("Order", order.json));
        }
        if (pooled != (order.poolId != 0)) {
            return error(requestId, "1005", "Order " + id + (pooled ? " is not part of a pool order" : " is part of pool order " + order.poolId));
        }
        if (!STATUSES.contains(p[2])) return error(requestId, "1006", "Invalid status '" + p[2] + "'");
        if (!pooled) {
            try {
                new JSONObject(body).getInt("EstimatedTimeToArrival");
            } catch (RuntimeException e) {
                return error(requestId, "1007", "EstimatedTimeToArrival is required");
            }
        }
        order.status = p[2];
        order.history.add(p[2]);
        return ok(requestId, null);
    }

    private Response admin(String method, String path, Hashtable<String, String> query, String body) {
        try {
            if (path.equals("/admin/merchant")) {
                addMerchant(query.get("user"), query.get("password"), query.get("merchantId"));
            } else if (path.equals("/admin/order") && method.equals("POST")) {
                long id = addOrder(query.get("merchantId"), new JSONObject(body));
                return new Response(200, "application/json", new JSONObject().put("OrderId", id).put("Sum", orders.get(id).sum).toString());
            } else if (path.equals("/admin/pool") && method.equals("POST")) {
                long id = addPool(query.get("merchantId"), new JSONObject(body));
                JSONArray sums = new JSONArray();
                for (long orderId : pools.get(id).orderIds) sums.put(new JSONObject().put("OrderId", orderId).put("Sum", orders.get(orderId).sum));
                return new Response(200, "application/json", new JSONObject().put("PoolID", id).put("Orders", sums).toString());
            } else if (path.equals("/admin/status")) {
                TenBisOrder order = orders.get(Long.parseLong(query.get("orderId")));
                if (order == null) return new Response(404, "text/plain", "Order not found\n");
                order.status = query.get("status");
            }
        } catch (RuntimeException e) {
            return new Response(400, "text/plain", e.getMessage() + "\n");
        }
        StringBuilder text = new StringBuilder();
        merchants.forEach((id, m) -> text.append("merchant " + id + " user " + m[0] + "\n"));
        for (TenBisOrder order : orders.values()) {
            text.append("order " + order.id + (order.poolId == 0 ? "" : " (pool " + order.poolId + ")") + " merchant " + order.merchantId
                    + " entered " + order.entered.format(LOCAL_TIME) + " sum " + order.sum + " status " + order.status
                    + " (sent: " + String.join(", ", order.history) + ")\n");
        }
        return new Response(200, "text/plain", text.toString());
    }

    private static Response ok(String requestId, Object data) {
        JSONObject reply = new JSONObject().put("Success", true).put("RequestId", requestId).put("Errors", new JSONArray());
        if (data != null) reply.put("Data", data);
        return new Response(200, "application/json", reply.toString());
    }

    private static Response error(String requestId, String code, String description) {
        JSONObject reply = new JSONObject().put("Success", false).put("RequestId", requestId)
                .put("Errors", new JSONArray().put(new JSONObject().put("ErrorCode", code).put("ErrorDesc", description)));
        return new Response(200, "application/json", reply.toString());
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = new TenBisStandIn().start(Integer.parseInt(args[0]), true, args.length > 1 ? args[1] : ".");
        System.out.println("10bis orders stand-in on https://127.0.0.1:" + standIn.getPort() + PATH);
    }
}

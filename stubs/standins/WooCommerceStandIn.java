// Stands in for a WooCommerce shop's REST API (/wp-json/wc/v3, JSON over HTTPS, HTTP Basic auth with an API key and
// secret) that DataHandlers.WooCommerceDataHandler polls: POST /orders places an order (its tax, totals, number, dates
// and status are computed as WooCommerce does: "processing" when set_paid, else "pending"), GET /orders lists them
// newest first filtered by modified_after and a status list and paged with per_page/page, GET and PUT /orders/{id}
// read one and change its status; GET /products lists the products (paged the same way, per_page at most 100), POST
// /products and POST /products/batch ({"create":[...],"update":[{"id":...,...}]}) add and change them (stock_quantity
// counts only where manage_stock is on). It keeps the API keys, the tax rate, the orders and the products.
//   java -cp "target/test-classes:target/classes:target/dependency/*" standins.WooCommerceStandIn <port> [<home>]
// HTTPS with <home>/server.jks (default: this folder; made when missing). GET /admin/keys?key=&secret= adds an API key,
// /admin/rate?percent= sets the tax rate (default 17), /admin/product?sku=&name=&regular_price=&manage_stock=&stock_quantity=
// adds a product; GET /admin lists the orders with their statuses and the products with their stock.
package standins;

import com.sun.net.httpserver.HttpExchange;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps API keys, a tax rate, orders and products in memory; handle sends /admin paths to admin,
 * then checks the route, then HTTP Basic auth, then dispatches to the order or product code, with
 * every public and handling method synchronized on the one instance.
 */
public class WooCommerceStandIn extends StandIn {
    static final String ORDERS = "/wp-json/wc/v3/orders", PRODUCTS = "/wp-json/wc/v3/products";
    static final DateTimeFormatter DATE = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    static final List<String> STATUSES = Arrays.asList("pending", "processing", "on-hold", "completed", "cancelled", "refunded", "failed");
    static final String[] ADDRESS = {"first_name", "last_name", "company", "address_1", "address_2", "city", "state", "postcode", "country"};

    static class WooOrder {
        int id;
        LocalDateTime created, modified;
        JSONObject json;
    }

    final Map<String, String> keys = new LinkedHashMap<String, String>(); // key -> secret
    final Map<Integer, WooOrder> orders = new LinkedHashMap<Integer, WooOrder>();
    final Map<Integer, JSONObject> products = new LinkedHashMap<Integer, JSONObject>();
    BigDecimal ratePercent = new BigDecimal("17");
    int nextId = 101, nextLineId = 1, nextProductId = 501;

    public synchronized void addKey(String key, String secret) {
        keys.put(key, secret);
    }

    /** The id (and number) of the next order placed. */
    public synchronized void setNextId(int id) {
        nextId = id;
    }

    public synchronized void setRate(String percent) {
        ratePercent = new BigDecimal(percent);
    }

    /** Places the order as POST /orders does and returns it as the API shows it. */
    public synchronized JSONObject addOrder(JSONObject request) {
        JSONObject order = new JSONObject();
        WooOrder stored = new WooOrder();
        stored.id = nextId++;
        stored.created = stored.modified = LocalDateTime.now().withNano(0);
        String status = request.optString("status");
        if (status.isEmpty()) status = request.optBoolean("set_paid") ? "processing" : "pending";
        if (!STATUSES.contains(status)) throw new IllegalArgumentException("Invalid status " + status);
        // Currency is fixed to ILS and customer_id to 0 whatever the request says, whereas
        // WooCommerce uses the store's currency or a given currency and the given customer.
        order.put("id", stored.id).put("parent_id", 0).put("number", String.valueOf(stored.id)).put("status", status).put("currency", "ILS");
        order.put("payment_method", request.optString("payment_method")).put("payment_method_title", request.optString("payment_method_title"));
        order.put("customer_note", request.optString("customer_note")).put("customer_id", 0);
        order.put("billing", address(request.optJSONObject("billing"), "email", "phone"));
        order.put("shipping", address(request.optJSONObject("shipping")));
        BigDecimal total = BigDecimal.ZERO, tax = BigDecimal.ZERO, shippingTotal = BigDecimal.ZERO, shippingTax = BigDecimal.ZERO;
        JSONArray lines = new JSONArray(), requested = request.optJSONArray("line_items");
        if (requested == null || requested.isEmpty()) throw new IllegalArgumentException("line_items are required");
        for (int i = 0; i < requested.length(); i++) {
            JSONObject item = requested.getJSONObject(i);
            // Unlike WooCommerce, where a line item's price is read-only and comes from the
            // product, this stub requires a price in the request and does not check that the
            // product exists.
            if (!item.has("product_id") || !item.has("price")) throw new IllegalArgumentException("each line item needs product_id and price");
            int quantity = item.optInt("quantity", 1);
            // One rate applies to every line item, shipping line and taxable fee here, unlike
            // WooCommerce, which picks rates by tax class and address.
            BigDecimal lineTotal = money(item.getBigDecimal("price").multiply(BigDecimal.valueOf(quantity))), lineTax = tax(lineTotal);
            lines.put(new JSONObject().put("id", nextLineId++).put("name", item.optString("name", "Product " + item.get("product_id")))
                    .put("product_id", item.getInt("product_id")).put("variation_id", 0).put("quantity", quantity).put("tax_class", "")
                    .put("subtotal", text(lineTotal)).put("subtotal_tax", text(lineTax)).put("total", text(lineTotal))
                    .put("total_tax", text(lineTax)).put("sku", item.optString("sku")).put("price", item.getBigDecimal("price"))
                    .put("meta_data", item.has("meta_data") ? item.getJSONArray("meta_data") : new JSONArray()));
            total = total.add(lineTotal);
            tax = tax.add(lineTax);
        }
        order.put("line_items", lines);
        JSONArray shippingLines = new JSONArray();
        for (int i = 0; i < array(request, "shipping_lines").length(); i++) {
            JSONObject line = request.getJSONArray("shipping_lines").getJSONObject(i);
            BigDecimal lineTotal = money(line.optBigDecimal("total", BigDecimal.ZERO)), lineTax = tax(lineTotal);
            shippingLines.put(new JSONObject().put("id", nextLineId++).put("method_id", line.optString("method_id", "flat_rate"))
                    .put("method_title", line.optString("method_title", "Delivery")).put("total", text(lineTotal)).put("total_tax", text(lineTax)));
            shippingTotal = shippingTotal.add(lineTotal);
            shippingTax = shippingTax.add(lineTax);
        }
        order.put("shipping_lines", shippingLines);
        JSONArray feeLines = new JSONArray();
        for (int i = 0; i < array(request, "fee_lines").length(); i++) {
            JSONObject line = request.getJSONArray("fee_lines").getJSONObject(i);
            String taxStatus = line.optString("tax_status", "taxable");
            BigDecimal lineTotal = money(line.optBigDecimal("total", BigDecimal.ZERO));
            BigDecimal lineTax = taxStatus.equals("taxable") ? tax(lineTotal) : money(BigDecimal.ZERO);
            feeLines.put(new JSONObject().put("id", nextLineId++).put("name", line.optString("name", "Fee")).put("tax_status", taxStatus)
                    .put("total", text(lineTotal)).put("total_tax", text(lineTax)));
            total = total.add(lineTotal);
            tax = tax.add(lineTax);
        }
        order.put("fee_lines", feeLines);
        // discount_total is always 0.00, and any coupon_lines in the request are ignored, unlike
        // WooCommerce, which applies coupons.
        order.put("discount_total", "0.00").put("shipping_total", text(shippingTotal)).put("shipping_tax", text(shippingTax));
        order.put("cart_tax", text(tax)).put("total_tax", text(tax.add(shippingTax)));
        order.put("total", text(total.add(tax).add(shippingTotal).add(shippingTax)));
        order.put("meta_data", new JSONArray());
        stored.json = order;
        orders.put(stored.id, stored);
        dates(stored, status.equals("processing") || status.equals("completed"));
        return order;
    }

    /** Adds a product as POST /products does (published unless told otherwise) and returns it as the API shows it. */
    public synchronized JSONObject addProduct(JSONObject request) {
        return change(new JSONObject().put("id", nextProductId++).put("status", "publish").put("manage_stock", false), request);
    }

    /** The product with its fields changed as the batch update changes them: its price is its regular price. */
    private JSONObject change(JSONObject product, JSONObject fields) {
        for (String key : fields.keySet()) if (!key.equals("id") && !key.equals("price")) product.put(key, fields.get(key));
        // Price always follows regular_price here; in WooCommerce a product on sale has its sale
        // price as its price.
        product.put("price", product.optString("regular_price"));
        if (!product.optBoolean("manage_stock")) product.put("stock_quantity", JSONObject.NULL);
        products.put(product.getInt("id"), product);
        return product;
    }

    public synchronized JSONObject getProduct(int id) {
        return products.get(id);
    }

    /** Moves the order's creation and last change to the given time (e.g. placed late yesterday). */
    public synchronized void setDates(int id, LocalDateTime placed) {
        orders.get(id).created = orders.get(id).modified = placed;
        dates(orders.get(id), orders.get(id).json.has("date_paid"));
    }

    /** The order's status, null when there is none. */
    public synchronized String getStatus(int id) {
        WooOrder order = orders.get(id);
        return order == null ? null : order.json.getString("status");
    }

    public synchronized void setStatus(int id, String status) {
        WooOrder order = orders.get(id);
        order.json.put("status", status);
        order.modified = LocalDateTime.now().withNano(0);
        dates(order, order.json.has("date_paid") || status.equals("processing") || status.equals("completed"));
    }

    private static void dates(WooOrder order, boolean paid) {
        order.json.put("date_created", order.created.format(DATE)).put("date_modified", order.modified.format(DATE));
        if (paid && !order.json.has("date_paid")) order.json.put("date_paid", order.modified.format(DATE));
    }

    private static JSONArray array(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private static JSONObject address(JSONObject given, String... more) {
        JSONObject address = new JSONObject();
        if (given != null) for (String key : given.keySet()) address.put(key, given.get(key));
        for (String key : ADDRESS) if (!address.has(key)) address.put(key, "");
        for (String key : more) if (!address.has(key)) address.put(key, "");
        return address;
    }

    private BigDecimal tax(BigDecimal amount) {
        return money(amount.multiply(ratePercent).divide(BigDecimal.valueOf(100)));
    }

    private static BigDecimal money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    private static String text(BigDecimal amount) {
        return money(amount).toPlainString();
    }

    @Override
    protected synchronized Response handle(String method, String path, Hashtable<String, String> query, String body,
            HttpExchange exchange) throws Exception {
        if (path.startsWith("/admin")) {
            return admin(path, query);
        }
        // GET /products/{id} has no route here and gives 404, though WooCommerce serves a single
        // product at that path.
        if (!path.equals(ORDERS) && !path.startsWith(ORDERS + "/") && !path.equals(PRODUCTS) && !path.equals(PRODUCTS + "/batch")) {
            return error(404, "rest_no_route", "No route was found matching the URL and request method.");
        }
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return error(401, "woocommerce_rest_cannot_view", "Sorry, you cannot list resources.");
        }
        try {
            if (path.startsWith(PRODUCTS)) {
                return products(method, path, query, body, exchange);
            }
            if (path.equals(ORDERS) && method.equals("POST")) {
                return new Response(201, "application/json", addOrder(new JSONObject(body)).toString());
            }
            if (path.equals(ORDERS) && method.equals("GET")) {
                return list(query, exchange);
            }
            WooOrder order = orders.get(Integer.parseInt(path.substring(ORDERS.length() + 1)));
            if (order == null) {
                return error(404, "woocommerce_rest_shop_order_invalid_id", "Invalid ID.");
            }
            // Only status is read from a PUT or POST body and other fields are ignored, unlike
            // WooCommerce's order update; a DELETE falls through and returns the order without
            // removing it.
            if (method.equals("PUT") || method.equals("POST")) {
                String status = new JSONObject(body).optString("status");
                if (!STATUSES.contains(status)) return error(400, "rest_invalid_param", "Invalid parameter(s): status");
                setStatus(order.id, status);
            }
            return new Response(200, "application/json", order.json.toString());
        } catch (RuntimeException e) {
            return error(400, "rest_invalid_param", e.getMessage());
        }
    }

    private Response list(Hashtable<String, String> query, HttpExchange exchange) {
        LocalDateTime after = query.containsKey("modified_after") ? LocalDateTime.parse(query.get("modified_after"), DATE) : null;
        List<String> statuses = query.containsKey("status") ? Arrays.asList(query.get("status").split(",")) : null;
        List<WooOrder> found = new ArrayList<WooOrder>();
        for (WooOrder order : orders.values()) {
            boolean statusOk = statuses == null || statuses.contains("any") || statuses.contains(order.json.getString("status"));
            if ((after == null || order.modified.isAfter(after)) && statusOk) found.add(order);
        }
        found.sort(Comparator.comparing((WooOrder order) -> order.created).thenComparing(order -> order.id).reversed());
        List<JSONObject> listed = new ArrayList<JSONObject>();
        for (WooOrder order : found) listed.add(order.json);
        return page(listed, query, exchange);
    }

    /** One page of the list (per_page, default 10, at most 100; page from 1) with WooCommerce's total headers. */
    private static Response page(List<JSONObject> found, Hashtable<String, String> query, HttpExchange exchange) {
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "10")), page = Integer.parseInt(query.getOrDefault("page", "1"));
        if (perPage < 1 || perPage > 100) return error(400, "rest_invalid_param", "Invalid parameter(s): per_page");
        JSONArray array = new JSONArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < found.size() && i < page * perPage; i++) array.put(found.get(i));
        exchange.getResponseHeaders().set("X-WP-Total", String.valueOf(found.size()));
        exchange.getResponseHeaders().set("X-WP-TotalPages", String.valueOf((found.size() + perPage - 1) / perPage));
        return new Response(200, "application/json", array.toString());
    }

    /** GET /products (filtered by status), POST /products, POST /products/batch with create and update lists. */
    private Response products(String method, String path, Hashtable<String, String> query, String body, HttpExchange exchange) {
        if (method.equals("GET") && path.equals(PRODUCTS)) {
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject product : products.values()) {
                if (!query.containsKey("status") || query.get("status").equals("any") || query.get("status").equals(product.getString("status"))) found.add(product);
            }
            return page(found, query, exchange);
        }
        if (!method.equals("POST")) return error(404, "rest_no_route", "No route was found matching the URL and request method.");
        if (path.equals(PRODUCTS)) return new Response(201, "application/json", addProduct(new JSONObject(body)).toString());
        JSONObject request = new JSONObject(body);
        JSONArray created = new JSONArray(), updated = new JSONArray();
        for (Object product : array(request, "create")) created.put(addProduct((JSONObject) product));
        for (Object fields : array(request, "update")) {
            JSONObject product = products.get(((JSONObject) fields).optInt("id"));
            updated.put(product != null ? change(product, (JSONObject) fields) : new JSONObject().put("id", ((JSONObject) fields).optInt("id"))
                    .put("error", new JSONObject().put("code", "woocommerce_rest_product_invalid_id").put("message", "Invalid ID.")));
        }
        return new Response(200, "application/json", new JSONObject().put("create", created).put("update", updated).toString());
    }

    private boolean authorized(String header) {
        // Only the Authorization header is read; WooCommerce over HTTPS also accepts the key and
        // secret as consumer_key and consumer_secret query parameters.
        if (header == null || !header.startsWith("Basic ")) return false;
        String[] keyAndSecret = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return keyAndSecret.length == 2 && keyAndSecret[1].equals(keys.get(keyAndSecret[0]));
    }

    private Response admin(String path, Hashtable<String, String> query) {
        try {
            if (path.equals("/admin/keys")) addKey(query.get("key"), query.get("secret"));
            if (path.equals("/admin/rate")) setRate(query.get("percent"));
            if (path.equals("/admin/product")) addProduct(new JSONObject(query).put("manage_stock", "true".equals(query.get("manage_stock"))));
        } catch (RuntimeException e) {
            return new Response(400, "text/plain", e + "\n");
        }
        StringBuilder text = new StringBuilder("tax rate " + ratePercent + "%\n");
        keys.keySet().forEach(key -> text.append("key " + key + "\n"));
        for (WooOrder order : orders.values()) {
            JSONObject json = order.json;
            text.append("order " + json.getString("number") + " " + json.getJSONObject("billing").optString("first_name") + " payment "
                    + json.getString("payment_method") + " total " + json.getString("total") + " status " + json.getString("status")
                    + " modified " + json.getString("date_modified") + "\n");
        }
        for (JSONObject product : products.values()) {
            text.append("product " + product.getInt("id") + " " + product.optString("sku") + " " + product.optString("name") + " price "
                    + product.optString("price") + " stock " + product.opt("stock_quantity") + "\n");
        }
        return new Response(200, "text/plain", text.toString());
    }

    private static Response error(int status, String code, String message) {
        return new Response(status, "application/json",
                new JSONObject().put("code", code).put("message", message).put("data", new JSONObject().put("status", status)).toString());
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = new WooCommerceStandIn().start(Integer.parseInt(args[0]), true, args.length > 1 ? args[1] : ".");
        System.out.println("WooCommerce stand-in on https://127.0.0.1:" + standIn.getPort() + ORDERS);
    }
}

// Stands in for the Cibus (Pluxee) meal-card POS web service, posws.asmx, that DalneNia.CibusCardHandler calls:
// SOAP 1.1 over HTTP(S), operations LoadCompanies1255, AddOrder, CancelOrder and QueryPolicyPrice (the body element
// must be the one SOAPAction names). It keeps restaurants (their POS ids and companies), cards (company and budget)
// and orders, and answers from them.
//   java -cp "target/test-classes:target/classes:target/dependency/*" standins.CibusStandIn <port> [<home>|http]
// HTTPS with <home>/server.jks (default: this folder; made when missing), or plain HTTP. SOAP at
// /poswebservice/posws.asmx; GET /admin/restaurant?id=&pos=&company=&name=, /admin/card?number=&company=&budget=
// add or change data (company codes are numbers: the POS passes one as an int); GET /admin lists restaurants, cards
// and orders.
package standins;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CibusStandIn extends StandIn {
    static final String PATH = "/poswebservice/posws.asmx";
    static final String NAMESPACE = "www.cibusnet.co.il";

    static class Restaurant {
        final TreeSet<String> posIds = new TreeSet<String>();
        final Map<String, String> companies = new LinkedHashMap<String, String>(); // code -> name
    }

    static class Card {
        String company;
        BigDecimal budget;
    }

    static class Order {
        String restaurant, pos, card;
        BigDecimal price;
        boolean cancelled;
    }

    final Map<String, Restaurant> restaurants = new LinkedHashMap<String, Restaurant>();
    final Map<String, Card> cards = new LinkedHashMap<String, Card>();
    final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    int lastOrderId = 100000;

    /** Adds the POS id and the company (code and name) to the restaurant, creating it when new. */
    public synchronized void addRestaurant(String id, String posId, String companyCode, String companyName) {
        Restaurant restaurant = restaurants.computeIfAbsent(id, key -> new Restaurant());
        restaurant.posIds.add(posId);
        restaurant.companies.put(companyCode, companyName);
    }

    /** Adds the card, or sets its company and budget. */
    public synchronized void addCard(String number, String companyCode, String budget) {
        Card card = cards.computeIfAbsent(number, key -> new Card());
        card.company = companyCode;
        card.budget = new BigDecimal(budget);
    }

    @Override
    protected synchronized Response handle(String method, String path, Hashtable<String, String> query, String body,
            HttpExchange exchange) throws Exception {
        if (path.startsWith("/admin")) {
            return admin(path, query);
        }
        if (!method.equals("POST") || !path.equals(PATH)) {
            return new Response(404, "text/plain", "No " + method + " " + path);
        }
        Element operation = bodyElement(body);
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        String name = action == null ? "" : action.replace("\"", "").replace(NAMESPACE + "/", "");
        name = name.isEmpty() ? operation.getLocalName() : name;
        if (!name.matches("LoadCompanies1255|AddOrder|CancelOrder|QueryPolicyPrice")) {
            return new Response(500, "text/xml", envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                    + "<faultstring>Unknown operation " + name + "</faultstring></soap:Fault>"));
        }
        if (!name.equals(operation.getLocalName())) {
            return new Response(500, "text/xml", envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                    + "<faultstring>" + operation.getLocalName() + " was not expected for " + name + "</faultstring></soap:Fault>"));
        }
        Hashtable<String, String> in = new Hashtable<String, String>();
        for (Node child = operation.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                in.put(child.getLocalName(), child.getTextContent().trim());
            }
        }
        String reply;
        Restaurant restaurant = restaurants.get(in.getOrDefault("restaurantID", ""));
        if (restaurant == null || !restaurant.posIds.contains(in.getOrDefault("posID", ""))) {
            reply = error(name, 1, "Unknown restaurant or POS");
        } else if (name.equals("LoadCompanies1255")) {
            StringBuilder list = new StringBuilder("<listItemsCount>" + restaurant.companies.size() + "</listItemsCount>");
            restaurant.companies.keySet().forEach(code -> list.append("<companyCodeList>" + code + "</companyCodeList>"));
            restaurant.companies.values().forEach(text -> list.append("<companyNameList>" + text + "</companyNameList>"));
            reply = result(name, list.toString());
        } else if (name.equals("AddOrder")) {
            reply = addOrder(name, restaurant, in);
        } else if (name.equals("CancelOrder")) {
            Order order = orders.get(in.getOrDefault("orderID", ""));
            if (order == null || !order.restaurant.equals(in.get("restaurantID"))) {
                reply = error(name, 7, "Unknown order");
            } else if (order.cancelled) {
                reply = error(name, 8, "Order already cancelled");
            } else {
                order.cancelled = true;
                Card card = cards.get(order.card);
                card.budget = card.budget.add(order.price);
                reply = result(name, "<budget>" + money(card.budget) + "</budget>");
            }
        } else {
            Card card = cardOf(restaurant, in.getOrDefault("companyCard", ""));
            reply = card == null ? error(name, 2, "Unknown card")
                    : result(name, "<approvedPrice>" + money(card.budget) + "</approvedPrice>");
        }
        return new Response(200, "text/xml", reply);
    }

    private String addOrder(String name, Restaurant restaurant, Hashtable<String, String> in) {
        Card card = cardOf(restaurant, in.getOrDefault("companyCard", ""));
        String company = in.getOrDefault("companyCode", "0");
        BigDecimal price;
        try {
            price = new BigDecimal(in.getOrDefault("price", ""));
        } catch (NumberFormatException e) {
            price = BigDecimal.ZERO;
        }
        if (card == null) {
            return error(name, 2, "Unknown card");
        }
        if (!company.equals("0") && !company.equals(card.company)) {
            return error(name, 3, "Card is not of company " + company);
        }
        if (price.signum() <= 0) {
            return error(name, 4, "Invalid price");
        }
        if (price.compareTo(card.budget) > 0) {
            return error(name, 5, "Insufficient budget: " + money(card.budget) + " left");
        }
        card.budget = card.budget.subtract(price);
        Order order = new Order();
        order.restaurant = in.get("restaurantID");
        order.pos = in.get("posID");
        order.card = in.get("companyCard");
        order.price = price;
        String orderId = "" + ++lastOrderId;
        orders.put(orderId, order);
        return result(name, "<orderID>" + orderId + "</orderID><budget>" + money(card.budget) + "</budget>");
    }

    /** The card when it is known and its company is one the restaurant serves. */
    private Card cardOf(Restaurant restaurant, String number) {
        Card card = cards.get(number);
        return card != null && restaurant.companies.containsKey(card.company) ? card : null;
    }

    private Response admin(String path, Hashtable<String, String> query) {
        if (path.equals("/admin/restaurant")) {
            addRestaurant(query.get("id"), query.get("pos"), query.get("company"), query.getOrDefault("name", ""));
        } else if (path.equals("/admin/card")) {
            addCard(query.get("number"), query.get("company"), query.get("budget"));
        }
        StringBuilder text = new StringBuilder();
        restaurants.forEach((id, r) -> text.append("restaurant " + id + " pos " + r.posIds + " companies " + r.companies + "\n"));
        cards.forEach((number, c) -> text.append("card " + number + " company " + c.company + " budget " + money(c.budget) + "\n"));
        orders.forEach((id, o) -> text.append("order " + id + " restaurant " + o.restaurant + " pos " + o.pos + " card "
                + o.card + " price " + money(o.price) + (o.cancelled ? " cancelled" : "") + "\n"));
        return new Response(200, "text/plain", text.toString());
    }

    static Element bodyElement(String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element soapBody = (Element) envelope.getElementsByTagNameNS(envelope.getNamespaceURI(), "Body").item(0);
        for (Node child = soapBody.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        throw new IllegalArgumentException("Empty SOAP body");
    }

    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String result(String name, String fields) {
        return envelope("<" + name + "Response xmlns=\"" + NAMESPACE + "\"><" + name + "Result>0</" + name + "Result>"
                + fields + "</" + name + "Response>");
    }

    private static String error(String name, int code, String message) {
        return envelope("<" + name + "Response xmlns=\"" + NAMESPACE + "\"><" + name + "Result>" + code + "</" + name
                + "Result><errorMessage>" + message + "</errorMessage></" + name + "Response>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    public static void main(String[] args) throws Exception {
        boolean secure = !(args.length > 1 && args[1].equals("http"));
        StandIn standIn = new CibusStandIn().start(Integer.parseInt(args[0]), secure, secure && args.length > 1 ? args[1] : ".");
        System.out.println("Cibus stand-in on " + (secure ? "https" : "http") + "://127.0.0.1:" + standIn.getPort() + PATH);
    }
}

// Stands in for the 10bis meal-card service (reshomeservice.svc, REST with XML replies) that
// DalneNia.TenbisCardHandler calls over HTTPS: Login gives a token that expires, DebitMoneycard, RefundMoneycard
// and GetMoneycardDebitLimit work on the cards' limits. It keeps accounts, tokens, cards and the debits and refunds.
//   java -cp "target/test-classes:target/classes:target/dependency/*" standins.TenbisCardStandIn <port> [<home>]
// HTTPS with <home>/server.jks (default: this folder; made when missing). Service at /api/reshome/v2/reshomeservice.svc/;
// GET /admin/account?user=&password=&resId=, /admin/card?number=&limit=, /admin/tokens?minutes= (token life)
// add or change data; GET /admin lists accounts, cards and orders (debits and refunds).
package standins;

import com.sun.net.httpserver.HttpExchange;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TenbisCardStandIn extends StandIn {
    static final String PATH = "/api/reshome/v2/reshomeservice.svc/";

    static class Token {
        String resId;
        long issued;
    }

    static class Order {
        String type, vendor, resId, card;
        BigDecimal amount;
    }

    final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>(); // user -> password, resId
    final Map<String, BigDecimal> cards = new LinkedHashMap<String, BigDecimal>(); // number -> limit
    final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
    final List<Order> orders = new ArrayList<Order>();
    long tokenLifeMillis = 2 * 60 * 60 * 1000L;

    public synchronized void addAccount(String user, String password, String resId) {
        accounts.put(user, new String[] {password, resId});
    }

    /** Adds the card, or sets its limit. */
    public synchronized void addCard(String number, String limit) {
        cards.put(number, new BigDecimal(limit));
    }

    /** Tokens older than this answer 704; a change applies to the tokens already given too. */
    public synchronized void setTokenLifeMillis(long millis) {
        tokenLifeMillis = millis;
    }

    @Override
    protected synchronized Response handle(String method, String path, Hashtable<String, String> query, String body,
            HttpExchange exchange) throws Exception {
        if (path.startsWith("/admin")) {
            return admin(path, query);
        }
        String[] p = path.startsWith(PATH) ? path.substring(PATH.length()).split("/") : new String[] {""};
        String call = method + " " + p[0] + " " + p.length;
        if (call.equals("GET Login 5")) {
            String[] account = accounts.get(p[1]);
            if (account == null || !account[0].equals(p[2]) || !account[1].equals(p[3])) {
                return error(701, "Invalid user name or password");
            }
            Token token = new Token();
            token.resId = p[3];
            token.issued = System.currentTimeMillis();
            String value = UUID.randomUUID().toString().replace("-", "");
            tokens.put(value, token);
            return reply("<Token>" + value + "</Token>");
        }
        String resId, card, token, amount = "0";
        if (call.equals("POST DebitMoneycard 10")) {
            resId = p[2]; card = p[3]; amount = p[7]; token = p[8];
        } else if (call.equals("POST RefundMoneycard 8")) {
            resId = p[2]; card = p[3]; amount = p[5]; token = p[6];
        } else if (call.equals("GET GetMoneycardDebitLimit 4")) {
            card = p[1]; resId = p[2]; token = p[3];
        } else {
            return new Response(404, "text/plain", "No " + method + " " + path);
        }
        Token given = tokens.get(token);
        if (given == null || System.currentTimeMillis() - given.issued >= tokenLifeMillis) {
            tokens.remove(token);
            return error(704, "Token expired or not valid");
        }
        if (!given.resId.equals(resId)) {
            return error(705, "Token not valid for restaurant " + resId);
        }
        BigDecimal limit = cards.get(card);
        BigDecimal sum = new BigDecimal(amount);
        if (limit == null) {
            return error(710, "Card not found");
        }
        if (p[0].equals("GetMoneycardDebitLimit")) {
            return reply("<Data><a:Limit>" + money(limit) + "</a:Limit></Data>");
        }
        if (sum.signum() <= 0) {
            return error(711, "Invalid amount");
        }
        boolean debit = p[0].equals("DebitMoneycard");
        if (debit && sum.compareTo(limit) > 0) {
            return error(712, "Amount exceeds the card limit of " + money(limit));
        }
        if (!debit && sum.compareTo(debited(card, resId)) > 0) {
            return error(713, "Refund exceeds what was debited: " + money(debited(card, resId)));
        }
        cards.put(card, debit ? limit.subtract(sum) : limit.add(sum));
        Order order = new Order();
        order.type = debit ? "debit" : "refund";
        order.vendor = p[1];
        order.resId = resId;
        order.card = card;
        order.amount = sum;
        orders.add(order);
        return reply("<Data><TransactionId>" + orders.size() + "</TransactionId>"
                + (debit ? "<DebitLimitSum>" + money(limit) + "</DebitLimitSum>"
                        : "<a:Limit>" + money(cards.get(card)) + "</a:Limit>") + "</Data>");
    }

    /** Debits less refunds of the card at the restaurant. */
    private BigDecimal debited(String card, String resId) {
        BigDecimal total = BigDecimal.ZERO;
        for (Order order : orders) {
            if (order.card.equals(card) && order.resId.equals(resId)) {
                total = order.type.equals("debit") ? total.add(order.amount) : total.subtract(order.amount);
            }
        }
        return total;
    }

    private Response admin(String path, Hashtable<String, String> query) {
        if (path.equals("/admin/account")) {
            addAccount(query.get("user"), query.get("password"), query.get("resId"));
        } else if (path.equals("/admin/card")) {
            addCard(query.get("number"), query.get("limit"));
        } else if (path.equals("/admin/tokens")) {
            setTokenLifeMillis((long) (Double.parseDouble(query.get("minutes")) * 60000));
        }
        StringBuilder text = new StringBuilder("token life " + tokenLifeMillis / 60000.0 + " minutes\n");
        accounts.forEach((user, a) -> text.append("account " + user + " restaurant " + a[1] + "\n"));
        cards.forEach((number, limit) -> text.append("card " + number + " limit " + money(limit) + "\n"));
        orders.forEach(o -> text.append(o.type + " vendor " + o.vendor + " restaurant " + o.resId + " card " + o.card
                + " amount " + money(o.amount) + "\n"));
        return new Response(200, "text/plain", text.toString());
    }

    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static Response reply(String fields) {
        return new Response(200, "application/xml", "<Response xmlns:a=\"urn:10bis:reshome\">" + fields
                + "<Success>true</Success></Response>");
    }

    private static Response error(int code, String description) {
        return new Response(200, "application/xml", "<Response xmlns:a=\"urn:10bis:reshome\"><Errors><a:Error>"
                + "<a:ErrorCode>" + code + "</a:ErrorCode><a:ErrorDesc>" + description + "</a:ErrorDesc></a:Error>"
                + "</Errors><Success>false</Success></Response>");
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = new TenbisCardStandIn().start(Integer.parseInt(args[0]), true, args.length > 1 ? args[1] : ".");
        System.out.println("Tenbis card stand-in on https://127.0.0.1:" + standIn.getPort() + PATH);
    }
}

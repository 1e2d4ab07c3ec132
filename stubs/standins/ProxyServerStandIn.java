// Stand-in for the remote-access proxy server that QuameNix.WebSocketProxyClient connects to over WS (the server's
// Settings ProxyServerUri). It turns each request it is given (method, path, body, form parameters) into a
// ProxyServerIncomingRequest with a new hash, sends it to the connected server and pairs the JSON answer
// ({"hash","data","type"}) with the request by its hash.
package standins;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;
import org.java_websocket.WebSocket;
import org.json.JSONObject;

public class ProxyServerStandIn extends WebSocketStandIn {
    private final Hashtable<String, String> requests = new Hashtable<String, String>();
    private final Hashtable<String, JSONObject> answers = new Hashtable<String, JSONObject>();
    private int lastHash = 0;

    public ProxyServerStandIn(int port) {
        super(port);
    }

    public void onMessage(WebSocket server, String message) {
        JSONObject answer = new JSONObject(message);
        String hash = answer.optString("hash");
        System.out.println("answer to " + requests.getOrDefault(hash, "unknown request " + hash) + ": " + message);
        synchronized (answers) {
            answers.put(hash, answer);
            answers.notifyAll();
        }
    }

    /** Sends the request to every connected server; returns its hash. */
    public synchronized String request(String method, String path, String body, Map<String, String> parameters) {
        String hash = "r" + ++lastHash;
        StringBuilder xml = new StringBuilder("<ProxyServerIncomingRequest><requestHash>" + hash + "</requestHash><method>"
                + method + "</method><body>" + body + "</body><data>" + path + "</data><postParameters>");
        parameters.forEach((key, value) -> xml.append("<parameter><key>" + key + "</key><value>" + value + "</value></parameter>"));
        xml.append("</postParameters></ProxyServerIncomingRequest>");
        requests.put(hash, method + " " + path);
        broadcast(xml.toString());
        return hash;
    }

    /** Waits up to the seconds for the answer to the request with that hash; null when none came. */
    public JSONObject answer(String hash, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (answers) {
            while (!answers.containsKey(hash) && System.currentTimeMillis() < end) {
                answers.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return answers.get(hash);
        }
    }

    /**
     * Usage: ProxyServerStandIn port. Serves ws://127.0.0.1:port/; commands from standard input: GET PATH,
     * POST PATH [name=value&...] (form parameters), BODY METHOD PATH TEXT (a request with that body), quit.
     */
    public static void main(String[] args) throws Exception {
        ProxyServerStandIn proxy = new ProxyServerStandIn(Integer.parseInt(args[0]));
        proxy.begin();
        String commands = "Commands: GET PATH | POST PATH [name=value&...] | BODY METHOD PATH TEXT | quit";
        System.out.println("Proxy server stand-in at ws://127.0.0.1:" + args[0]);
        System.out.println(commands);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("quit")) {
                proxy.stop();
                return;
            } else if (words.length >= 2 && (words[0].equals("GET") || words[0].equals("POST"))) {
                Hashtable<String, String> parameters = StandIn.parseQuery(words.length > 2 ? words[2] : "");
                System.out.println("sent as " + proxy.request(words[0], words[1], "", parameters));
            } else if (words.length == 3 && words[0].equals("BODY") && words[2].contains(" ")) {
                String[] rest = words[2].split(" ", 2);
                System.out.println("sent as " + proxy.request(words[1], rest[0], rest[1], new Hashtable<String, String>()));
            } else if (!words[0].isEmpty()) {
                System.out.println(commands);
            }
        }
    }
}

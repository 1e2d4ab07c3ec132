// Stand-in for the vendor's cloud host (AccuServerCloud) that AlleLix.AccuServerHostConnector connects to over WSS at
// <Uri>/<serial number>/<machine id>, with the localhost certificate of server.jks. It sends the server the cloud's
// XML requests (<Request>Name</Request>...), shows and keeps what each server answers (client info, pairing codes,
// code checks) and validates with the last pairing code a server gave it.
package standins;

import AccuServerBase.Utility;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import org.java_websocket.WebSocket;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

public class CloudHostStandIn extends WebSocketStandIn {
    /** What each server answered last, by "<path> <Request>"; the pairing code a server gave, by path. */
    final Hashtable<String, String> answers = new Hashtable<String, String>();
    final Hashtable<String, String> connectCodes = new Hashtable<String, String>();
    private final Vector<String> received = new Vector<String>();

    public CloudHostStandIn(int port, String keystoreFolder) throws Exception {
        super(port);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(StandIn.sslContext(keystoreFolder)));
    }

    public void onMessage(WebSocket server, String message) {
        String path = server.getResourceDescriptor();
        String request = Utility.getElement("Request", message);
        System.out.println("server at " + path + " says: " + message);
        answers.put(path + " " + request, message);
        if (request.equals("RequestClientConnectCode")) {
            connectCodes.put(path, Utility.getElement("ConnectCode", message));
        }
        synchronized (received) {
            received.add(message);
            received.notifyAll();
        }
    }

    /** Sends the request to every connected server; the number of servers it went to. */
    public int send(String request) {
        int sent = 0;
        for (WebSocket server : getConnections()) {
            server.send(request);
            sent++;
        }
        return sent;
    }

    /** Sends ValidateClientConnectCode with the code, or with the last code a server gave when code is null. */
    public int validate(String code) {
        int sent = 0;
        for (WebSocket server : getConnections()) {
            String entered = code != null ? code : connectCodes.getOrDefault(server.getResourceDescriptor(), "");
            server.send("<Request>ValidateClientConnectCode</Request><EnteredCode>" + entered + "</EnteredCode>");
            sent++;
        }
        return sent;
    }

    /** Waits up to the seconds for the next message a server sends with that Request name, taking it. */
    public String waitFor(String request, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (received) {
            while (true) {
                for (String message : received) {
                    if (Utility.getElement("Request", message).equals(request)) {
                        received.remove(message);
                        return message;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** Waits up to the seconds until the number of connected servers is count. */
    public boolean awaitConnections(int count, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (getConnections().size() != count) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    static final String COMMANDS = "Commands: info | code | validate [CODE] | pong | refuse | disable | delay | send XML | list | quit";

    /**
     * Usage: CloudHostStandIn port [keystore folder, default .]. Serves wss://127.0.0.1:port/; commands from standard
     * input go to every connected server: info (GetClientInfo), code (RequestClientConnectCode), validate [CODE]
     * (ValidateClientConnectCode, by default with the code the server gave), pong (PingResponse), refuse (Refused),
     * disable (Disabled), delay (HostDelay), send XML (any request, e.g. send <Request>SyncedOrders</Request>...).
     */
    public static void main(String[] args) throws Exception {
        CloudHostStandIn cloud = new CloudHostStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : ".");
        cloud.begin();
        System.out.println("Cloud host stand-in at wss://127.0.0.1:" + args[0]);
        System.out.println(COMMANDS);
        Hashtable<String, String> requests = new Hashtable<String, String>();
        requests.put("info", "GetClientInfo");
        requests.put("code", "RequestClientConnectCode");
        requests.put("pong", "PingResponse");
        requests.put("refuse", "Refused");
        requests.put("disable", "Disabled");
        requests.put("delay", "HostDelay");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+", 2);
            int sent = -1;
            if (words[0].equals("quit")) {
                cloud.stop();
                return;
            } else if (requests.containsKey(words[0])) {
                sent = cloud.send("<Request>" + requests.get(words[0]) + "</Request>");
            } else if (words[0].equals("validate")) {
                sent = cloud.validate(words.length > 1 ? words[1] : null);
            } else if (words[0].equals("send") && words.length > 1) {
                sent = cloud.send(words[1]);
            } else if (words[0].equals("list")) {
                cloud.getConnections().forEach(server -> System.out.println("connected: " + server.getResourceDescriptor()));
                cloud.answers.forEach((key, answer) -> System.out.println(key + ": " + answer));
            } else if (!words[0].isEmpty()) {
                System.out.println(COMMANDS);
            }
            if (sent >= 0) {
                System.out.println("sent to " + sent + " server(s)");
            }
        }
    }
}

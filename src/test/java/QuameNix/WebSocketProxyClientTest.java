/*
 * Starts one server core whose settings point its proxy client at a local proxy, sends requests
 * through that proxy, and checks the JSON answers that come back. start writes the configuration,
 * starts the core and seeds one user and one POS station, which the first test needs for its login
 * and station list. relay is the only path the first two tests use: it hands a request to the
 * proxy and waits for the answer that carries the same key. The third test builds its own client
 * and feeds it a message directly.
 */
package QuameNix;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import POSDataObjects.POSDataContainer;
import POSDataObjects.User;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standins.ProxyServerStandIn;

/** Requests of the proxy stand-in relayed by the core's proxy client (Settings ProxyServerUri) to the core's web server. */
class WebSocketProxyClientTest {
    static final ServerCore core = new ServerCore();
    static final ProxyServerStandIn proxy = new ProxyServerStandIn(0);

    @BeforeAll
    static void start() throws Exception {
        // The proxy must be running first so that getPort gives the port the settings line names.
        proxy.begin();
        int webPort;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the web
        // server module can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            webPort = socket.getLocalPort();
        }
        // Deleting the file means the data module starts on a new database for each run.
        new File("proxy-test.accdb").delete();
        Utility.writeXml(ServerCore.CONFIG_FILE, "<Settings Country=US ProxyServerUri=ws://127.0.0.1:" + proxy.getPort() + "></Settings>\r\n"
                + "<Module dbDriver=Standard MsAccessPath=proxy-test.accdb>AccuServerDataAccess.POSDataAccess</Module>\r\n"
                + "<Module Port=" + webPort + " Secure=false>QuameNix.AccuServerWebServer</Module>\r\n");
        core.startServer();
        User user = new User();
        user.id = "U1";
        user.password = "pw1";
        user.access = 64;
        POSDataContainer users = new POSDataContainer();
        users.add(user);
        // U1 with password pw1 is the account the first test logs in with.
        core.updateUsers(users);
        Hashtable<String, String> stations = new Hashtable<String, String>();
        stations.put("S1", "Front");
        // S1 named Front is the single station getPOSStations is expected to return.
        core.updatePOSStations(stations);
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.stop();
    }

    static JSONObject relay(String method, String path, String body, Map<String, String> parameters) throws Exception {
        // request returns the key of the relayed request, the same kind of key as the requestHash
        // the third test sends. answer waits for the reply under that key, giving up after 10.
        return proxy.answer(proxy.request(method, path, body, parameters), 10);
    }

    @Test
    void aPostAndAGetAreRelayedToTheWebServerAndComeBackAsJsonWithThePage() throws Exception {
        // Only the password is sent, as a parameter; the answer's data is itself JSON text holding
        // the session token.
        JSONObject login = relay("POST", "/login", "", Map.of("password", "pw1"));
        assertEquals("text", login.getString("type"));
        String token = new JSONObject(login.getString("data")).getString("token");

        JSONObject stations = relay("POST", "/getPOSStations", "token=" + token, Map.of());
        // Spaces are dropped so the check does not depend on how the server formats its JSON.
        assertEquals("[{\"name\":\"Front\",\"id\":\"S1\"}]", stations.getString("data").replace(" ", ""));
        // A relayed GET reaches the web server without its query string, so without the session token.
        JSONObject get = relay("GET", "/getPOSStations?token=" + token, "", Map.of());
        assertEquals("{\"success\":false,\"error\":\"Invalid session\"}", get.getString("data"));
    }

    @Test
    void anUnknownPathComesBackEmptyAndAnImageAsAStaticFile() throws Exception {
        // A path the web server has nothing for still yields an answer, with text type and empty
        // data.
        JSONObject missing = relay("GET", "/nothing/here", "", Map.of());
        assertEquals("", missing.getString("data"));
        assertEquals("text", missing.getString("type"));

        // The zero and 0xff bytes make the check fail unless binary data survives the base64 round
        // trip intact.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        // The request path /images/logo.png is answered from this file under AccuServerHtmlNew.
        Files.createDirectories(Paths.get("AccuServerHtmlNew/images"));
        Files.write(Paths.get("AccuServerHtmlNew/images/logo.png"), image);
        JSONObject file = relay("GET", "/images/logo.png", "", Map.of());
        assertEquals("static_file", file.getString("type"));
        assertArrayEquals(image, Base64.getDecoder().decode(file.getString("data")));
    }

    @Test
    void aRequestTheWebServerCannotAnswerStillGetsAnEmptyAnswer() throws Exception {
        WebSocketProxyClient client = new WebSocketProxyClient(new URI("ws://127.0.0.1:" + proxy.getPort()), core);
        // Nothing listens on this port once the socket is closed, so the web server call cannot
        // succeed.
        try (ServerSocket closed = new ServerSocket(0)) {
            client.setPort(closed.getLocalPort());
        }
        // The requestHash "unanswered" is the key the proxy files the answer under.
        client.onMessage("<ProxyServerIncomingRequest><requestHash>unanswered</requestHash><method>GET</method>"
                + "<data>/getPOSStations</data></ProxyServerIncomingRequest>");
        assertEquals("", proxy.answer("unanswered", 10).getString("data"));
    }
}

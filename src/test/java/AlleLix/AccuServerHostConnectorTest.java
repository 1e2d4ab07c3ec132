/*
 * Tests AccuServerHostConnector over a TLS WebSocket link to a local CloudHostStandIn server, with
 * each request answered through ServerCore. Setup writes the keystores into the working directory
 * and starts one shared core with an IL config. A test that needs a link creates the cloud server,
 * points the connector at it and waits for the connection, and the AfterEach method stops it.
 * Other tests use the core's reply mailbox and connect codes with no link at all.
 */
package AlleLix;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Vector;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standins.CloudHostStandIn;
import standins.StandIn;

/** The cloud host's requests through the connector, HostRequestHandler and the core, against the cloud stand-in. */
class AccuServerHostConnectorTest {
    /**
     * Shared by every test, together with machineId, which is worked out once at setup.
     */
    static final ServerCore core = new ServerCore();
    static String machineId;
    CloudHostStandIn cloud;
    /**
     * JUnit makes a new test instance for each method, so each test starts with a fresh connector.
     */
    AccuServerHostConnector connector = new AccuServerHostConnector();

    @BeforeAll
    static void start() throws Exception {
        // The keystores must exist before any TLS link is made, and one test later reads
        // keystore.jks from here.
        StandIn.makeKeystores(".");
        Utility.writeXml(ServerCore.CONFIG_FILE, "<Settings Country=IL></Settings>\r\n");
        core.startServer();
        // The machine id is the creation time of the folder env WINDIR names; here the test home stands for it.
        machineId = "" + Files.readAttributes(Paths.get("."), BasicFileAttributes.class).creationTime().toMillis();
    }

    /**
     * Connects as the connector's start thread would once core.isRegistered() (false in this build) let it: it takes
     * the serial number and machine id and calls startHostWebSocketClient().
     */
    void connect() throws Exception {
        // A test that set up its own cloud server keeps it. Otherwise port 0 lets the system
        // choose a free port, which getPort then reports.
        if (cloud == null) {
            cloud = new CloudHostStandIn(0, ".");
        }
        cloud.begin();
        connector.core = core;
        connector.webSocketUri = "wss://127.0.0.1:" + cloud.getPort();
        connector.serialNumber = core.getSerialNumber();
        connector.machineId = machineId;
        connector.startHostWebSocketClient();
        assertTrue(cloud.awaitConnections(1, 10));
    }

    @AfterEach
    void stop() throws Exception {
        if (cloud != null) {
            cloud.stop();
        }
    }

    /** Waits until both ends saw the link close: the stand-in lists no connection and the connector's onClose ran. */
    void awaitClosed() throws InterruptedException {
        assertTrue(cloud.awaitConnections(0, 10));
        // Polls up to 100 × 100 ms for the connector's onClose to clear connected.
        for (int i = 0; i < 100 && connector.connected; i++) {
            Thread.sleep(100);
        }
        assertFalse(connector.connected);
    }

    /**
     * Replies are stored as they arrive from the link, so this polls up to 50 × 100 ms. Taking a
     * reply removes it.
     */
    static String hostReply(String name) throws InterruptedException {
        String reply = core.getHostReply(name);
        for (int i = 0; i < 50 && reply == null; i++) {
            Thread.sleep(100);
            reply = core.getHostReply(name);
        }
        return reply;
    }

    @Test
    void theCloudsRequestsAreAnsweredThroughTheCoreAndRefusedStopsTheRetries() throws Exception {
        connect();
        cloud.send("<Request>GetClientInfo</Request>");
        // The reply holds an empty serial number and site name, the machine id, and Country IL
        // from the settings.
        assertEquals("<Request>UpdateClientInfo</Request><SerialNumber></SerialNumber><MachineId>" + machineId
                + "</MachineId><Version>1.0</Version><Country>IL</Country><SiteName></SiteName>", cloud.waitFor("UpdateClientInfo", 10));

        cloud.send("<Request>RequestClientConnectCode</Request>");
        String code = Utility.getElement("ConnectCode", cloud.waitFor("RequestClientConnectCode", 10));
        // The connect code is six digits; the cloud's check comes back true for the issued code
        // and false for "12345X".
        assertTrue(code.matches("\\d{6}"), code);
        cloud.validate(null);
        assertEquals("<Request>ValidateClientConnectCode</Request><SerialNumber></SerialNumber><IsValid>true</IsValid>",
                cloud.waitFor("ValidateClientConnectCode", 10));
        cloud.validate("12345X");
        assertEquals("false", Utility.getElement("IsValid", cloud.waitFor("ValidateClientConnectCode", 10)));

        String synced = "<Request>SyncedOrders</Request><Orders>3</Orders>";
        cloud.send(synced);
        // SyncedOrders gets no answer to the cloud; it is stored whole in the core's mailbox under
        // its request name.
        assertEquals(synced, hostReply("SyncedOrders"));

        cloud.send("<Request>Refused</Request>");
        awaitClosed();
        // "Refused" closes the link and sets disableRetry.
        assertTrue(connector.disableRetry);
    }

    @Test
    void theReplyMailboxKeepsEachReplyByNameUntilTakenAndPassesHostConnectionValuesToTheConnector() {
        Vector<String> sent = new Vector<String>();
        // The host connector here is a consumer that collects values. Only the
        // HostConnectionDisabled value is expected to reach it.
        core.setHostConnector(sent::add);
        core.setHostReply("SyncedItems-3", "<Request>SyncedItems</Request><SyncedItemsSegment>3</SyncedItemsSegment>");
        core.setHostReply("Disabled", "HostConnectionDisabled");
        assertEquals("<Request>SyncedItems</Request><SyncedItemsSegment>3</SyncedItemsSegment>", core.getHostReply("SyncedItems-3"));
        // A reply can be taken only once; asking again gives null.
        assertNull(core.getHostReply("SyncedItems-3"));
        assertEquals("HostConnectionDisabled", core.getHostReply("Disabled"));
        assertEquals(java.util.List.of("HostConnectionDisabled"), sent);
    }

    @Test
    void aConnectCodeIsValidUntilTheNextOneIsMade() {
        ServerCore fresh = new ServerCore();
        // Before any code is made, "" is not accepted.
        assertFalse(fresh.validateClientConnectCode(""));
        String first = fresh.generateClientConnectCode();
        assertTrue(fresh.validateClientConnectCode(first));
        String second = fresh.generateClientConnectCode();
        // Making a new code drops the old one; the assertion allows for the two random codes
        // happening to be equal.
        assertEquals(first.equals(second), fresh.validateClientConnectCode(first));
        assertTrue(fresh.validateClientConnectCode(second));
    }

    @Test
    void hostDelayClosesTheLinkAndHoldsTheRetries() throws Exception {
        connect();
        cloud.send("<Request>HostDelay</Request>");
        awaitClosed();
        assertTrue(connector.delayRetry);
        // While delayRetry is set, a new start call does not connect, and the cloud sees no
        // connection.
        connector.startHostWebSocketClient();
        assertFalse(connector.connected);
        assertEquals(0, cloud.getConnections().size());
    }

    @Test
    void aCloudThatAsksForAClientCertificateGetsTheOneInKeystoreJks() throws Exception {
        // The server's TLS context is built from keystore.jks with client authentication required,
        // so the connector must present a certificate from the same store. The preemptive 30 s
        // timeout fails the test if the handshake hangs instead of letting it run on.
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(new FileInputStream("keystore.jks"), "abouttime".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, "abouttime".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("SunX509");
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLParameters parameters = context.getDefaultSSLParameters();
        parameters.setNeedClientAuth(true);
        cloud = new CloudHostStandIn(0, ".");
        cloud.setWebSocketFactory(new SSLParametersWebSocketServerFactory(context, parameters));
        assertTimeoutPreemptively(Duration.ofSeconds(30), this::connect);
        cloud.send("<Request>Refused</Request>");
        awaitClosed();
    }
}

/*
 * Starts a server core on its own Access database with a Kitchen display module, starts the
 * WebSocket host on it, and drives the host through real TLS clients whose path names the device
 * type and name. Everything the server prints goes to an in-memory monitor. Tests poll the monitor
 * for registration and removal lines, and it is shown when a wait fails. Each client queues every
 * message it receives, so a test either asks and takes the next queued message or polls the queue
 * for a pushed one. The core and host are static and shared by all tests, so a link from one test
 * can still be listed in the next.
 */
package AlleLix;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.net.ssl.SSLSocketFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standins.StandIn;

/** POS, display and payment-terminal clients of the WebSocket host on 41000 (TLS), started as ServerCore starts it. */
class WebSocketHostTest {
    /**
     * Shared by every test; its database is the one the host's POS requests read and write.
     */
    static final ServerCore core = new ServerCore();
    static final WebSocketHost host = new WebSocketHost();
    /**
     * Collects the server's standard output from start() on; await() shows it as the failure
     * message.
     */
    static final ByteArrayOutputStream monitor = new ByteArrayOutputStream();
    /**
     * Kept so stop() can put standard output back.
     */
    static PrintStream out = System.out;

    /**
     * Every incoming text frame lands in replies, whether it answers a request or is pushed by the
     * host.
     */
    static class Client extends WebSocketClient {
        final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();

        /**
         * Only this constructor asserts that the handshake succeeded; the two-argument one may end
         * up refused.
         */
        Client(String path) throws Exception {
            this(path, "127.0.0.1");
            assertTrue(isOpen());
        }

        /** A client from that local address. */
        Client(String path, String from) throws Exception {
            super(new URI("wss://localhost:41000" + path));
            // The socket is bound before connecting, with port 0 so the system picks a free port,
            // so the host sees the link coming from the given address.
            Socket socket = SSLSocketFactory.getDefault().createSocket();
            socket.bind(new InetSocketAddress(from, 0));
            setSocket(socket);
            // Waits up to 10 s; a refused or timed-out handshake does not throw here, so callers
            // check isOpen or isClosed.
            connectBlocking(10, TimeUnit.SECONDS);
        }

        /**
         * Returns the next queued message, which is not necessarily the answer to this request if
         * something was pushed first; null after 10 s or on interrupt.
         */
        String ask(String request) {
            send(request);
            try {
                return replies.poll(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }

        public void onOpen(ServerHandshake handshake) {
        }

        public void onMessage(String message) {
            replies.add(message);
        }

        public void onClose(int code, String reason, boolean remote) {
        }

        public void onError(Exception e) {
        }
    }

    @BeforeAll
    static void start() throws Exception {
        StandIn.makeKeystores(".");
        new File("websocket-test.accdb").delete();
        Utility.writeXml(ServerCore.CONFIG_FILE, "<Settings Country=US></Settings>\r\n"
                + "<Module dbDriver=Standard MsAccessPath=websocket-test.accdb>AccuServerDataAccess.POSDataAccess</Module>\r\n"
                + "<Module Name=Kitchen>Outputs.ClientOrderPrinter</Module>\r\n");
        // Redirected before startServer so the start-up lines are captured too; autoflush makes
        // each println visible to monitor.toString at once.
        System.setOut(new PrintStream(monitor, true));
        core.startServer();
        // Literals are the POS's: read from the database when its module starts again.
        core.getDatabaseConnection().createStatement().execute("INSERT INTO literals ([key], [text]) VALUES ('Tip', 'Pourboire')");
        // The restart makes the POS module read the literal just inserted, which the GetLiterals
        // test expects back.
        core.restartAccuServer();
        host.initialize(core, new Hashtable());
        // initialize returns before the listener is up, so this waits until a plain TCP connect to
        // 41000 succeeds.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", 41000)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        System.setOut(out);
        host.webSocket.stop();
    }

    /**
     * Up to 100 checks 100 ms apart, about 10 s, then one last check whose failure message is the
     * monitor text.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), monitor::toString);
    }

    /**
     * The exact text the host sends back, including its newlines and two-space indent.
     */
    static String reply(String request, String message) {
        return "<POSServerReply>\n  <Request>" + request + "</Request>\n  <Status>OK</Status>\n  <Message>" + message
                + "</Message>\n</POSServerReply>\n";
    }

    @Test
    void aPosClientGetsLiteralsDisplaysAndOrdersSetsProcessStatusAndPings() throws Exception {
        Order order = new Order();
        LineItem line = new LineItem();
        line.id = 1;
        line.itemId = "BURGER";
        line.quantity = 1;
        line.displayOnRemote = true;
        order.lineItems.add(line);
        // saveOrder returns the saved order's XML; parsing it gives the number the server
        // assigned.
        int number = new Order(core.saveOrder(order.toXml(), "U1", "T1"), true).orderNumber;
        Client pos = new Client("/POS/Till1");

        assertEquals(reply("GetLiterals", "<Literals><Literal><Key>Tip</Key><Text>Pourboire</Text></Literal></Literals>"),
                pos.ask("<Action>GetLiterals</Action>"));
        assertEquals(reply("GetRemoteDisplays", "<DisplayPrinter><DisplayName>Kitchen</DisplayName></DisplayPrinter>"),
                pos.ask("<Action>GetRemoteDisplays</Action>"));
        String getOrders = "<Action>GetRemoteOrders</Action><DisplayName>Kitchen</DisplayName>";
        String orders = Utility.getElement("Message", pos.ask(getOrders));
        assertEquals(number, new Order(Utility.getElement("DisplayOrder", orders), true).orderNumber);
        // A freshly saved order has no process status yet, so the element is empty.
        assertEquals("", Utility.getElement("ProcessStatus", orders));

        pos.send("<Action>UpdateOrderProcessStatus</Action><OrderNumber>" + number + "</OrderNumber><ProcessStatus>Cooking</ProcessStatus>");
        pos.send("<Action>UpdateLineItemProcessStatus</Action><OrderNumber>" + number
                + "</OrderNumber><LineNumber>one</LineNumber><ProcessStatus>Bumped</ProcessStatus>");
        pos.send("<Action>UpdateLineItemProcessStatus</Action><OrderNumber>" + number
                + "</OrderNumber><LineNumber>1</LineNumber><ProcessStatus>Ready</ProcessStatus>");
        await(() -> pos.ask(getOrders).contains("<DisplayOrder><DisplayName>Kitchen</DisplayName><ProcessStatus>Cooking</ProcessStatus>"
                + "<LineProcessStatus><LineId>1</LineId><ProcessStatus>Ready</ProcessStatus></LineProcessStatus>"));
        assertEquals(reply("PingResponse", "PingResponse"), pos.ask("<Action>Ping</Action>"));
        pos.closeBlocking();
    }

    @Test
    void allPOSMessagesReachEveryPOSClientAndAPaymentTerminalIsRegisteredUntilItsLinkCloses() throws Exception {
        // POS and POS_MOBILE paths are both POS clients; the payment terminal path is not.
        Client posA = new Client("/POS/A"), posB = new Client("/POS_MOBILE/B"), terminal = new Client("/PAYMENT_TERMINAL/T7");
        // Counted by path: a link the other test closed can stay listed (a Java-WebSocket TLS close race).
        await(() -> host.webSocket.getConnections().stream()
                .filter(link -> link.getResourceDescriptor().matches("/(POS/A|POS_MOBILE/B|PAYMENT_TERMINAL/T7)")).count() == 3);
        host.sendAllPOSMessage("Closing at 10");
        assertEquals(reply("ShowMessage", "Closing at 10"), posA.replies.poll(10, TimeUnit.SECONDS));
        assertEquals(reply("ShowMessage", "Closing at 10"), posB.replies.poll(10, TimeUnit.SECONDS));
        // The terminal must get nothing: a one-second wait that returns null.
        assertNull(terminal.replies.poll(1, TimeUnit.SECONDS));

        terminal.send("<Action>RegisterEMVTerminal</Action><TerminalId>T7</TerminalId>");
        // Registration and removal are checked only through the monitor lines they print, with the
        // client's address.
        await(() -> monitor.toString().contains("EMV terminal T7 registered at 127.0.0.1"));
        terminal.closeBlocking();
        await(() -> monitor.toString().contains("EMV terminal T7 at 127.0.0.1 removed"));
        posA.closeBlocking();
        posB.closeBlocking();
    }

    @Test
    void aLiveDevicesNameIsNotTakenFromAnotherAddressAndItsReconnectKeepsTheNameAndTheTerminal() throws Exception {
        // The second link claims the live name T8 from another address; the host is expected to
        // close it, and this constructor does not assert open.
        Client terminal = new Client("/PAYMENT_TERMINAL/T8"), other = new Client("/PAYMENT_TERMINAL/T8", "127.0.0.2");
        await(other::isClosed);
        // T8 still reaches the first link, so the name was not taken over.
        host.sendMessage("T8", "Push", "one", "OK");
        assertEquals(reply("Push", "one"), terminal.replies.poll(10, TimeUnit.SECONDS));

        // From the same address the reconnect is accepted and takes over the name and terminal.
        Client again = new Client("/PAYMENT_TERMINAL/T8");
        again.send("<Action>RegisterEMVTerminal</Action><TerminalId>T8</TerminalId>");
        await(() -> monitor.toString().contains("EMV terminal T8 registered at 127.0.0.1"));
        terminal.closeBlocking();
        await(() -> monitor.toString().contains("Web Socket Connection Closed for T8"));
        // After the first link closes, the name still routes to the reconnect, and the terminal is
        // not removed.
        host.sendMessage("T8", "Push", "two", "OK");
        assertEquals(reply("Push", "two"), again.replies.poll(10, TimeUnit.SECONDS));
        assertFalse(monitor.toString().contains("EMV terminal T8 at 127.0.0.1 removed"));
        again.closeBlocking();
    }
}

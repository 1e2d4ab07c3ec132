// Stand-in support: the WebSocket server (Java-WebSocket, on 127.0.0.1) that the cloud host and proxy server stand-ins
// run on. It shows each server link that opens or closes; each stand-in keeps its own data and answers what it is sent.
package standins;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public abstract class WebSocketStandIn extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);

    protected WebSocketStandIn(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        // A TLS link that a server closes can stay listed here (a Java-WebSocket race); unanswered pings drop it.
        setConnectionLostTimeout(1);
    }

    /** Starts listening and returns once it does. */
    public void begin() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    public void onStart() {
        started.countDown();
    }

    public void onOpen(WebSocket server, ClientHandshake handshake) {
        System.out.println("server connected at " + server.getResourceDescriptor() + " from " + server.getRemoteSocketAddress());
    }

    public void onClose(WebSocket server, int code, String reason, boolean remote) {
        System.out.println("server at " + server.getResourceDescriptor() + " closed the link (" + code + ")");
    }

    public void onError(WebSocket server, Exception e) {
        System.out.println("error: " + e);
    }
}

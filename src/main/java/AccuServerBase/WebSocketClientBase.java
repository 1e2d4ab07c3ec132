package AccuServerBase;

// A WebSocket client link of the core (the proxy relay).
public interface WebSocketClientBase {
    void send(String message);

    /**
     * The port is set on its own, apart from sending.
     */
    void setPort(int port);
}

package AccuServerBase;

// The WebSocket host the POS stations, displays and payment terminals connect to.
public interface WebSocketHostBase {
    void sendMessage(String displayName, String action, String reply, String status);

    void sendAllPOSMessage(String message);

    void sendAdapterMessage(String integratorMessage);

    /**
     * The reply is looked up by the tag given.
     */
    String waitForReply(String tag);
}

package AccuServerBase;

// The link to the cloud host.
public interface AccuServerHostConnectorBase {
    /**
     * ServerCore.sendToHost passes messages here, including the HostConnection... replies from
     * setHostReply.
     */
    void send(String message);
}

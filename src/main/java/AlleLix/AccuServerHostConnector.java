/*
 * Keeps a TLS WebSocket link from this server to a remote host, reconnecting when it drops.
 * initialize starts a background thread that waits until the core reports registration, a serial
 * number and a device id, then runs the blocking connect loop in startHostWebSocketClient, which
 * registers this object with the core as host connector on success. Each incoming message goes to
 * its own new handler thread. Outgoing messages pass through send, which also turns refused,
 * disabled and delayed notices into retry flags and closes the socket. The flags connected,
 * disableRetry and delayRetry are shared by the caller, the startup thread, the socket callbacks
 * and the one-hour delay thread.
 */
package AlleLix;

import AccuServerBase.AccuServerHostConnectorBase;
import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class AccuServerHostConnector implements ServerObject, AccuServerHostConnectorBase {

    /**
     * Replaced by a new client on every connection attempt, so send and the close calls act on the
     * latest one; null until the first attempt.
     */
    HostWebSocket webSocket = null;
    ServerCore core = null;
    /**
     * Base address, replaced by the "Uri" parameter when one is given; the serial number and
     * machine id are appended as path segments.
     */
    String webSocketUri = "wss://posgateway.example:40000";
    /**
     * Set once by the startup thread before any connection attempt; used in the URI and passed to
     * each request handler.
     */
    String serialNumber = null;
    String machineId = null;
    /**
     * Set by onOpen or after a successful blocking connect, cleared by onClose; the connect and
     * retry loops run while it is false, and send forwards only while it is true.
     */
    boolean connected = false;
    /**
     * Set by a refused or disabled notice and never cleared in this class, so onClose stops
     * reconnecting for the life of this object.
     */
    boolean disableRetry = false;
    /**
     * Set by a delayed notice and cleared an hour later by DelayedConnectionResetThread; while
     * true, startHostWebSocketClient returns at once and onClose only waits in 15-second steps.
     */
    boolean delayRetry = false;

    /**
     * Keeps the core, applies the optional "Uri" parameter and starts the connection on its own
     * thread, so this returns without waiting for registration or the network.
     */
    public void initialize(ServerCore core, Hashtable parameters) {

        this.core = core;

        //  Get Uri Parameter if provided
        String uri = null;
        // Parameters may be null, in which case the default address stays.
        if (parameters != null) {
            uri = (String) parameters.get("Uri");
        }
        if (uri != null) {
            webSocketUri = uri;
        }

        // Start StartHostWebSocketClient Thread
        StartHostWebSocketClient clientThread = new StartHostWebSocketClient(core);
        clientThread.start();
    }

    public void output(String output) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Notices are matched by substring in the order refused, disabled, delayed, so a message
     * containing any of them is consumed here and never forwarded; other messages are sent only
     * while connected and are otherwise dropped.
     */
    public void send(String message) {

        if (message.contains("HostConnectionRefused")) {
            core.input("Disabling Host Connection Retry because Connection was Refused");
            // The flag is set before closing so that onClose, which checks disableRetry, does not
            // start reconnecting.
            disableRetry = true;
            try {
                webSocket.close();
            } catch (Exception e) {
                core.raiseException(e);
            }
        } else if (message.contains("HostConnectionDisabled")) {
            core.input("Deactivating Host Connection Retry because Connection was Disabled");
            disableRetry = true;
            try {
                webSocket.close();
            } catch (Exception e) {
                core.raiseException(e);
            }
        } else if (message.contains("HostConnectionDelayed")) {
            core.input("Delaying Host Connection Retry for 1 hour");
            delayRetry = true;
            // The reset thread starts before the close, so delayRetry is already true when onClose
            // runs and its loop only waits until the hour has passed.
            startDelayedConnectionResetThread();
            try {
                webSocket.close();
            } catch (Exception e) {
                core.raiseException(e);
            }
        } else if (connected) {
            webSocket.send(message);
        }
    }

    /**
     * Uses the creation time of the directory named by the WINDIR environment variable, in epoch
     * milliseconds, as a per-machine id: a creation time of 1234 ms gives "1234". If reading the
     * attributes fails the empty string is returned, which the startup thread treats as not ready.
     */
    private String getServerDeviceId() {

        String deviceId = "";
        String sysdir = System.getenv("WINDIR");
        Path file = Paths.get(sysdir);

        try {
            BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);

            deviceId = "" + attr.creationTime().toMillis();

        } catch (IOException e) {
        }

        return deviceId;
    }

    /**
     * Called from the onClose retry loop; the connection itself uses the serial number and machine
     * id stored at startup.
     */
    public void restartHostWebSocketClient() {

        String thisUri = webSocketUri + "/" + core.getSerialNumber() + "/" + getServerDeviceId();
        startHostWebSocketClient();
    }

    /**
     * Blocks the calling thread until connected, or returns at once while delayRetry is set. Each
     * pass creates a new client, builds a TLSv1.2 context from JKS files in the working directory,
     * connects and waits; each listed exception is only reported through core.input, after which
     * the loop pauses and tries again.
     */
    public void startHostWebSocketClient() {

        if (delayRetry) {
            return;
        }

        while (!connected) {

            try {

                // With serial "A1" and machine id "1234" this gives the base address followed by
                // "/A1/1234".
                String thisUri = webSocketUri + "/" + serialNumber + "/" + machineId;

                //	Start a new WebSocket connection to the AccuServerCloud

                webSocket = new HostWebSocket(new URI(thisUri));

                String STORETYPE = "JKS";
                String STOREPASSWORD = "abouttime";
                String KEYPASSWORD = "abouttime";

                KeyStore trustStore = KeyStore.getInstance(STORETYPE);
                // Both files are read from the user.dir directory; a missing file raises
                // FileNotFoundException, which the IOException branch reports.
                InputStream trustStoreStream = new FileInputStream(System.getProperty("user.dir")
                        + "/truststore.ts");
                InputStream keyStoreStream = new FileInputStream(System.getProperty("user.dir")
                        + "/keystore.jks");
                // The same KeyStore object is first loaded from the key store file to build the
                // key managers, then reloaded below from the trust store file for the trust
                // managers.
                trustStore.load(keyStoreStream, STOREPASSWORD.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory
                        .getDefaultAlgorithm());
                keyManagerFactory.init(trustStore, KEYPASSWORD.toCharArray());
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory
                        .getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);

                // Loading replaces the store's entries, so the second init builds the trust
                // managers from the trust store file's certificates.
                trustStore.load(trustStoreStream, "abouttime".toCharArray());
                trustManagerFactory.init(trustStore);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
                // This also makes the context the process-wide default for HttpsURLConnection, so
                // other HTTPS connections in the JVM use it.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                SSLSocketFactory factory = sslContext.getSocketFactory();
                // Handing the client an unconnected SSL socket makes the WebSocket handshake run
                // over TLS.
                webSocket.setSocket(factory.createSocket());

                // connectBlocking waits for the handshake result; connected is checked again
                // because onOpen also sets it from the client's own thread.
                if (!webSocket.connectBlocking()) {
                    if (!connected) {
                        core.input(String.format("Could not establish connection with the AccuServerCloud on %s", thisUri));
                    }
                } else {
                    connected = true;
                    core.input(String.format("Connected with the AccuServerCloud on %s", thisUri));
                    // The core learns of this connector only here, after a successful blocking
                    // connect.
                    core.setHostConnector(this);
                }

            } catch (java.net.URISyntaxException e) {
                core.input("The given URI for the proxy server is invalid");
            } catch (java.security.KeyStoreException e) {
                core.input("Could not load the key store for a secure connection with the proxy server");
            } catch (java.net.UnknownHostException e) {
                core.input(String.format("Could not establish connection with AccuServerHost on %s", webSocketUri + "/" + serialNumber + "/" + machineId));
            } catch (java.io.IOException e) {
                // getMessage can be null for some IOExceptions.
                if (e.getMessage() != null && e.getMessage().contains("Connection refused: connect")) {
                    // A refused TCP connect arrives as an IOException with this text; any other
                    // IOException, including a missing store file, gets the key store file
                    // message.
                    core.input(String.format("Could not establish connection with AccuServerHost on %s", webSocketUri + "/" + serialNumber + "/" + machineId));
                } else {
                    core.input("Could not load the key store file for a secure connection with the proxy server");
                }
            } catch (java.security.NoSuchAlgorithmException e) {
                core.input("Invalid encryption algorithm for secure connection with the proxy server");
            } catch (java.security.cert.CertificateException e) {
                core.input("Invalid certificate for a secure connection with the proxy server");
            } catch (java.security.UnrecoverableKeyException e) {
                core.input("Unrecoverablel key for a secure connection with the proxy server");
            } catch (java.security.KeyManagementException e) {
                core.input("Unable to load key store management for a secure connection with the proxy server");
            } catch (java.lang.InterruptedException e) {
                // getMessage can be null for an InterruptedException.
                if (e.getMessage() == null || !e.getMessage().contains("Connection refused: connect")) {
                    core.input("Connection with secure proxy server interrupted");
                }
            }

            // One minute between attempts; skipped once connected so the method returns right
            // away.
            if (!connected) {
                core.input("Starting AccuServerHost connection retry");
                try {
                    Thread.sleep(60000);
                } catch (Exception e) {
                    // Do Nothing
                }
            }
        }
    }

    /**
     * Bridges the library's callbacks, which run on the client's threads, to this connector's
     * shared flags and core.
     */
    class HostWebSocket extends WebSocketClient {

        public HostWebSocket(URI serverUri) {
            super(serverUri);
            setConnectionLostTimeout(0);
            // The second call overrides the first, leaving a 300-second lost-connection check
            // interval.
            setConnectionLostTimeout(300);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            connected = true;
            System.out.println("AccuServer on open");
        }

        @Override
        public void onMessage(String message) {
            // A thread per message keeps slow handling off the socket's reading thread, so
            // handlers may run at the same time.
            HostRequestHandler handler = new HostRequestHandler(core, serialNumber, machineId, message);
            handler.start();
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {

            // A client that never opened returns here, so failed attempts inside the connect loop
            // do not start a second retry loop; only losing a live link reaches the retry code.
            if (!connected) {
                return;
            } else {
                connected = false;
            }

            core.disableHostSync();
            core.addToLog("AccuServerHost connection lost");
            // Runs on the closing client's thread until connected or disabled. While delayed it
            // waits 15 seconds per pass; otherwise it makes up to four attempts 15 seconds apart,
            // as time goes 60000, 45000, 30000, 15000, 0.
            while (!connected && !disableRetry) {

                if (delayRetry) {
                    try {
                        Thread.sleep(15000);
                    } catch (Exception e) {
                        // Do Nothing
                    }
                } else {

                    core.addToLog("Retrying AccuServerHost connection every 15 seconds");
                    int time = 60000;
                    try {
                        while (time > 0) {
                            Thread.sleep(15000);
                            time -= 15000;
                            if (!connected && !disableRetry) {
                                // This call blocks until connected unless delayRetry is set, so
                                // the inner loop normally ends after the next check.
                                restartHostWebSocketClient();
                            } else {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Do Nothing
                    }
                }
            }
        }

        @Override
        public void onError(Exception exception) {

            try {

                // UnknownHostException is recognised by class name rather than by message text.
                String exceptionClass = exception.getClass().toString();

                // Each branch logs the cause and then holds this callback thread for one minute. A
                // null message throws here, and the outer catch reports that and still waits a
                // minute.
                if (exception.getMessage().contains("Connection refused")) {
                    core.addToLog(String.format("Could not establish connection with AccuServerHost on %s - Connection refused",
                            webSocketUri + "/" + serialNumber + "/" + machineId));
                    core.addToLog("Retrying AccuServerHost connection in 1 minute");
                    try {
                        Thread.sleep(60000);
                    } catch (Exception e) {
                        // Do Nothing
                    }
                } else if (exception.getMessage().contains("Connection timed out")) {
                    core.addToLog(String.format("Could not establish connection with AccuServerHost on %s - Connection timed out",
                            webSocketUri + "/" + serialNumber + "/" + machineId));
                    core.addToLog("Retrying AccuServerHost connection in 1 minute");
                    try {
                        Thread.sleep(60000);
                    } catch (Exception e) {
                        // Do Nothing
                    }
                } else if (exception.getMessage().contains("Socket closed")) {
                    core.addToLog(String.format("Could not establish connection with AccuServerHost on %s - Socket was already closed",
                            webSocketUri + "/" + serialNumber + "/" + machineId));
                    core.addToLog("Retrying AccuServerHost connection in 1 minute");
                    try {
                        Thread.sleep(60000);
                    } catch (Exception e) {
                        // Do Nothing
                    }
                } else if (exceptionClass.contains("UnknownHostException")) {
                    core.addToLog(String.format("Could not establish connection with AccuServerHost on %s - UnknownHostException",
                            webSocketUri + "/" + serialNumber + "/" + machineId));
                    core.addToLog("Retrying AccuServerHost connection in 1 minute");
                    try {
                        Thread.sleep(60000);
                    } catch (Exception e) {
                        // Do Nothing
                    }
                } else {
                    // Unmatched errors are also passed to core.raiseException before the same
                    // one-minute wait.
                    core.raiseException(exception);
                    core.addToLog("Uncaught AccuPOS Host Exception: " + exception.getMessage());
                    core.addToLog("Retrying AccuServerHost connection in 1 minute");
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        // Do Nothing
                    }
                }
            } catch (Exception e) {
                core.raiseException(e);
                core.addToLog("Uncaught AccuPOS Host Exception: " + e.getMessage());
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e1) {
                    // Do Nothing
                }
            }
        }
    }

    /**
     * Polls the core every 2 seconds once it is registered, until both the serial number and the
     * device id are non-empty, then stores them and runs the blocking connect loop on this thread.
     */
    class StartHostWebSocketClient extends Thread {

        ServerCore core = null;

        public StartHostWebSocketClient(ServerCore core) {
            this.core = core;
        }

        public void run() {

            boolean done = false;
            String serial = "";
            String deviceId = "";

            while (!done) {

                // The continue skips the sleep below, so while unregistered the check repeats
                // immediately.
                if (!core.isRegistered()) {
                    continue;
                }

                serial = core.getSerialNumber();
                deviceId = getServerDeviceId();

                if (!serial.isEmpty() && !deviceId.isEmpty()) {
                    done = true;
                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Do Nothing
                }
            }

            // Written once, before startHostWebSocketClient reads them to build the address.
            serialNumber = serial;
            machineId = deviceId;

            startHostWebSocketClient();
        }
    }

    void startDelayedConnectionResetThread() {
        DelayedConnectionResetThread delayedConnectionResetThread = new DelayedConnectionResetThread();
        delayedConnectionResetThread.start();
    }

    /**
     * Sleeps one hour, 3,600,000 ms, then clears delayRetry so the onClose loop or a later start
     * can reconnect; an interrupt ends the wait early.
     */
    class DelayedConnectionResetThread extends Thread {

        public void run() {
            try {
                Thread.sleep(3600000);
            } catch (Exception e) {
                // Do Nothing
            }
            delayRetry = false;
        }
    }
}

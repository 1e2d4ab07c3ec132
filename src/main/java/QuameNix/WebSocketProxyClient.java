package QuameNix;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import AccuServerBase.WebSocketClientBase;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Vector;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Client of the proxy server. Requests received from the proxy server are relayed
 * to the local web server, and the responses are sent back to the proxy server.
 */
public class WebSocketProxyClient extends WebSocketClient implements WebSocketClientBase
{
    private ServerCore core;
    private int webServerPort = 2147;
    private boolean webServerSecure = false;
    private boolean debug = true;

    /**
     * Constructor of the proxy server client.
     * @param serverUri the uri of the proxy server to connect to.
     * @param core the server core reference.
     */
    public WebSocketProxyClient(URI serverUri, ServerCore core)
    {
        super(serverUri);
        this.core = core;

        if (core.getWebServer() != null)
        {
            webServerPort = core.getWebServer().getPort();
            webServerSecure = core.getWebServer().isSecure();
        }
    }

    /**
     * Notification that we are connected.
     * @param handshakedata the handshake information.
     */
    @Override
    public void onOpen(ServerHandshake handshakedata)
    {
        System.out.println("Connected");
        core.input("Connected to proxy server");
    }

    /**
     * Handle the message from proxy server and relay it to the Web server.
     * @param message the message received from the proxy server.
     */
    @Override
    public void onMessage(String message)
    {
        // The message is expected to wrap a ProxyServerIncomingRequest element holding the hash,
        // method, body, path and POST parameters.
        String request = Utility.getElement("ProxyServerIncomingRequest", message);
        String requestHash = Utility.getElement("requestHash", request);
        String requestMethod = Utility.getElement("method", request);
        String requestBody = Utility.getElement("body", request);
        String path = Utility.getElement("data", request);
        String postParametersString = Utility.getElement("postParameters", request);
        Vector<String> postParametersVector = Utility.getElementList("parameter", postParametersString);
        HashMap<String, String> postParametersHashMap = new HashMap<>();

        for (String postParameter: postParametersVector)
        {
            String key = Utility.getElement("key", postParameter);
            String value = Utility.getElement("value", postParameter);
            postParametersHashMap.put(key, value);
        }

        HttpClient httpClient;

        if (requestBody != null && !requestBody.trim().equals(""))
        {
            httpClient = new HttpClient(core);
            httpClient.withCustomBody(requestBody);
        }
        else
        {
            httpClient = new HttpClient(core);
        }

        String httpClientResponse = "";

        // A ".gz" suffix is removed so the request maps to the uncompressed resource name; for
        // example "app.js.gz" becomes "app.js".
        if (path.toLowerCase().endsWith(".gz") == true)
        {
            path = path.substring(0, path.length() - 3);
        }

        // The extension match runs before the query string is cut, so a static path followed by
        // "?..." is treated as a page request.
        String pattern = "(.*)(.)(png|ico|jpg|jpeg|gif|bmp|woff2|woff|ttf)";
        boolean isStaticFile = path.trim().toLowerCase().matches(pattern);

        try
        {
            if (path.contains("?"))
            {
                path = path.substring(0, path.indexOf("?"));
            }

            if (isStaticFile == false)
            {
                if (path.startsWith("/"))
                {
                    // The leading slash is dropped because the format string below already puts
                    // one after the port.
                    path = path.substring(1);
                }

                String protocol = webServerSecure ? "https" : "http";

                // Only GET and POST are relayed; any other method sends an empty data field.
                if (requestMethod.equalsIgnoreCase("GET"))
                {
                    String thisRequest = String.format("%s://localhost:%s/%s", protocol, webServerPort, path);
                    httpClientResponse = httpClient.get(thisRequest, webServerSecure);
                }
                else if (requestMethod.equalsIgnoreCase("POST"))
                {
                    if (!postParametersHashMap.isEmpty())
                    {
                        httpClient = httpClient.withParameters(postParametersHashMap);
                    }

                    String thisRequest = String.format("%s://localhost:%s/%s", protocol, webServerPort, path);
                    httpClientResponse = httpClient.post(thisRequest, webServerSecure);
                }
            }
            else
            {
                File baseFolder = new File(System.getProperty("user.dir") + "/AccuServerHtmlNew/");
                File file = new File(System.getProperty("user.dir") + "/AccuServerHtmlNew/" + path);

                // Canonical path containment blocks "../" paths from reading files outside the
                // HTML folder.
                if (isInsideFolder(file, baseFolder) && file.exists())
                {
                    try
                    {
                        byte[] response = Utility.getBytesFromFile(file);
                        // Static file bytes go back Base64-encoded so they fit in the JSON text
                        // field.
                        httpClientResponse = getImageResponse(response);
                    }
                    catch (IOException ex)
                    {
                    }
                }
            }

            // The local server's not-found page is turned into empty data for the proxy.
            if (httpClientResponse.toLowerCase().contains("<h1>page not found</h1>"))
            {
                httpClientResponse = "";
            }

            JSONObject responseJson = new JSONObject();
            // The request hash is echoed back so the proxy can pair this response with its pending
            // request.
            responseJson.put("hash", requestHash);
            responseJson.put("data", httpClientResponse);
            responseJson.put("type", isStaticFile ? "static_file" : "text");
            core.sendMessageToProxyServer(responseJson.toString());
        }
        catch (Exception ex)
        {
            // The error is logged and the request still gets an answer with empty data, so the
            // proxy's pending request completes.
            core.raiseException(ex);
            core.sendMessageToProxyServer(new JSONObject().put("hash", requestHash).put("data", "")
                    .put("type", isStaticFile ? "static_file" : "text").toString());
        }

        if (debug)
        {
            // Logged after the reply is sent, and still logged when relaying threw.
            core.input(String.format("Proxy server says: %s %s", requestMethod, path));
        }
    }

    /**
     * Determine whether a file lies within a given folder.
     * @param file the file to check.
     * @param folder the folder that must contain the file.
     * @return true if the file's canonical path is inside the folder.
     */
    private boolean isInsideFolder(File file, File folder)
    {
        try
        {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so a sibling such as "AccuServerHtmlNewX" does not pass as
            // inside, and the folder itself does not count either.
            return filePath.startsWith(folderPath + File.separator);
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Encode to base 64 a given buffer of bytes.
     * @param data the incoming data to encode.
     * @return the encoded data as a Base64 string.
     */
    public String getImageResponse(byte[] data)
    {
        try
        {
            return new String(Base64.encode(data));
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Notification of close to server
     * @param code code identification.
     * @param reason reason given.
     * @param remote is remote.
     */
    @Override
    public void onClose(int code, String reason, boolean remote)
    {
    }

    /**
     * Error message from server.
     * @param ex the exception.
     */
    @Override
    public void onError(Exception ex)
    {
    }

    /**
     * Allow the web server port to differ from the default value.
     * @param port the local web server's listening port number.
     */
    public void setPort(int port)
    {
        webServerPort = port;
    }
}

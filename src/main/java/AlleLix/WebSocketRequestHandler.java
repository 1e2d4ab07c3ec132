/*
 * Handles one text message received over a WebSocket on its own thread. run reads the Action
 * element from the message, matches it case-insensitively, and passes the work to the host's core.
 * For the GetLiterals, GetRemoteDisplays, GetRemoteOrders and Ping actions, the result is wrapped
 * by sendReply in a POSServerReply XML document and sent back to the same client. The
 * status-update, terminal-registration and AdapterResponse actions send no reply, and an action
 * matching no branch is ignored.
 */
package AlleLix;

import AccuServerBase.Utility;

import POSDataObjects.DisplayOrder;
import POSDataObjects.DisplayPrinter;
import POSDataObjects.POSDataContainer;

import org.java_websocket.WebSocket;

public class WebSocketRequestHandler extends Thread {
    WebSocketHost host = null;
    private WebSocket client;
    private String message;

    /**
     * Each instance serves exactly one message; calling start() runs run() on a new thread.
     */
    WebSocketRequestHandler(WebSocketHost host, WebSocket client, String message) {
        this.client = client;
        this.message = message;
        this.host = host;
    }

    public void run() {
        String action = Utility.getElement("Action", message);
        System.out.println("Action " + action);

        if(action.equalsIgnoreCase("GetLiterals")) {
            String literalsXml = host.core.getLiterals();
            sendReply("GetLiterals", literalsXml, "OK");

        } else if (action.equalsIgnoreCase("GetRemoteDisplays")) {
            POSDataContainer remoteDisplays = host.core.getRemoteDisplays();
            String remoteDisplayString = "";
            int numDisplays = 0;

            // A null container is treated like an empty one, so the reply carries an empty
            // Message.
            if(remoteDisplays != null) {
                numDisplays = remoteDisplays.size();
            }

            for(int i = 0; i < numDisplays; i++) {
                // The cast requires every element of the container to be a DisplayPrinter.
                DisplayPrinter thisDisplayPrinter = (DisplayPrinter)remoteDisplays.get(i);
                // Fragments are joined with no separator, so two displays give two XML elements
                // back to back inside Message.
                remoteDisplayString += thisDisplayPrinter.toXml();
            }

            sendReply("GetRemoteDisplays", remoteDisplayString, "OK");

        } else if (action.equalsIgnoreCase("GetRemoteOrders")) {
            // DisplayName selects which display's orders the core returns.
            String displayName = Utility.getElement("DisplayName", message);

            POSDataContainer remoteOrders = host.core.getRemoteDisplayOrders(displayName);
            String remoteOrdersString = "";
            int numOrders = 0;

            if (remoteOrders != null) {
                numOrders = remoteOrders.size();
            }
            for(int i = 0; i < numOrders; i++) {
                DisplayOrder thisDisplayOrder = (DisplayOrder)remoteOrders.get(i);
                remoteOrdersString += thisDisplayOrder.toXml();
            }

            sendReply("GetRemoteOrders", remoteOrdersString, "OK");

        } else if(action.equalsIgnoreCase("UpdateOrderProcessStatus")) {
            int orderNumber = Utility.getIntElement("OrderNumber", message);
            String processStatus = Utility.getElement("ProcessStatus", message);

            // Neither status update sends a reply, so the client gets no confirmation.
            host.core.updateOrderProcessStatus(orderNumber, 0, processStatus);

        } else if(action.equalsIgnoreCase("UpdateLineItemProcessStatus")) {
            int orderNumber = Utility.getIntElement("OrderNumber", message);
            int lineNumber = Utility.getIntElement("LineNumber", message);
            String processStatus = Utility.getElement("ProcessStatus", message);

            host.core.updateLineItemProcessStatus(orderNumber, lineNumber, processStatus);

        } else if(action.equalsIgnoreCase("RegisterEMVTerminal")) {
            String terminalId = Utility.getElement("TerminalId", message);

            // The address comes from the socket's remote end, not from the message, so the
            // terminal is registered under the address it connected from.
            String terminalIpAddress = client.getRemoteSocketAddress().getAddress().getHostAddress();

            System.out.println("RegisterEMVTerminal Terminal ID: " + terminalId + " IP Address: " + terminalIpAddress);
            host.core.logText("RegisterEMVTerminal Terminal ID: " + terminalId + " IP Address: " + terminalIpAddress);

            host.core.registerTerminal(terminalId, terminalIpAddress);

        } else if(action.equalsIgnoreCase("AdapterResponse")) {

            // The core receives the whole raw message and parses its remaining elements itself.
            host.core.processHostAccountingResponse(action, message);

        } else if(action.equalsIgnoreCase("Ping")) {

            // The Request element reads PingResponse rather than echoing Ping.
            sendReply("PingResponse", "PingResponse", "OK");

        }
    }

    /**
     * Send a POSServerReply XML document to the client.
     *
     * @param action
     * @param reply
     * @param status
     */
    public void sendReply(String action, String reply, String status) {
        // Values are inserted without escaping, so reply must already be valid XML content. Any
        // exception from building or sending goes to core.raiseException instead of escaping run.
        try {
            StringBuffer replyXML = new StringBuffer();
            replyXML.append("<POSServerReply>\n");
            replyXML.append("  <Request>" + action + "</Request>\n");
            replyXML.append("  <Status>" + status + "</Status>\n");
            replyXML.append("  <Message>" + reply + "</Message>\n");
            replyXML.append("</POSServerReply>\n");

            client.send(replyXML.toString());

        } catch (Exception e) {
            host.core.raiseException(e);
        }
    }

}

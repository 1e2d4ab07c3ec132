/*
 * Runs the WebSocket server that devices connect to, keeping two tables that onOpen fills: clients
 * maps a client name to its WebSocketClientConnection, and webSockets maps each registered socket
 * back to the same object. Outgoing messages look a client up by name in clients and send on its
 * socket. Each incoming text message starts a new WebSocketRequestHandler thread. onClose finds
 * the closed link through webSockets and removes both of its entries.
 */
package AlleLix;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WebSocketConnector extends WebSocketServer
{
	WebSocketHost host = null;
	/**
	 * Keyed by client name; both tables stay null until the first connection whose path is more
	 * than the root.
	 */
	Hashtable clients = null;
	   
	Hashtable webSockets = null;

	public WebSocketConnector( int port, WebSocketHost host ) 
	{                    
		super( new InetSocketAddress( port ) );  
		this.host = host;		
	}      



	public WebSocketClientConnection getWebSocketClientConnection( WebSocket websocket )
	{
		return (WebSocketClientConnection)webSockets.get(websocket);
	}


	public WebSocketClientConnection getWebSocketClientConnection( String serialNumber )
	{
		return (WebSocketClientConnection)clients.get(serialNumber);
	}


	/**
	 * Logs and returns without sending when the name is unknown or the entry holds no socket.
	 */
	public void sendTo( String deviceId, String message )
	{
		if( clients == null ) return;
		
		WebSocketClientConnection thisConnection = (WebSocketClientConnection)clients.get(deviceId);
		if( thisConnection == null ) { 
			host.core.logText("No AccuPOS Client connection found for " + deviceId); 
			return;
		}
		
		WebSocket clientConnection = thisConnection.websocketConnection;
		if( thisConnection.websocketConnection == null ) { 
			host.core.logText("No AccuPOS Client connection found for " + deviceId); 
			return;
		}
		
		clientConnection.send(message);
	}



	/**
	 * The adapter is the client registered under the name Adapter, meaning a connection whose path
	 * ends in /Adapter.
	 */
	public void sendAdapterMessage(String message)
	{
		if( clients == null ) return;
		
		WebSocketClientConnection thisConnection = (WebSocketClientConnection)clients.get("Adapter");
		if( thisConnection == null ) { 
			host.core.logText("No AccuPOS Client connection found for Accounting Adapter"); 
			return;
		}
		
		WebSocket adapterConnection = thisConnection.websocketConnection;
		if( thisConnection.websocketConnection == null ) { 
			host.core.logText("No AccuPOS Client connection found for Accounting Adapter"); 
			return;
		}
		
		adapterConnection.send(message);
	}

	
	public void forceClose(String serialNumber)
	{
		WebSocketClientConnection thisConnection = (WebSocketClientConnection)clients.get(serialNumber);
		WebSocket clientConnection = thisConnection.websocketConnection;
		clientConnection.close(5);		
	}
	
	  

	/**
	 * Registration comes entirely from the request path. For example, /POS/ABC123 gives type POS
	 * and name ABC123, while /Display1 has no second slash and gives type RDS with name Display1.
	 * A connection to the root path is accepted but never registered, so nothing can be sent to it
	 * by name.
	 */
	@Override              
	public void onOpen( WebSocket clientWebsocketConnection, ClientHandshake handshake ) 
	{                                  
		String clientInfo = "";

		System.out.println("entering on open");
		
		WebSocketClientConnection thisConnection = null;               
		if( handshake.hasFieldValue("Sec-WebSocket-Key") ) {			
			String resourceDescriptor = handshake.getResourceDescriptor();
			handshake.getFieldValue("Sec-WebSocket-Key");
			if( resourceDescriptor != null && !resourceDescriptor.equals("/") ) {
				
				if( clients == null )
					clients = new Hashtable();
				if( webSockets == null )
					webSockets = new Hashtable();

				// path is "/<type>/<name>" or "/<name>" for remote displays
				clientInfo = resourceDescriptor.substring(resourceDescriptor.indexOf("/")+1);
				if( clientInfo != null && !clientInfo.isEmpty() ) {
					thisConnection = new WebSocketClientConnection();	
					
					// Only the first two segments are used, so in /a/b/c the part c is ignored.
					if( clientInfo.contains("/") ) {
						String clientInfoSegments[] = clientInfo.split("/");
						thisConnection.clientName = clientInfoSegments[1];
						thisConnection.clientType = clientInfoSegments[0];
					}
					else {
						thisConnection.clientType = "RDS";
						thisConnection.clientName = clientInfo;
			        }

					// a live device's name is not taken over from another address; the device itself may reconnect
					WebSocketClientConnection liveConnection = (WebSocketClientConnection)clients.get(thisConnection.clientName);
					// A same-named entry from the same address, or one whose socket is no longer
					// open, is replaced by the new link.
					if( liveConnection != null && liveConnection.websocketConnection.isOpen() && !liveConnection.websocketConnection.getRemoteSocketAddress().getAddress().equals(clientWebsocketConnection.getRemoteSocketAddress().getAddress()) ) {
						clientWebsocketConnection.close(CloseFrame.POLICY_VALIDATION, "Client name in use");
						return;
					}
					thisConnection.websocketConnection = clientWebsocketConnection;
					clients.put(thisConnection.clientName, thisConnection );	// put in client devices	
					webSockets.put(thisConnection.websocketConnection, thisConnection ); // map socket to its connection
				}
				System.out.println( "Client "+thisConnection.clientName+"-"+thisConnection.clientType+" connected" );
			}
		}

		System.out.println("exiting on open");
	}  
 
	/**
	 * A socket that was never registered has no entry in webSockets and is otherwise ignored.
	 */
	@Override                  
	public void onClose( WebSocket websocket, int code, String reason, boolean remote ) 
	{        
		System.out.println("closing .....");
		host.core.input("Closing Web Socket Connection");
		WebSocketClientConnection thisConnection = (WebSocketClientConnection)webSockets.get(websocket);
		
		if( thisConnection != null ) {
			host.core.input("Web Socket Connection Closed for "+thisConnection.clientName);
			String serialNumber = thisConnection.clientName;
			// a reconnected device's newer link keeps its name and terminal registration
			if( thisConnection.clientType.compareToIgnoreCase("PAYMENT_TERMINAL") == 0 && clients.get(serialNumber) == thisConnection ) {
				String terminalIpAddress = thisConnection.websocketConnection.getRemoteSocketAddress().getAddress().getHostAddress();
				host.core.removeTerminal( terminalIpAddress );
			}
						
			// The two-argument remove deletes the name only while it still maps to this
			// connection, so a newer link under the same name survives the old link's close.
			clients.remove(serialNumber, thisConnection);
			webSockets.remove(websocket);
		}
	}           
         

	/**
	 * Messages are handled on separate threads, so two messages from one client may be processed
	 * concurrently.
	 */
	@Override                 
	public void onMessage( WebSocket clientWebSocketConnection, String message ) 
	{    	
		System.out.println("entering on message");
		WebSocketRequestHandler handler = new WebSocketRequestHandler(host, clientWebSocketConnection, message);
		handler.start();
	}


	@Override                
	public void onError( WebSocket conn, Exception exception ) 
	{   
		System.out.println("entering on error");
		System.out.println(exception.getMessage()); 
		exception.printStackTrace();
	}             
    
	public void onStart() 
	{                         
		System.out.println( "WebSocketHost Started" );
		host.output("WebSocketHost Started");
	}	  
	
	
	/**
	 * A client counts as POS when its type contains POS (case-sensitive); each match is sent
	 * through sendTo by name.
	 */
	public void sendAllPOSMessage(String message)
	{
		
	
		if( clients == null || clients.isEmpty() ) return;
		
		Iterator clientIterator = clients.entrySet().iterator();
		while( clientIterator.hasNext() ) {
			Map.Entry pair = (Map.Entry)clientIterator.next();
			System.out.println(pair.getKey() + " = " + pair.getValue());
			
			String clientName = (String)pair.getKey();
			WebSocketClientConnection thisClientConnection = (WebSocketClientConnection)pair.getValue();
			
			if( thisClientConnection.clientType.contains("POS") ) {
				sendTo( clientName, message );
			}
		}

	}
	

}

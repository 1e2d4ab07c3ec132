/*
 * Holds the name and type of one connected WebSocket client, together with the socket itself.
 */
package AlleLix;

import AccuServerBase.Utility;

import org.java_websocket.WebSocket;

public class WebSocketClientConnection 
{

	String clientName = "";
	String clientType = "";
	
	/**
	 * Filled in by the connector when the client registers; used to send to this client by name.
	 */
	WebSocket  websocketConnection = null;	
	
	
	public WebSocketClientConnection()
	{
		
	}
	
	public WebSocketClientConnection( String xml )
	{
		clientName = Utility.getElement("ClientName", xml);
		clientType = Utility.getElement("ClientType", xml);
		
	}
	
	
	public String getClientName()
	{
		return clientName;
		
	}
	
	
	public String getClientType()
	{
		return clientType;
		
	}
	
	
}

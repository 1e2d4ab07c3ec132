/*
 * Owns the TLS WebSocket listener on port 41000 and a reply table shared with request handling.
 * initialize runs startup on a separate thread, which creates the WebSocketConnector, sets up the
 * SSL context and starts the listener; until that thread has run, webSocket stays null. Client
 * replies are stored with setReply and taken once through getClientReply, which waitForReply
 * polls. The send methods wrap text in a POSServerReply envelope and route it through the
 * connector to one client by name, to all POS clients, or to the adapter.
 */
package AlleLix;

import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;
import AccuServerBase.WebSocketHostBase;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

public class WebSocketHost implements ServerObject, WebSocketHostBase, AutoCloseable
{

	ServerCore core = null;
	
	WebSocketConnector webSocket = null;

	/**
	 * Created lazily by setReply; each key holds only the latest reply stored under it.
	 */
	Hashtable clientReplies = null;
	
	/**
	 * Returns before the listener is bound, because startup runs on the new thread.
	 */
	public void initialize( ServerCore core, Hashtable parameters ) 
	{
		this.core = core;

		StartWebSocketConnector connectorThread = new StartWebSocketConnector();
		connectorThread.start(); // launches web socket connector thread
			
		core.setWebSocketHost(this);
	}

	
	public void output( String output )
	{
		core.input(output);
	}
	

	public void handleException(Exception e) 
	{
	}


	// A restart stops the listener, so that the next host binds 41000 again.
	public void close() throws InterruptedException
	{
		// The library's stop waits up to the given milliseconds, here 1000, for open connections
		// to close.
		if (webSocket != null)
			webSocket.stop(1000);
	}


	public void startup() 
	{  
		System.out.println("WebSocketHost Starting");
		output("WebSocketHost Starting");

		webSocket = new WebSocketConnector(41000, this);
		webSocket.setReuseAddr(true); // a restart binds 41000 again while the last links are in TIME_WAIT
		
		// Both stores are JKS files in the working directory. If loading either one fails, the
		// exception is printed and start is never reached, so no listener runs.
		try
		{
			KeyStore trustStore = KeyStore.getInstance("JKS");
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			FileInputStream trustStoreStream = new FileInputStream(System.getProperty("user.dir")+"/serverTrustStore.jks");
			trustStore.load(trustStoreStream, "KEYSTORE_PASSWORD".toCharArray());
			trustManagerFactory.init(trustStore);
			
			KeyStore keyStore = KeyStore.getInstance("JKS");
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			FileInputStream keyStoreStream = new FileInputStream(System.getProperty("user.dir")+"/server.jks");
			keyStore.load(keyStoreStream, "KEYSTORE_PASSWORD".toCharArray());
			keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());

			SSLContext sslContext = SSLContext.getInstance( "TLS" );
			sslContext.init( keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null );
					
			webSocket.setWebSocketFactory( new DefaultSSLWebSocketServerFactory( sslContext ) );
					 
			webSocket.start();
			
			// The library's lost-connection check uses this value in seconds.
			webSocket.setConnectionLostTimeout(90);
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	class StartWebSocketConnector extends Thread
	{
		public StartWebSocketConnector()
		{
		}
		
		public void run()
		{
			startup();
		}
	}
	
	
	//*************************************************************
	//returns the given code unchanged
	//*************************************************************
	public String getHash(String code)
	{
		return(code);
	}

	
	//*****************************************************************
	//client reply handling 
	//*****************************************************************
	public String getClientReply( String key )
	{
		// Reading removes the entry, so each stored reply is delivered to one caller only.
		if( clientReplies == null ) return(null);
		String reply = (String)clientReplies.get(key);
		clientReplies.remove(key);
		return( reply );
	}


	public void setReply( String key, String data )
	{
		if( clientReplies == null ) clientReplies = new Hashtable();
		clientReplies.put(key, data);
	}

	
	/**
	 * Polls up to 30 times with a one-second sleep between misses, giving roughly 29 seconds in
	 * all. An empty reply is consumed and counted as a miss. On timeout it returns null, or an
	 * empty string if that was the last value read.
	 */
	public String waitForReply(String tag)
	{
		String reply = "";
		boolean waiting = true;
		int timeout = 30;
				
		do { 
			reply = getClientReply(tag);
			if( reply != null && !reply.isEmpty() ) {
				waiting = false;
			}
			else {
				timeout --;
				if( timeout <= 0 ) 
					waiting = false;
				else {
					// An interrupt is ignored and polling continues.
					try {Thread.sleep(1000); } catch(InterruptedException e) {;}
				}
			}
		} while(waiting);	
		
		return reply;
	}


	
	/**
	 * displayName is the client name the device registered with in the connector; any exception
	 * goes to the core's raiseException.
	 */
	public void sendMessage( String displayName, String action, String reply, String status )
	{
		try
		{
			StringBuffer replyXML = new StringBuffer();
			replyXML.append("<POSServerReply>\n");
			replyXML.append("  <Request>"+action+"</Request>\n");
			replyXML.append("  <Status>"+status+"</Status>\n");
			replyXML.append("  <Message>"+reply+"</Message>\n");
			replyXML.append("</POSServerReply>\n");
			webSocket.sendTo(displayName, replyXML.toString() );
		}
		
		catch(Exception e)
		{
			core.raiseException(e);
		}
		
	
	}


	/**
	 * The text is sent as a ShowMessage request with status OK.
	 */
	public void sendAllPOSMessage(String message)
	{
		try
		{
			StringBuffer replyXML = new StringBuffer();
			replyXML.append("<POSServerReply>\n");
			replyXML.append("  <Request>ShowMessage</Request>\n");
			replyXML.append("  <Status>OK</Status>\n");
			replyXML.append("  <Message>"+message+"</Message>\n");
			replyXML.append("</POSServerReply>\n");
			
			webSocket.sendAllPOSMessage(replyXML.toString());
		}
		
		catch(Exception e)
		{
			core.raiseException(e);
		}
		
	
	}

	
	/**
	 * Only a Message element is sent, with no Request or Status.
	 */
	public void sendAdapterMessage( String integratorMessage )
	{
		try
		{
			StringBuffer replyXML = new StringBuffer();
			replyXML.append("<POSServerReply>\n");
			replyXML.append("  <Message>"+integratorMessage+"</Message>\n");
			replyXML.append("</POSServerReply>\n");
			
			webSocket.sendAdapterMessage(replyXML.toString());
		}
		
		catch(Exception e)
		{
			core.raiseException(e);
		}
		
	
	}
}

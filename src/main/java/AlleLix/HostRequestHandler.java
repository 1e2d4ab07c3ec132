/*
 * Handles one message pushed by the remote host, on its own thread: the text of the Request
 * element names an action, and run compares it case-insensitively against a fixed set of names.
 * Most actions hand the message to the ServerCore through setHostReply under a key, where other
 * core code can collect it; the connection-status and ping actions store a short status string
 * instead and return at once. A few actions answer the host by building an XML request that
 * carries this device's serial number and passing it to core.sendToHost. The accounting,
 * order-notice and sync actions pass the message, or elements taken from it, to core methods.
 */
package AlleLix;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;

//********************************************************************************
//AlleLix: HostRequestHandler
//********************************************************************************
public class HostRequestHandler extends Thread 
{

	/**
	 * Shared server core; every branch of run reports through it, and nothing here works without
	 * it.
	 */
	ServerCore core= null;
	/**
	 * Full XML text of the host's message; branches either forward it whole or pull single
	 * elements out of it.
	 */
	String message  ="";
	/**
	 * Identifiers of this server, copied into each request sent back to the host so the host can
	 * tell which client is answering.
	 */
	String serialNumber = null;
	String machineId = null;
	
	/**
	 * Only stores its arguments; the work happens when the caller starts the thread and run
	 * executes.
	 */
	public HostRequestHandler(ServerCore core, String serialNumber, String machineId, String message)
	{
		this.core = core;
		this.message = message;
		this.serialNumber = serialNumber;
		this.machineId = machineId;
	}
	
	
	public void run()
	{
		// Every later test compares against this one value, so exactly which element is read here
		// decides which branches can fire.
		String action = Utility.getElement( "Request", message );
		System.out.println("Action "+action);

		// The reply carries the serial number, the machine id and the core's cloud info, appended
		// raw after the MachineId element. There is no return here, so the remaining tests still
		// run, but none of their names match.
		if( action.equalsIgnoreCase("GetClientInfo") ) {
			String info = core.getCloudInfo();
			String request = "<Request>UpdateClientInfo</Request><SerialNumber>"+serialNumber+"</SerialNumber><MachineId>"+machineId+"</MachineId>"+info;
			core.sendToHost(request);
		}

		
		// Connection-status actions log the problem, show it through core.input, record a status
		// reply, and return so no later test runs.
		if( action.equalsIgnoreCase("Refused")) {
			this.core.addToLog("AccuServer Host Connection Exception: sync-gateway.example connection refused");
			this.core.input("AccuServer Host Connection Exception: sync-gateway.example connection refused");
			this.core.setHostReply("Refused", "HostConnectionRefused");
			return;
		}
		
		
		if( action.equalsIgnoreCase("Disabled")) {
			this.core.addToLog("AccuServer Host Connection Exception: sync-gateway.example connection disabled");
			this.core.input("AccuServer Host Connection Exception: sync-gateway.example connection disabled");
			this.core.setHostReply("Disabled", "HostConnectionDisabled");
			return;
		}

		// The host's action name is HostDelay, but the reply key stored is Delay, so code waiting
		// on this status must look for Delay.
		if( action.equalsIgnoreCase("HostDelay")) {
			this.core.addToLog("AccuServer Host Connection Exception: sync-gateway.example connection delayed");
			this.core.input("AccuServer Host Connection Exception: sync-gateway.example connection delayed");
			this.core.setHostReply("Delay", "HostConnectionDelayed");
			return;
		}
		
		// Ping answers carry no payload; only the status key and a matching value are stored.
		if( action.equalsIgnoreCase("PingResponse")) {
			this.core.setHostReply("PingResponse", "PingResponse");
			return;
		}

		if( action.equalsIgnoreCase("PingDisable")) {
			this.core.setHostReply("PingDisable", "PingDisable");
			return;
		}

		// The whole message goes to the core, which extracts whatever it needs itself.
		if( action.equalsIgnoreCase("WoltOrderNotice") ) {
			this.core.woltOrderNotice(message);
		}

		
		// From here on, each matched data action stores the complete message under a key equal to
		// the action name, so a waiter receives the raw XML and parses it itself.
		if( action.equalsIgnoreCase("AllLocations") )
			this.core.setHostReply("AllLocations", message);
		if( action.equalsIgnoreCase("Transactions") )
			this.core.setHostReply("Transactions", message);
		if( action.equalsIgnoreCase("ItemTypeSummary") )
			this.core.setHostReply("ItemTypeSummary", message);
		if( action.equalsIgnoreCase("ItemTypes") )
			this.core.setHostReply("ItemTypes", message);
		if( action.equalsIgnoreCase("ItemCategories") )
			this.core.setHostReply("ItemCategories", message);
		if(  action.equalsIgnoreCase("TenderSummary") )
			this.core.setHostReply("TenderSummary", message);
		// SetSyncActive is not stored as a reply; the message goes straight to the core's
		// sync-state setter.
		if( action.equalsIgnoreCase("SetSyncActive") )
			this.core.setHostSyncActive(message);
		if( action.equalsIgnoreCase("SyncedOrders") )
			this.core.setHostReply("SyncedOrders", message);
		if( action.equalsIgnoreCase("SyncedCustomers") )
			this.core.setHostReply("SyncedCustomers", message);
		if( action.equalsIgnoreCase("SyncedEmployees") )
			this.core.setHostReply("SyncedEmployees", message);
		if( action.equalsIgnoreCase("SyncedCompanyInfo") )
			this.core.setHostReply("SyncedCompanyInfo", message);
		if( action.equalsIgnoreCase("SyncedFollowOnItems") )
			this.core.setHostReply("SyncedFollowOnItems", message);
		if( action.equalsIgnoreCase("SyncedUnitOfMeasures") )
			this.core.setHostReply("SyncedUnitOfMeasures", message);
		if( action.equalsIgnoreCase("SyncedItemGroups") )
			this.core.setHostReply("SyncedItemGroups", message);
		if( action.equalsIgnoreCase("SyncedSalePrices") )
			this.core.setHostReply("SyncedSalePrices", message);
		if( action.equalsIgnoreCase("SyncedFlexGroups") )
			this.core.setHostReply("SyncedFlexGroups", message);
		if( action.equalsIgnoreCase("SyncedFlexGroupDetails") )
			this.core.setHostReply("SyncedFlexGroupDetails", message);
		if( action.equalsIgnoreCase("SyncedNoPartialQtys") )
			this.core.setHostReply("SyncedNoPartialQtys", message);
		// The test is a substring match and is case-sensitive, unlike the equalsIgnoreCase tests
		// around it. Replies are keyed per segment, so SyncedItemsSegment 3 is stored as
		// SyncedItems-3, and several segments can wait side by side without overwriting each
		// other.
		if( action.contains("SyncedItems") ) {
			int itemsSegment = Utility.getIntElement( "SyncedItemsSegment", message );
			this.core.setHostReply("SyncedItems-"+itemsSegment, message);
		}
		if( action.equalsIgnoreCase("SyncedFollowOns") )
			this.core.setHostReply("SyncedFollowOns", message);
		if( action.equalsIgnoreCase("SyncedUOMs") )
			this.core.setHostReply("SyncedUOMs", message);
		if( action.equalsIgnoreCase("SyncedItemGroups") )
			this.core.setHostReply("SyncedItemGroups", message);
		if( action.equalsIgnoreCase("SyncedSalePrices") )
			this.core.setHostReply("SyncedSalePrices", message);
		if( action.equalsIgnoreCase("SyncedFlexGroups") )
			this.core.setHostReply("SyncedFlexGroups", message);
		if( action.equalsIgnoreCase("SyncedFlexGroupDetails") )
			this.core.setHostReply("SyncedFlexGroupDetails", message);
		if( action.equalsIgnoreCase("SyncedNoPartialQtys") )
			this.core.setHostReply("SyncedNoPartialQtys", message);
		if( action.equalsIgnoreCase("SyncedUserGroups") )
			this.core.setHostReply("SyncedUserGroups", message);
		if( action.equalsIgnoreCase("SyncedUsers") )
			this.core.setHostReply("SyncedUsers", message);
		if( action.equalsIgnoreCase("SyncedTaxCodes") )
			this.core.setHostReply("SyncedTaxCodes", message);
		if( action.equalsIgnoreCase("SyncedTaxAuthorities") )
			this.core.setHostReply("SyncedTaxAuthorities", message);
		if( action.equalsIgnoreCase("SyncedTenderCodes") )
			this.core.setHostReply("SyncedTenderCodes", message);
		if( action.equalsIgnoreCase("SyncedTills") )
			this.core.setHostReply("SyncedTills", message);
		if( action.equalsIgnoreCase("SyncedMenuKeys") )
			this.core.setHostReply("SyncedMenuKeys", message);
		if( action.equalsIgnoreCase("SyncedVendors") )
			this.core.setHostReply("SyncedVendors", message);
		if( action.equalsIgnoreCase("SyncedVatCodes") )
			this.core.setHostReply("SyncedVatCodes", message);
		if( action.equalsIgnoreCase("SyncedAdjustmentSessions") )
			this.core.setHostReply("SyncedAdjustmentSessions", message);
		if( action.equalsIgnoreCase("SyncedReceivingSessions") )
			this.core.setHostReply("SyncedReceivingSessions", message);
		if( action.equalsIgnoreCase("SyncedPriceChangeSessions") )
			this.core.setHostReply("SyncedPriceChangeSessions", message);
		if( action.equalsIgnoreCase("SyncedPriceChangeSessions") )
			this.core.setHostReply("SyncedPriceChangeSessions", message);
		if( action.equalsIgnoreCase("SyncedAlternateTaxes") )
			this.core.setHostReply("SyncedAlternateTaxes", message);
		if( action.equalsIgnoreCase("SyncedCompReasons") )
			this.core.setHostReply("SyncedCompReasons", message);
		if( action.equalsIgnoreCase("SyncedFoodStampTypes") )
			this.core.setHostReply("SyncedFoodStampTypes", message);
		if( action.equalsIgnoreCase("SyncedItemCategories") )
			this.core.setHostReply("SyncedItemCategories", message);
		if( action.equalsIgnoreCase("SyncedOperatorMessages") )
			this.core.setHostReply("SyncedOperatorMessages", message);
		if( action.equalsIgnoreCase("SyncedServerLocations") )
			this.core.setHostReply("SyncedServerLocations", message);
		if( action.equalsIgnoreCase("SyncedBreaks") )
			this.core.setHostReply("SyncedBreaks", message);
		if( action.equalsIgnoreCase("SyncedChoiceKeys") )
			this.core.setHostReply("SyncedChoiceKeys", message);
		if( action.equalsIgnoreCase("SyncedEConduitTerminals") )
			this.core.setHostReply("SyncedEConduitTerminals", message);
		if( action.equalsIgnoreCase("SyncedProductLines") )
			this.core.setHostReply("SyncedProductLines", message);
		if( action.equalsIgnoreCase("SyncedPriceLevelTimes") )
			this.core.setHostReply("SyncedPriceLevelTimes", message);
		if( action.equalsIgnoreCase("SyncedRemoteDisplays") )
			this.core.setHostReply("SyncedRemoteDisplays", message);
		if( action.equalsIgnoreCase("SyncedResets") )
			this.core.setHostReply("SyncedResets", message);
		if( action.equalsIgnoreCase("SyncedTables") )
			this.core.setHostReply("SyncedTables", message);
		if( action.equalsIgnoreCase("SyncedTerms") )
			this.core.setHostReply("SyncedTerms", message);
		if( action.equalsIgnoreCase("SyncedTCControl") )
			this.core.setHostReply("SyncedTCControl", message);
		if( action.equalsIgnoreCase("SyncedDiscountReasons") )
			this.core.setHostReply("SyncedDiscountReasons", message);
		if( action.equalsIgnoreCase("SyncedQualifyingQtyTypes") )
			this.core.setHostReply("SyncedQualifyingQtyTypes", message);
		if( action.equalsIgnoreCase("SyncedPOSStations") )
			this.core.setHostReply("SyncedPOSStations", message);
		if( action.equalsIgnoreCase("SyncedCourseNames") )
			this.core.setHostReply("SyncedCourseNames", message);
		if( action.equalsIgnoreCase("SyncedItemAttributes") )
			this.core.setHostReply("SyncedItemAttributes", message);
		if( action.equalsIgnoreCase("SyncedLogo") )
			this.core.setHostReply("SyncedLogo", message);
		// The core generates a new connect code, and it is sent back to the host together with
		// this server's serial number.
		if( action.equalsIgnoreCase("RequestClientConnectCode")) {

			String newCode = this.core.generateClientConnectCode();
			String request = "<Request>RequestClientConnectCode</Request><SerialNumber>"+serialNumber+"</SerialNumber><ConnectCode>"+newCode+"</ConnectCode>";
			this.core.sendToHost(request);
		}
		
		// An entered code that is missing or empty is never passed to the core and is reported as
		// IsValid false.
		if( action.equalsIgnoreCase("ValidateClientConnectCode")) {
			boolean isValid = false;
			String enteredCode = Utility.getElement( "EnteredCode", message);
			if( enteredCode != null && !enteredCode.isEmpty() ) {
				isValid = this.core.validateClientConnectCode(enteredCode);
			}
			
			// isValid is added as text, so the host receives the literal true or false.
			String request = "<Request>ValidateClientConnectCode</Request><SerialNumber>"+serialNumber+"</SerialNumber><IsValid>"+isValid+"</IsValid>";
			this.core.sendToHost(request);
		}

		// The SOAP action line and the request XML travel as two separate elements, and both are
		// passed to the core's accounting handler.
		if( action.equalsIgnoreCase("QbWebRequest")) {
			
			String soapActionLine = Utility.getElement("SoapActionLine", message);
			String qbRequest =  Utility.getElement( "QbRequestXml", message );
			this.core.processHostAccountingRequest(soapActionLine, qbRequest);
		}

		// Only the AdapterData element is passed on, under the fixed response name
		// AdapterResponse.
		if( action.equalsIgnoreCase("AdapterResponse")) {
			
			String adapterData =  Utility.getElement( "AdapterData", message );
			this.core.processHostAccountingResponse("AdapterResponse",adapterData);
		}

		// Unlike the data replies above, only the extracted link is stored, not the whole message.
		if( action.equalsIgnoreCase("GeneratedClientReceiptLink")) {
			String clientReceiptLink =  Utility.getElement( "ClientReceiptLink", message );
			this.core.setHostReply("GeneratedClientReceiptLink", clientReceiptLink);
		}

		// The flag passed is true; the core decides what a forced sync does.
		if( action.equalsIgnoreCase("ForceHostSync")) {
			this.core.forceHostSync(true);
		}
	}
}

package TorroRio;

import AccuServerBase.ServerCore;

import POSDataObjects.FlexGroup;
import POSDataObjects.FlexGroupDetail;
import POSDataObjects.Item;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.POSDataContainer;
import POSDataObjects.Tax;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Applies flex group pricing: a master line that names a flex group reprices its detail lines to
 * the per-detail price from the group's detail table. The group and detail tables are refetched
 * from the core on each public call, so they are never cached between calls.
 */
public class FlexGroupPriceAdjuster 
{
	ServerCore      core = null;
	Hashtable flexGroups = null;
	Hashtable flexGroupDetail = null;

	public FlexGroupPriceAdjuster(ServerCore core)
	{
		this.core = core;
	}
	
	public void updateFlexGroupPrices(Vector lineItems)
	{
		// Both tables must be present; if either is null the call does nothing and no line is
		// touched.
		flexGroups = core.getFlexGroups();
		flexGroupDetail = core.getFlexGroupDetail();
		if(flexGroups == null || flexGroupDetail == null)
			return;
		
		// First get Flex Group Masters
		Vector flexMasters = new Vector();
		FlexGroup thisGroup;
		int len = lineItems.size();
		for(int i=0;i<len;++i)
		{
			LineItem thisItem = (LineItem)lineItems.get(i);
			thisGroup = (FlexGroup) flexGroups.get(thisItem.itemId);
			// Voided lines ("V") never act as masters.
			if(thisGroup != null && !thisItem.status.equalsIgnoreCase("V"))
			{
				// See if in effect and is a master
				if((thisItem.flexGroupMasterItem == 0 || (thisItem.id == thisItem.flexGroupMasterItem)) && flexGroupInEffect(thisGroup, thisItem.created))
				{
					// The master keeps its own price; only the total is rounded to cents, for
					// example 3 x 1.335 = 4.005, which becomes 4.01.
					thisItem.total = Math.round(thisItem.quantity * (thisItem.price) * 100)/100.00;
					// The "FlexGroup" marker is what later passes and checkForComboFlexItems use
					// to treat a line as already paired.
					thisItem.changedPrice = "FlexGroup";
					flexMasters.add(thisItem);
				}
			}
		}
		
		// No active masters, nothing to adjust
		if(flexMasters.size() == 0)
			return;
		
		// Now update flex group lines - Find detail items that are not paired with the master yet
		len = lineItems.size();
		for(int i=0;i<len;++i)
		{
			LineItem thisLine = (LineItem)lineItems.get(i);
			
			// Check only detail items
			if(!thisLine.status.equalsIgnoreCase("V") && thisLine.flexGroupMasterItem == 0)
			{
				// See if anything matches
				int numMasters = flexMasters.size();
				for(int m=0;m<numMasters;++m)
				{
					LineItem thisMaster = (LineItem)flexMasters.get(m);
					// See if it associates with the master
					if (thisLine.masterItem <= 0 || thisLine.masterItem == thisMaster.id)
					{
						// Check each sub group to see if it is in the same sub-group and contains the detail item
						Vector detailList = (Vector)flexGroupDetail.get(thisMaster.itemId + ";" + thisLine.itemId);
						int numDetails = -1;
						if(detailList != null)
							numDetails = detailList.size();
						for(int d=0;d<numDetails;++d)
						{
							FlexGroupDetail thisGroupDetail = (FlexGroupDetail)detailList.get(d);
							if (thisGroupDetail != null)
							{
								// A sub group fits only while no non-void line already paired to
								// this master occupies it, so each sub group takes one detail.
								boolean isFit = checkMasterForFit(lineItems, thisMaster, thisGroupDetail.subGroup);
								if (isFit)
								{
									// Add Flex Group Adj
									if(thisGroupDetail.flexDetailPrice > .0001)
										thisLine.price = thisGroupDetail.flexDetailPrice;
									else
										thisLine.price = 0;
									// Free details are hidden on print unless the core is set to
									// print zero-priced flex items.
									if(!core.printZeroFlexGroupItems() && thisLine.price == 0)
										thisLine.doNotPrint = true;
									thisLine.total = Math.round(thisLine.quantity * thisLine.price * 100)/100.00;
									thisLine.changedPrice = "FlexGroup";
									thisLine.masterItem = thisMaster.id;
									thisLine.flexGroupMasterItem = thisMaster.id;
									break;
								}
							}
						}
					}
				}
			}
			else
			{
				// See if anything matches
				if(!thisLine.status.equalsIgnoreCase("V") && thisLine.flexGroupMasterItem != 0 && !thisLine.changedPrice.contains("FlexGroup"))
				{
					int numMasters = flexMasters.size();
					for(int m=0;m<numMasters;++m)
					{
						LineItem thisMaster = (LineItem)flexMasters.get(m);
						// See if it associates with the master
						if ((thisLine.masterItem <= 0 || thisLine.masterItem == thisMaster.id) && thisLine.flexGroupMasterItem == thisMaster.id)
						{
							// Check each sub group to see if it is in the same sub-group and contains the detail item
							Vector detailList = (Vector)flexGroupDetail.get(thisMaster.itemId + ";" + thisLine.itemId);
							int numDetails = -1;
							if(detailList != null)
								numDetails = detailList.size();
							for(int d=0;d<numDetails;++d)
							{
								FlexGroupDetail thisGroupDetail = (FlexGroupDetail)detailList.get(d);
								if (thisGroupDetail != null)
								{
									// Add Flex Group Adj
									if(thisGroupDetail.flexDetailPrice > .0001)
										thisLine.price = thisGroupDetail.flexDetailPrice;
									else
										thisLine.price = 0;
									if(!core.printZeroFlexGroupItems() && thisLine.price == 0)
										thisLine.doNotPrint = true;
									thisLine.total = Math.round(thisLine.quantity * thisLine.price * 100)/100.00;
									thisLine.changedPrice = "FlexGroup";
									thisLine.masterItem = thisMaster.id;
									thisLine.flexGroupMasterItem = thisMaster.id;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return;
	}
	private boolean flexGroupInEffect(FlexGroup thisFlexGroup, long createdTime) 
	{
		boolean inEffect = false;

		// The date range is checked against the current clock, but the day and minute window are
		// checked against createdTime, so a line can fall outside the window even while the group
		// is active.
		long localTime = (new java.util.Date()).getTime();
		
		if (thisFlexGroup == null || thisFlexGroup.startDate == null || thisFlexGroup.endDate == null ||
			thisFlexGroup.startDate.getTime() > localTime || thisFlexGroup.endDate.getTime() < localTime)
			inEffect = false;
		else
		{
			GregorianCalendar now = new GregorianCalendar();
			now.setTimeInMillis(createdTime);
	        		
			int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
			// Minutes since local midnight, for example 13:30 gives 810; both bounds are
			// inclusive.
			int minuteInDay = (now.get(Calendar.HOUR_OF_DAY) * 60) + now.get(Calendar.MINUTE);
	        	
	        if(thisFlexGroup.fromMinutes <= minuteInDay && thisFlexGroup.thruMinutes >= minuteInDay)
	        {
	        	// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
	        	if(thisFlexGroup.sunday && dayOfWeek == Calendar.SUNDAY)
	        		inEffect = true;
	        	if(thisFlexGroup.monday && dayOfWeek == Calendar.MONDAY)
	        		inEffect = true;
	        	if(thisFlexGroup.tuesday && dayOfWeek == Calendar.TUESDAY)
	        		inEffect = true;
	        	if(thisFlexGroup.wednesday && dayOfWeek == Calendar.WEDNESDAY)
	        		inEffect = true;
	        	if(thisFlexGroup.thursday && dayOfWeek == Calendar.THURSDAY)
	        		inEffect = true;
	        	if(thisFlexGroup.friday && dayOfWeek == Calendar.FRIDAY)
	        		inEffect = true;
	        	if(thisFlexGroup.saturday && dayOfWeek == Calendar.SATURDAY)
	        		inEffect = true;
	        }
		}
		return inEffect;
	}


	/**
	 * Returns true when the given sub group has no detail paired to the master yet.
	 */
	private boolean checkMasterForFit(Vector lineItems, LineItem masterItem, int subGroup) 
	{
		boolean isFit = false;
		
		// Get all flex group sub group with details currently on the master
		Boolean[] masterGroups = getOccupiedSubGroups(lineItems, masterItem);
		
		if(masterGroups[subGroup - 1] != null && masterGroups[subGroup - 1])
			isFit = false;
		else
			isFit = true;

		return isFit;
	}
	
	/**
	 * Marks which sub groups (array size 10, sub group n in slot n - 1) already hold a non-void
	 * detail paired to the master; each detail line claims at most one sub group.
	 */
	private Boolean[] getOccupiedSubGroups(Vector lineItems, LineItem masterItem) 
	{
		Boolean[] masterGroups = new Boolean[10];
		Arrays.fill(masterGroups, Boolean.FALSE);

		int len = lineItems.size();
		Vector detailList = null;
		for(int i=0;i<len;++i)
		{
			LineItem thisItem = (LineItem)lineItems.get(i);
			if(!thisItem.status.equalsIgnoreCase("V") && thisItem.flexGroupMasterItem == masterItem.id)
			{
				detailList = (Vector)flexGroupDetail.get(masterItem.itemId + ";" + thisItem.itemId);
				int numDetails = -1;
				if(detailList != null)
					numDetails = detailList.size();
				for(int d=0;d<numDetails;++d)
				{
					FlexGroupDetail currentGroupDetail = (FlexGroupDetail)detailList.get(d);
					if (masterGroups[currentGroupDetail.subGroup - 1] == false && currentGroupDetail != null) 
					{
						masterGroups[currentGroupDetail.subGroup - 1] = true;
						break;
					}
				}
			}
		}		
		return masterGroups;
	}
		
	/********************************
	 * Just a simple check in the event that the menu change mid-order and flex group item shouldn't 
	 * be there any longer.   Set the code to *Item_Invalid* so it can be seen.
	 */
	public void checkFlexGroupItem(Item thisItem, long localTime) {
		flexGroups = core.getFlexGroups();
		if(flexGroups == null)
			return;
		
		FlexGroup thisFlexGroup = (FlexGroup)flexGroups.get(thisItem.code);
		if(thisFlexGroup == null)
			return;
		
		if(!flexGroupInEffect(thisFlexGroup, localTime))
		{
			// Save error
			thisItem.code = "*Item_Invalid*";
			thisItem.description = core.getLiteral("FlexGroup Item not in effect");
		}
	}

	/******************************
	 * Adds a flex group master line when the order holds details for all of its sub groups
	 */
	public void checkForComboFlexItems(Order order) {
		flexGroups = core.getFlexGroups();
		flexGroupDetail = core.getFlexGroupDetail();
		if(flexGroups == null || flexGroupDetail == null)
			return;

		int len = order.lineItems.size();
		for(int i=0;i<len;++i)
		{
			LineItem thisItem = (LineItem) order.lineItems.get(i);
			if(!thisItem.changedPrice.contains("FlexGroup"))
			{
				// Check for possible masters
				Vector possibleMasters = getPossibleComboFlexMasters(thisItem.itemId);
				if(possibleMasters != null && !possibleMasters.isEmpty())
				{
					int numPossibleMasters = possibleMasters.size();
					for(int m=0;m<numPossibleMasters;++m)
					{
						boolean foundMaster = false;
						String thisPossibleMaster = (String)possibleMasters.get(m);
						// See if we have the master item and that there are no MasterItem values associated with it in this order
						FlexGroup thisMaster = (FlexGroup)flexGroups.get(thisPossibleMaster);
						
						LineItem thisFoundMaster = null;
						// Look in order for the master
						for(int l = 0;l<len;++l)
						{
							LineItem lineItem = (LineItem)order.lineItems.get(l);
							// An existing non-void master line with no details paired yet is reused
							// instead of adding a new one.
							if (lineItem.itemId.compareToIgnoreCase(thisMaster.masterItemId) == 0 && !lineItem.status.equalsIgnoreCase("V"))
							{
								// Check to see if this master has sub groups on it
								boolean hasSubDetails = checkMasterLineHasSubDetails(order.lineItems, lineItem, thisMaster);
								if(!hasSubDetails)
								{
									thisFoundMaster = lineItem;
									foundMaster = true;
									break;
								}
							}
						}
						// Now that we've searched through the order for the item...
						// See if we found it...and if we have all details and should add the master, do so
						if (!foundMaster)
						{
							// We didn't find a master.  Check to see if we have enough details to add the master into the order
							boolean allSelected = checkAllSubGroupsSelected(order.lineItems, thisMaster);
							if(allSelected)
							{
								System.out.println("All Details Found - adding Flex Master");
								LineItem masterLine = new LineItem();
								
								Item masterItem = core.findItemByCode(thisMaster.masterItemId);
								// The new master takes the next order line number, so the pairing
								// ids written by updateFlexGroupPrices stay unique.
								masterLine.id = order.getNextLineNumber();
								masterLine.itemId = masterItem.code;
								Date now = new Date();
								masterLine.created = now.getTime();
								masterLine.displayOnRemote = true;
								masterLine.itemDescription = masterItem.description;
								masterLine.altDescription = masterItem.alternateDescription;
								masterLine.list = masterItem.list;
								masterLine.price = masterItem.price;
								masterLine.originalPrice = masterItem.price;
								masterLine.noDiscount = masterItem.noDiscount;
								if (masterLine.tax == null)
									masterLine.tax = new Tax();
								masterLine.tax.taxable = masterItem.taxable;
								masterLine.taxable = masterLine.tax.taxable;
								masterLine.isAppetizer = masterItem.isAppetizer;
								masterLine.itemType = masterItem.type;
								masterLine.itemCategory = masterItem.itemCategory;
								masterLine.noPartialQuantity = masterItem.noPartialQuantity;
								masterLine.quantity = 1;
								// A quantity of 1 at list price makes the master total its price
								// rounded to cents.
								masterLine.total = Math.round(masterLine.price * masterLine.quantity * 100) / 100.00;
								masterLine.newLine = true;
								// The master is credited to the user of the detail line that
								// triggered it.
								masterLine.userId = thisItem.userId;
								order.lineItems.add(masterLine);
								// The order grows here, but len stays fixed, so the appended
								// master is not rescanned by this loop.
								updateFlexGroupPrices(order.lineItems);
								
								// Master added - stop checking the other possible masters for this item
								break;
								
							}
						}
					}

				}
			}
		}
		
		return;

	}

	/**
	 * This scans every detail record, because the keyed table needs the master code, which is not
	 * known yet. The result can list the same master more than once.
	 */
	public Vector getPossibleComboFlexMasters(String itemCode) 
	{
		Vector possibleMasters = new Vector();
		
		// We'll unfortunately run through all detail items
		POSDataContainer allFlexGroupDetail = core.getAllFlexGroupDetail();
		int numDetails = allFlexGroupDetail.size();
		for(int i=0;i<numDetails;++i)
		{
			FlexGroupDetail thisFlexGroupDetail = (FlexGroupDetail)allFlexGroupDetail.get(i);
			// See if the detail item is our code
			if(thisFlexGroupDetail.detailItemId.compareToIgnoreCase(itemCode) == 0)
			{
				// See if this flex group is in effect
				Date now = new Date();
				FlexGroup thisFlexMaster = (FlexGroup)flexGroups.get(thisFlexGroupDetail.masterItemId);
				boolean inEffect = flexGroupInEffect(thisFlexMaster, now.getTime());
				if (inEffect)
					possibleMasters.add(thisFlexGroupDetail.masterItemId);
			}
		}
		
		return possibleMasters;
	}

	/**
	 * Requires every sub group from 1 to numSubGroups to be covered by some unpaired, non-void
	 * line in the order.
	 */
	private boolean checkAllSubGroupsSelected(Vector lineItems, FlexGroup thisMaster) {
		boolean allSelected = true;
		
		// Get all flex group sub group with details currently on the master
		Boolean[] masterGroups = new Boolean[10];
		Arrays.fill(masterGroups, Boolean.FALSE);

		int len = lineItems.size();
		for(int i=0;i<len;++i)
		{
			LineItem thisItem = (LineItem)lineItems.get(i);
			// If this item is on the order and it is not paired
			if(!thisItem.status.equalsIgnoreCase("V") && !thisItem.changedPrice.contains("FlexGroup"))
			{
				// get the detail list for this possible line item to see if it would belong on the master
				Vector detailList = (Vector)flexGroupDetail.get(thisMaster.masterItemId + ";" + thisItem.itemId);
				int numDetails = -1;
				if(detailList != null)
					numDetails = detailList.size();
				// Walk through detail list for this item trying to find a possible sub item
				for(int d=0;d<numDetails;++d)
				{
					FlexGroupDetail currentGroupDetail = (FlexGroupDetail)detailList.get(d);
					
					// Check to make sure it's a possible
					if (masterGroups[currentGroupDetail.subGroup - 1] == false && currentGroupDetail != null) 
					{
						// Turn the flag on so we know we found the group
						masterGroups[currentGroupDetail.subGroup - 1] = true;
						// Stop looking after we get this existing detail item into a sub group
						break;
					}
				}
			}
		}		
		for(int g=0;g<thisMaster.numSubGroups;++g)
		{
			if(!masterGroups[g])
			{
				allSelected = false;
				break;
			}
		}
		return allSelected;
	}

	/**
	 * Reports whether any sub group of the found master line is already occupied by a paired
	 * detail.
	 */
	private boolean checkMasterLineHasSubDetails(Vector lineItems, LineItem thisFoundMaster, FlexGroup thisMaster) 
	{
		boolean hasSubDetails = false;
		// Get all flex group sub group with details currently on the master
		Boolean[] masterGroups = new Boolean[10];
		Arrays.fill(masterGroups, Boolean.FALSE);

		// We know the details are built starting at 1 (see POS built flex group detail vector)
		for(int g=1;g<thisMaster.numSubGroups + 1;++g)
		{
			boolean isFit = checkMasterForFit(lineItems, thisFoundMaster, g);
			if(!masterGroups[g - 1] && !isFit)
			{
				masterGroups[g - 1] = true;
				break;
			}
		}
		for(int g=0;g<thisMaster.numSubGroups;++g)
		{
			if(masterGroups[g])
			{
				hasSubDetails = true;
				break;
			}
		}
		return hasSubDetails;
	}
	
}

package TorroRio;

import POSDataObjects.LineItem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reconciles bundle lines with their detail lines, which are linked by masterItem. Details can
 * nest, so the totals are taken recursively.
 */
public class GroupItemPriceAdjuster 
{
	public void updateGroupItemPrices(Vector lineItems)
	{
		// First Add Up Group Items
		Hashtable<Integer, Double> groups = new Hashtable<Integer, Double>();
		double groupTotal;
		int len = lineItems.size();
		for(int i=0;i<len;++i)
		{
			LineItem thisItem = (LineItem)lineItems.get(i);
			// Only top-level bundles (masterItem 0) are collected, so a nested bundle is priced as
			// part of its parent's details.
			if(thisItem.masterItem == 0 && thisItem.isBundle)
			{
				groupTotal = getGroupTotal(thisItem.id, lineItems);
				groups.put(thisItem.id, groupTotal);
			}
		}
		
		if(!groups.isEmpty())
		{
			// Now update group items
			for(int i=0;i<len;++i)
			{
				LineItem thisLine = (LineItem)lineItems.get(i);
				
				if(groups.containsKey(thisLine.id) && thisLine.isBundle)
				{
					groupTotal = groups.get(thisLine.id);
					// Group line takes its total from the details unless the group line itself was repriced,
					// and only when there is no comp reason
					if ((thisLine.changedPrice.trim().isEmpty() && !thisLine.isSalePrice || hasGroupLineItemChanged(thisLine.id, lineItems)) && thisLine.compReason.isEmpty())
					{
						thisLine.total = groupTotal;
						thisLine.vatGross = groupTotal;
						// The unit price is derived back from the total, for example 10.00 / 3 =
						// 3.33.
						thisLine.price = Math.round((thisLine.total/thisLine.quantity) * 100)/100.00;
					}
					// Now update the details - we need to recalculate based on the total
					else
					{
						// Ratio of the bundle total to the detail sum, for example 8.00 / 10.00 =
						// 0.8, so details of 6.00 and 4.00 become 4.80 and 3.20. Details that sum to zero
						// keep their prices.
						double percentChange = (groupTotal < -.0001 || groupTotal > .0001) ? thisLine.total/groupTotal : 1;
						double groupItemTotal = updateDetailLines(thisLine.id, lineItems, percentChange);
						// Calculate what's left over
						double totalDiff = thisLine.total - groupItemTotal;
						if(totalDiff < -.0001 || totalDiff > .0001)
						{
							// We'll put it into the last item
							for(int j = (len - 1);j>=0;--j)
							{
								LineItem thisLineItem = (LineItem)lineItems.get(j);
								if(thisLineItem.masterItem == thisLine.id && !thisLineItem.status.equalsIgnoreCase("V"))
								{
									thisLineItem.total = thisLineItem.total + totalDiff;
									thisLineItem.price = Math.round((thisLineItem.total/thisLineItem.quantity) * 100)/100.00;
									break;
								}
							}
						}
						
					}
				}
			}			
		}
	}

	/**
	 * Sums the non-void descendants at every depth. The masterItem > 0 guard keeps top-level
	 * lines, which have masterItem 0, from being counted as children of id 0.
	 */
	private double getGroupTotal(int masterId, Vector lineItems) 
	{
		double groupTotal = 0;
		
		int len = lineItems.size();
		for(int i=0;i<len;++i)
		{
			LineItem thisItem = (LineItem)lineItems.get(i);
			if(thisItem.masterItem > 0 && thisItem.masterItem == masterId && !thisItem.status.equalsIgnoreCase("V"))
			{
				groupTotal+=thisItem.total;
				groupTotal+=getGroupTotal(thisItem.id, lineItems);
			}
		}
		return groupTotal;

	}

	private double updateDetailLines(int masterId, Vector lineItems, double percentChange) 
	{
		double detailTotal = 0;
		
		int len = lineItems.size();
		for(int j=0;j<len;++j)
		{
			LineItem thisLineItem = (LineItem)lineItems.get(j);
			if(thisLineItem.masterItem == masterId && !thisLineItem.status.equalsIgnoreCase("V"))
			{
				// This will not be correct for combo meals, that will require further adjustments
				// This is mostly designed for just percent change items
				thisLineItem.price = Math.round((thisLineItem.price * percentChange) * 100)/100.00;
				thisLineItem.total = Math.round((thisLineItem.quantity * thisLineItem.price) * 100)/100.00;
				detailTotal+=thisLineItem.total;
				detailTotal+=updateDetailLines(thisLineItem.id,lineItems,percentChange);
			}
		}
		return detailTotal;
	}
	
	/**
	 * True if any non-void descendant, at any depth, has a changedPrice marker.
	 */
	private boolean hasGroupLineItemChanged(int masterItemId, Vector lineItems) {
		
		boolean hasLineItemChange = false;
		
		int len = lineItems.size();
		for(int i=0;i<len;++i)
		{
			LineItem thisLine = (LineItem)lineItems.get(i);

			if(thisLine.masterItem == masterItemId && !thisLine.status.equalsIgnoreCase("V"))
			{
				if (!thisLine.changedPrice.trim().isEmpty())
				{
					hasLineItemChange = true;
					break;
				}
				else
				{
					if (hasGroupLineItemChanged(thisLine.id, lineItems))
					{
						hasLineItemChange = true;
						break;
					}
				}
			}
		}

		return hasLineItemChange;
	}	
}

// Stand-in for the store billing helper. It answers unpaid: setup succeeds, the inventory owns
// nothing and every purchase flow ends as cancelled by the user.
package com.obnevo.scanwords.util;

/**
 * Owned items. Always empty.
 */
public class Inventory
{
	public boolean hasPurchase(String sku)
	{
		return false;
	}
}

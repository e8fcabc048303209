// Stand-in for the store billing helper. It answers unpaid: setup succeeds, the inventory owns
// nothing and every purchase flow ends as cancelled by the user.
package com.obnevo.scanwords.util;

/**
 * A completed purchase. The stand-in never creates one.
 */
public class Purchase
{
	String mSku;
	String mOrderId;

	public String getSku()
	{
		return mSku;
	}

	public String getOrderId()
	{
		return mOrderId;
	}
}

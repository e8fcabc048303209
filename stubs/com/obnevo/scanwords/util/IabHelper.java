// Stand-in for the store billing helper. It answers unpaid: setup succeeds, the inventory owns
// nothing and every purchase flow ends as cancelled by the user.
package com.obnevo.scanwords.util;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class IabHelper
{
	boolean mSetupDone = false;

	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	public boolean isSetupDone()
	{
		return mSetupDone;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		mSetupDone = true;
		if(listener!=null)
			listener.onIabSetupFinished(new IabResult(IabResult.RESPONSE_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		if(listener!=null)
			listener.onQueryInventoryFinished(new IabResult(IabResult.RESPONSE_OK, "Inventory refresh successful."), new Inventory());
	}

	/**
	 * Never pays: the listener gets response 1 (user cancelled) and no purchase. Response 7
	 * would count as already owned.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		if(listener!=null)
			listener.onIabPurchaseFinished(new IabResult(IabResult.RESPONSE_USER_CANCELED, "User cancelled."), null);
	}

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}

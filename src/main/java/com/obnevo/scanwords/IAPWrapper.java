/*
 * Wraps an IabHelper for in-app purchases. setup() starts billing asynchronously once and, if that
 * succeeds, queries the owned items. The inventory listener then marks each stored folder whose
 * key is owned as purchased. buyMagazine starts a purchase flow whose result reaches
 * mPurchaseFinishedListener, which hands the purchase to the browser. Consumption results are only
 * logged.
 */
package com.obnevo.scanwords;

import android.util.Log;

import com.obnevo.scanwords.util.IabHelper;
import com.obnevo.scanwords.util.IabResult;
import com.obnevo.scanwords.util.Inventory;
import com.obnevo.scanwords.util.Purchase;

import java.util.ArrayList;

public class IAPWrapper
{
	static final String SKU_SUBSCRIBE_80="purchase_subscribe";
	static final String SKU_HINT="purchase_scanword_hints";
	static final String SKU_HINT_100="purchase_scanword_hints_100";
    private static boolean billingSupported;
    private static boolean billingInit;
    public static boolean purchase_process;
    String _prefix=null;
    public IabHelper mHelper;
    /**
     * Request code passed to launchPurchaseFlow, which is how the activity result is matched to
     * this flow.
     */
    static final int RC_REQUEST = 100002;
    String last_request=null;
    private int _transactionId=0;
    Game g;

    public int purchases_count;

    public IAPWrapper( Game G)
    {
        g = G;
        if(mHelper==null)
        	mHelper=new IabHelper(Game.Instance,"YOUR_BASE64_ENCODED_PUBLIC_KEY");
    }

    public void buyMagazine(final String id)
    {
    	try
    	{
    		// The id is stored before the flow starts; an exception while launching is caught, and
    		// no purchase starts.
    		last_request=id;
    		
    		mHelper.launchPurchaseFlow(Game.Instance, id, RC_REQUEST,
                mPurchaseFinishedListener);
    	}
    	catch (Exception e) 
    	{
    		System.out.println();
    	}

    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	// Response code 7 is passed on to purchaseDone just like a success; any other failure
        	// returns without telling the browser.
        	if (result.isFailure()) 
        	{
        		if(result.getResponse()==7)
        		{
        			Game.mScanUI.mBrowser.purchaseDone(purchase);
        			return;
        		}
        		return;
        	}

        	Game.mScanUI.mBrowser.purchaseDone(purchase);

        }
    };


    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
        new IabHelper.OnConsumeFinishedListener() 
    {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            if (result.isSuccess()) 
            {
                Log.d(Game.TAG, "Consumption successful. Provisioning.");
            }
            else 
            {
            	Log.e(Game.TAG,result.getMessage());
            }
        }
    };

    public void setup()
    {
    	// Once setup is done, this call does nothing, so the inventory is not queried again.
    	if(!mHelper.isSetupDone())
    	{
	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
	        {
	            @Override
	            public void onIabSetupFinished(IabResult result)
	            {
	                if (result.isSuccess())
	                {
		                // IAB is fully set up. Now, let's get an inventory of stuff we own.
	                    try 
	                    {
	                        // An exception from starting the query is caught here, and the folder
	                        // states stay as they were.
	                        mHelper.queryInventoryAsync(true, null, mGotInventoryListener);
						} catch (Exception e) {
						}
	                }
	            }
	        });
    	} 
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
        	// A null or failed result only logs its message, or "null".
        	if(result!=null && !result.isFailure())
        	{
                System.out.println();
                ArrayList<ScanFolder> folders=Game.mDB.getScanFoldersReverse(-1);
                if(folders!=null)
                {
                    for (ScanFolder folder:folders)
                    {
                        if(folder==null)
                            continue;
                        String k=null;
                        // The key is folder.key, or, when that is null, the text before the first
                        // '|' of an icon longer than 10 characters. An owned key "issue_one_ab"
                        // from icon "issue_one_ab|no" turns the icon into "issue_one_ab|yes".
                        if(folder.key==null && folder.icon!=null && folder.icon.length()>10)
                            k=folder.icon.split("\\|")[0];
                        else if(folder.key!=null)
                            k=folder.key;
                        if(k!=null && inventory.hasPurchase(k))
                        {
                            folder.purchased="yes";
                            folder.icon=k+"|"+"yes";
                        }
                    }
                }
        	}
        	else
        	{
        		Log.e(Game.TAG,result!=null?result.getMessage():"null");
        	}
        }
    };
}

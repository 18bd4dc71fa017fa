/*
 * Wraps one IabHelper in a process-wide singleton so activities share billing state. Callers
 * register the listeners, then call setup with the public key, which loads preferences and starts
 * helper setup. Purchases and inventory queries run through the helper with those listeners, and
 * activity results must be forwarded to handleActivityResult. destroy disposes the helper and
 * drops the singleton.
 */
package ca.evvavia.android.cilibs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ca.evvavia.android.cilibs.StringUtils;

public class IabManager 
{
	   // Debug tag, for logging
    private final String LOG_TAG = "IabManager";
    
    // Does the user have the premium upgrade?
    private boolean unlocked;
    
    // Used to create & verify random purchase payloads.
    private String purchasePayload;

    // Is purchaseable
    private boolean purchaseable;
	/**
	 * Null until setup runs and again after destroy. launchPurchaseFlow and queryInventory assume
	 * setup was called.
	 */
	private IabHelper mHelper;
	private SharedPreferences prefs;
	
    private Activity mActivity;
	/**
	 * The helper receives these when setup, launchPurchaseFlow or queryInventory runs, so the
	 * setters must be called first.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener;
	private IabHelper.OnIabSetupFinishedListener mIabSetupFinishedListener;
	private IabHelper.QueryInventoryFinishedListener mIabQueryInventoryFinishedListener;
    
	private static IabManager _sharedBillingManager = null;
	
	private IabManager() 
	{
		mHelper = null;
		mActivity = null;
		purchaseable = false;
		unlocked = false;
	}
	
	public static IabManager getBillingManager(Activity activity) 
	{
		if(_sharedBillingManager == null) 
		{
	        // The second null check inside the lock keeps two threads that both saw null from
	        // building two instances.
	        synchronized (IabManager.class) 
	        {
	        	if(_sharedBillingManager == null) 
	        	{
	        		_sharedBillingManager = new IabManager();
	        	}
	        }
		}
		
		// The shared instance always uses the activity passed most recently, and that activity
		// then serves preferences, dialogs and helper calls.
		if (activity != _sharedBillingManager.mActivity) 
		{
			_sharedBillingManager.mActivity = activity;
		}
		
		return _sharedBillingManager;
	}
	
	public void setup(String base64EncodedPublicKey) 
	{
        // Reads from mActivity, so getBillingManager must have been given an activity first.
        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        mHelper.startSetup(mIabSetupFinishedListener);
	}

	public String launchPurchaseFlow(String id, int requestCode) 
	{
		// A new payload replaces the old one, so verifyDeveloperPayload only matches the most
		// recent launch.
		purchasePayload = StringUtils.random(20);
		mHelper.launchPurchaseFlow(mActivity, id, requestCode, mIabPurchaseFinishedListener, purchasePayload);
		return purchasePayload;
	}
	
	public void queryInventory() 
	{
		mHelper.queryInventoryAsync(true, mIabQueryInventoryFinishedListener);
	}
	
	public boolean verifyDeveloperPayload(Purchase p) 
	{
		// Before any launch purchasePayload is null, and equals then returns false.
		boolean verified = p.getDeveloperPayload().equals(purchasePayload);
		return verified;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		boolean handled = false;
		
        // pass on the activity result to the helper for handling
        if (mHelper == null) 
        {
        	// no helper yet, so the result stays unhandled
        } else 
        {
            // The helper's answer is returned as is, and a false result leaves the result for the
            // caller to process.
            handled = mHelper.handleActivityResult(requestCode, resultCode, data);
        	if (!handled) 
        	{
        		Log.w(LOG_TAG, "Failed to handle activity result");
        	} else 
        	{
        		Log.d(LOG_TAG, "onActivityResult handled by IabManager.");
        	}
        }

        return handled;
	}

	public boolean isPurchaseable()
	{
		return purchaseable;
	}

	public void destroy() 
	{
        if (mHelper != null) 
        {
            mHelper.dispose();
            mHelper = null;
        }
        
        // The next getBillingManager builds a fresh instance, which needs its listeners and setup
        // again.
        _sharedBillingManager = null;
	}
	
    void alert(String message) 
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        // A null listener means the button just dismisses the dialog.
        bld.setNeutralButton("OK", null);
        Log.d(LOG_TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

	public void setIabPurchaseFinishedListener(IabHelper.OnIabPurchaseFinishedListener listener) 
	{
		this.mIabPurchaseFinishedListener = listener;
	}
	
	public void setIabSetupFinishedListener(IabHelper.OnIabSetupFinishedListener listener) 
	{
		this.mIabSetupFinishedListener = listener;
	}
	
	public void setIabQueryInventoryFinishedListener(IabHelper.QueryInventoryFinishedListener listener) 
	{
		this.mIabQueryInventoryFinishedListener = listener;
	}

}

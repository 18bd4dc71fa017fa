package ca.evvavia.android.autocall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ca.evvavia.android.cilibs.StringUtils;
import ca.evvavia.android.cilibs.billing.IabHelper;
import ca.evvavia.android.cilibs.billing.IabResult;
import ca.evvavia.android.cilibs.billing.Inventory;
import ca.evvavia.android.cilibs.billing.Purchase;

public class AutocallBillingManager {

	/** Constants **/
	
	private final String LOG_TAG = "AutocallBillingManager";

	/* IabHelper */
	private IabHelper mHelper;
	private static AutocallBillingManager _sharedBillingManager = null;

	private Activity mActivity;
	
	private String purchasePayload;
	private boolean purchaseable;
	private boolean unlocked;
	
	private SharedPreferences prefs;
	
	//Singleton
	private AutocallBillingManager() {
		mHelper = null;
		mActivity = null;
		purchaseable = false;
		unlocked = false;
	}
	
	//for getting singleton instance
	public static AutocallBillingManager getBillingManager(Activity activity) {
		if (_sharedBillingManager == null) {
		
		synchronized(AutocallBillingManager.class) {
			if (_sharedBillingManager == null) 
			{
				_sharedBillingManager = new AutocallBillingManager();
				_sharedBillingManager.mActivity = activity;
			}
		}
		}
		return _sharedBillingManager;
	}
	
	public void initialize() {
		
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		
		// the public key is stored transformed and decoded here
		String base64EncodedPublicKey = StringUtils.transform("", 31);
		
		mHelper = new IabHelper(mActivity.getBaseContext(), base64EncodedPublicKey);
		
		mHelper.startSetup(mIabSetupFinishedListener);
		
	}
	
	public void launchPurchaseFlow(String productSku) {
		
		purchasePayload = StringUtils.random(20);
		mHelper.launchPurchaseFlow(mActivity, productSku, AutocallConstants.REQUEST_CODE_PURCHASE, mIabPurchaseFinishedListener, purchasePayload);
		
	}
	
	private void setUnlockedPurchasePreference(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(AutocallConstants.KEY_UNLOCK_PURCHASED, value);
		editor.commit();
	}
	
	/** Call back from startSetup of IabHelper */
	IabHelper.OnIabSetupFinishedListener mIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		@Override
		public void onIabSetupFinished(IabResult result) {
			if(result.isSuccess()) {
				purchaseable = true;
				mHelper.queryInventoryAsync(mGotInventoryListener);
				Log.i(LOG_TAG, "IabSetupFished with \n" +
						"Result: "+result + "\n"+
						"Message: "+result.getMessage());
			} else {
				Log.e(LOG_TAG,  "Error setting up Iab\n"+
						"Result: "+result + "\n"+
						"Message: "+result.getMessage());
			}
		}
	};
	
	/** Called when the purchase flow via IABHelper has finished. Callback from IABHelper.puchaseFlow */
	IabHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener =  new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			// if we were disposed of in the meantime, quit.
	        if (mHelper == null) return;
	
	        if (result.isFailure()) {
	        	// Google play does't tell you if the item is already owned, you get a failure result.
	        	// 7: item already owned
	        	if (result.getResponse() == 7) {
	        		mHelper.queryInventoryAsync(mGotInventoryListener);
	        		alert(mActivity.getResources().getString(R.string.purchase_already_owned));
	        	}
	        	else {
		        	Log.e(LOG_TAG, "Purchase failed\n"+
		            		"Message: "+result.getMessage() +"\n"+
		            		"Error Code: "+ result +")");
	        		alert(mActivity.getResources().getString(R.string.purchase_failed)+ "\nError Code: "+result.getMessage());
	        		}
	            return;
	        }
	        
	        if (!verifyDeveloperPayload(purchase)) {
	            Log.w(LOG_TAG, "Purchase payload verification failed: [ "+purchasePayload+" != "+purchase.getDeveloperPayload()+" ]");
	            alert("Invalid purchase verification payload");
	            return;
	        }

	        if (purchase.getSku().equals(AutocallConstants.SKU_UNLOCK)) {
	        	
	        	setUnlockedPurchasePreference(true);
	        	
			    alert(mActivity.getResources().getString(R.string.unlock_successful));
			    Log.i(LOG_TAG, "Purchase Verified");
			} 
	        else {
			    alert("Invalid Product purchase. Order Id: " + purchase.getOrderId());
			    Log.w(LOG_TAG, "Invalid Product ID");
			}
		    Log.i(LOG_TAG, "IabPurchaseFinished \n"+
					"Result: "+result + "\n"+
					"Message: "+result.getMessage());
		}
	};
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Listener that's called when we finish querying the items and subscriptions we own
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				Log.e(LOG_TAG, "Cound not query for purchases: "+result.getMessage());
			}
			else {
				unlocked = inventory.hasPurchase(AutocallConstants.SKU_UNLOCK);
				setUnlockedPurchasePreference(unlocked);
				Log.i(LOG_TAG, "Query inventory finished. App features unlocked ="+unlocked);
			}
		}
	};
	
	/** Verifies the developer payload of a purchase.
	 * When you receive a purchase notification, you should verify 
	 *  that the Developer Payload is an appropriate value, which corresponds 
	 *  to the original purchase request that was sent for the specific purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		
		String payload = p.getDeveloperPayload();
		
		if (payload.equals(purchasePayload)) {
			return true;
		}
		
		return false;
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {

            Log.w(LOG_TAG,  "Failed to handle activity result");
        }
        else {
            Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
        }
        
	}
	
	
	public boolean isPurchaseable() {		
		return purchaseable;
	}
	
	
	/** Destroys the billing manager. */
	public void destroy() {
	   
	    if (mHelper != null) {
	        mHelper.dispose();
	        mHelper = null;
	    }
	    
	    _sharedBillingManager = null;
	}

	/** Shows an alert box. used for information on purchase processes. */
	void alert(String message) {
	    
	    AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
	    bld.setMessage(message);

	    bld.setNeutralButton("", null);
	    Log.d(LOG_TAG, "Showing alert dialog: " + message);
	    bld.create().show();
	}
	
}

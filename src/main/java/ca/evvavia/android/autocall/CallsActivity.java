/*
 * Shows the calls list. It loads the calls_fragment layout, starts billing when the package name
 * ends in ".free", and adds one sample call through AutocallController on first run. It then
 * places a CallsFragment in rootLayout. Purchase results arriving in onActivityResult are routed
 * to the billing manager, which is destroyed along with the activity.
 */
package ca.evvavia.android.autocall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

public class CallsActivity extends ActionBarActivity {
	private CallsFragment callsFragment = null;
	private String LOG_TAG = "CallsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.calls_fragment);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        if (getPackageName().endsWith(".free")) {
        	AutocallBillingManager billingManager = AutocallBillingManager.getBillingManager(this);
        	billingManager.initialize();
        }

        // The first-run flag reads as true when absent. It is set to false before the sample call
        // is added, so the sample is created only while the flag is unset.
        if (prefs.getBoolean(AutocallConstants.KEY_FIRST_RUN, true)) {
        	SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(AutocallConstants.KEY_FIRST_RUN, false);
			editor.commit();
			
			addInitialRow();
		}

		// On recreation the FragmentManager restores the earlier CallsFragment itself, so adding
		// one only when there is no saved state avoids two copies.
		if (savedInstanceState == null) {
			addFragment();
		}
	}
	
	@Override
	public void onDestroy() {
        AutocallBillingManager.getBillingManager(this).destroy();

        super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "onActivityResult: Request=" + requestCode + " Result=" + resultCode);
		
		// The purchase request code goes to the billing manager; any other code goes to the default
		// handling.
		if (requestCode == AutocallConstants.REQUEST_CODE_PURCHASE) {
			AutocallBillingManager.getBillingManager(this).handleActivityResult(requestCode, resultCode, data);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void addFragment() {
	  callsFragment = new CallsFragment();
	  FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	  ft.add(R.id.rootLayout, callsFragment);
	  ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	  ft.commit();
	}
	
	private void addInitialRow() {
    	AutocallController controller = new AutocallController(this);
    	// Both time arguments are the current time in milliseconds.
    	controller.addCall(null, "Sample Contact", "1-555-555-0100", System.currentTimeMillis(), System.currentTimeMillis(),
    			0, "Wake Up Call", false, 0, false);
	}
}

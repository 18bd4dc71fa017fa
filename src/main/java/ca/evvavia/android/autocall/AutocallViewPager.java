/*
 * Hosts a two-page ViewPager, with the schedule page first and the calls list second, built once
 * in onCreate from fragments handed to AutocallPagerAdapter. It also opens the Preferences
 * activity and can show a single dialog fragment under the tag "dialog".
 */
package ca.evvavia.android.autocall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;

import java.util.List;
import java.util.Vector;

public class AutocallViewPager extends ActionBarActivity {

	AutocallPagerAdapter pagerAdapter;
	SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Set before setContentView so the inflated layout uses the Holo theme.
		setTheme(android.R.style.Theme_Holo);
		setContentView(R.layout.main_viewpager);
		
        setupPaging();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

	public void setTheme() {
		View v = getWindow().getDecorView().findViewById(android.R.id.content);
		// Both branches apply Holo; the "holo" preference, which is the default, also sets the
		// custom dark title layout.
		if (prefs.getString("theme", "holo").equals("holo")) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_dark);
			this.setTheme(android.R.style.Theme_Holo);
		}
		else {
			this.setTheme(android.R.style.Theme_Holo);	// Only theme supported for now
		}
		v.invalidate();
	}

    private void setupPaging() {
		List<Fragment> fragments = new Vector<Fragment>();
		
		fragments.add(Fragment.instantiate(this, ScheduleCallFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, CallsFragment.class.getName()));
		// The adapter receives the fragments in list order, and that order sets the page order.
		this.pagerAdapter = new AutocallPagerAdapter(super.getSupportFragmentManager(), fragments);
		
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(pagerAdapter);
    }

    public void showDialog() {
    	
    	// Any fragment already tagged "dialog" is removed in the same transaction, so only one
    	// such dialog is shown; addToBackStack lets Back undo the transaction.
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
    	if (prev != null) {
    		ft.remove(prev);
    	}
    	ft.addToBackStack(null);

    	// Construct new fragment and show it:
    	AutocallDialogFragment newFragment = AutocallDialogFragment.newInstance(AutocallConstants.DIALOG_DATE);
    	newFragment.show(ft, "dialog");
    }

	public void showSettings(View view) {
		Intent newActivity = new Intent(this, Preferences.class);
		startActivity(newActivity);
		
	}

}

/*
 * Builds a settings screen from the preferences XML resource, whose action entries preview the
 * simulated call or open store pages. onCreate registers this activity as the click listener for
 * those entries, and onPreferenceClick picks an action by preference key.
 */
package ca.evvavia.android.autocall;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener{
    public static final String LOG_TAG = "Preferences";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Hidden only when the layout contains it; findViewById returns null otherwise.
		ImageButton prefsButton = (ImageButton)findViewById(R.id.settings_button);
		if (prefsButton != null)
			prefsButton.setVisibility(View.GONE);
		
		// These three keys must exist in the XML, or findPreference returns null and the call
		// throws; go_pro alone is optional.
		findPreference("preview").setOnPreferenceClickListener(this);
		findPreference("rate").setOnPreferenceClickListener(this);
		findPreference("more_apps").setOnPreferenceClickListener(this);
		
		Preference pref = findPreference("go_pro");
		if (pref != null) {
			pref.setOnPreferenceClickListener(this);
		}
		
		// Transparent cache color hint so the list keeps its background while scrolling
		getListView().setCacheColorHint(Color.TRANSPARENT);
	}

    @Override
    public boolean onPreferenceClick(Preference preference) {
		Log.d(LOG_TAG, "Preference Selected: " + preference.getKey());
		
		boolean consumeClick = true;
		
		if (preference.getKey().equals("preview")) {
			// Preview passes false for the real-call extra, so answering opens InCallScreen rather
			// than dialing.
			Intent intent = new Intent(this, IncomingSimulate.class);
			intent.putExtra(AutocallConstants.EXTRA_REAL_CALL_BOOL, false);
			startActivity(intent);
		}
		else if (preference.getKey().equals("rate"))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getResources().getString(R.string.app_url)));
			startActivity(intent);
		}
		else if (preference.getKey().equals("more_apps"))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getResources().getString(R.string.ci_apps_url)));
			startActivity(intent);
		} else if (preference.getKey().equals("go_pro")) {
			// Opens the same app_url as the rate entry.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getResources().getString(R.string.app_url)));
			startActivity(intent);
		} else {
			// Returning false lets any other key fall through to the default preference handling.
			consumeClick = false;
		}
		
		return consumeClick;
    }

}

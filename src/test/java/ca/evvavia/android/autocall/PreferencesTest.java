/*
 * Builds the settings activity and checks that each setting key is backed by the expected kind of
 * preference, that the incoming-screen list offers five styles in a fixed order, and that the
 * preview, rate and more_apps entries each start an activity. Every link check goes through click,
 * which fires the preference's own click listener and reads back the intent that the activity
 * started.
 */
package ca.evvavia.android.autocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * The listener is called directly rather than through a view click. A key with no preference
	 * or no listener throws a NullPointerException, and a click that starts nothing returns null.
	 */
	private Intent click(Preferences screen, String key) {
		Preference preference = screen.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void everySettingAndLinkIsThere() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		assertTrue(screen.findPreference("ringtone") instanceof RingtonePreference);
		for (String key : new String[] {"should_ring", "should_vibrate", "show_simulation"})
			assertTrue(key, screen.findPreference(key) instanceof CheckBoxPreference);
		for (String key : new String[] {"timeout", "default_name", "default_number"})
			assertTrue(key, screen.findPreference(key) instanceof EditTextPreference);
		// The entry values are compared as lists, so their order counts as well as their content.
		assertEquals(Arrays.asList("default", "samsung", "sony", "ics", "htc"),
				Arrays.asList(((ListPreference) screen.findPreference("incoming_screen")).getEntryValues()));

		Intent preview = click(screen, "preview");
		assertEquals(IncomingSimulate.class.getName(), preview.getComponent().getClassName());
		// The default of true makes this fail when the extra is absent, so the preview must put
		// false explicitly.
		assertEquals(false, preview.getBooleanExtra("extra_real_call", true));
		assertEquals(screen.getString(R.string.app_url), click(screen, "rate").getDataString());
		assertEquals(screen.getString(R.string.ci_apps_url), click(screen, "more_apps").getDataString());
	}
}

/*
 * Opens the paged main screen and checks three things: it has two pages, it starts on the
 * scheduling page with the calls list second, and the settings action starts Preferences.
 */
package ca.evvavia.android.autocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The paged main screen. */
@RunWith(RobolectricTestRunner.class)
public class AutocallViewPagerTest {

	@Test
	public void schedulePageThenListAndSettings() throws Exception {
		Host.install();
		AutocallViewPager activity = Robolectric.buildActivity(AutocallViewPager.class).setup().get();
		// Lets the screen's background loading finish before its views are read.
		Host.settle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertTrue(activity.pagerAdapter.getItem(0) instanceof ScheduleCallFragment);
		assertTrue(activity.pagerAdapter.getItem(1) instanceof CallsFragment);

		// Called directly with no view; only the activity it starts is checked.
		activity.showSettings(null);
		assertEquals(Preferences.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}

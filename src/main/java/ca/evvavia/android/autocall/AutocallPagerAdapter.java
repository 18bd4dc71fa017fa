/*
 * Serves a caller-supplied list of fragments to a ViewPager. The page count is the list's size and
 * page n is element n of that list. The list is held by reference, not copied.
 */
package ca.evvavia.android.autocall;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages through the given fragments in their list order.
 */
public class AutocallPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public AutocallPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}

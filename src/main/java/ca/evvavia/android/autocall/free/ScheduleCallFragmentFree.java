/*
 * Its single override only calls the parent's onActivityCreated, so it behaves like
 * ScheduleCallFragment.
 */
package ca.evvavia.android.autocall.free;

import android.os.Bundle;

import ca.evvavia.android.autocall.ScheduleCallFragment;

public class ScheduleCallFragmentFree extends ScheduleCallFragment{
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}

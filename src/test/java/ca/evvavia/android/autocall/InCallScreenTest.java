/*
 * Starts the in-call screen with a caller's name and number and checks that both are shown. It
 * also checks that the duration timer runs, still runs after the activity stops and resumes, and
 * that end call finishes the screen.
 */
package ca.evvavia.android.autocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Chronometer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The in-call screen. */
@RunWith(RobolectricTestRunner.class)
public class InCallScreenTest {

	@Test
	public void showsTheCallerAndATimerUntilEndCall() throws Exception {
		Host.install();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InCallScreen.class)
				.putExtra("extra_name", "Alice").putExtra("extra_number", "555-0111");
		ActivityController<InCallScreen> controller = Robolectric.buildActivity(InCallScreen.class, intent).setup();
		InCallScreen screen = controller.get();
		assertEquals("Alice", ((TextView) screen.findViewById(R.id.caller_name)).getText().toString());
		assertEquals("555-0111", ((TextView) screen.findViewById(R.id.caller_number)).getText().toString());
		// Chronometer has no public running flag, so its mStarted field is read.
		assertTrue((Boolean) ReflectionHelpers.getField((Chronometer) screen.findViewById(R.id.call_duration), "mStarted"));
		// A full stop and restart must leave the timer running.
		controller.pause().stop().restart().start().resume();
		assertTrue((Boolean) ReflectionHelpers.getField((Chronometer) screen.findViewById(R.id.call_duration), "mStarted"));

		screen.findViewById(R.id.end_call_button).performClick();
		assertTrue(screen.isFinishing());
	}
}

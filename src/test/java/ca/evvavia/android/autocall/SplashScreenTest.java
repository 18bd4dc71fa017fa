/*
 * Checks the terms-of-use dialog that SplashScreen shows before the calls list. launch sets up an
 * activity, settles it and returns the latest dialog, so ShadowDialog.reset is called between two
 * launches in one test; otherwise the first dialog would come back again. Accepting starts
 * CallsActivity, finishes the splash and is remembered, so a later launch shows no dialog.
 * Declining finishes the splash, starts nothing, and the next launch asks again.
 */
package ca.evvavia.android.autocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The terms of use gate in front of the calls list. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Before
	public void grant() throws Exception {
		Host.install();
	}

	/**
	 * Returns null when no dialog has been shown since the last reset, which is how a remembered
	 * acceptance shows up.
	 */
	private AlertDialog launch(ActivityController<SplashScreen> controller) {
		controller.setup();
		Host.settle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void acceptOpensTheListAndIsRemembered() {
		ActivityController<SplashScreen> first = Robolectric.buildActivity(SplashScreen.class);
		AlertDialog terms = launch(first);
		assertTrue(terms.isShowing());
		assertEquals(first.get().getString(R.string.terms_of_use),
				((TextView) terms.findViewById(android.R.id.message)).getText().toString());

		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		Intent next = shadowOf(first.get()).getNextStartedActivity();
		assertEquals(CallsActivity.class.getName(), next.getComponent().getClassName());
		// The splash finishes itself once it has handed over to the list.
		assertTrue(first.get().isFinishing());

		ShadowDialog.reset();
		ActivityController<SplashScreen> second = Robolectric.buildActivity(SplashScreen.class);
		assertNull(launch(second));
		assertEquals(CallsActivity.class.getName(),
				shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declineClosesAndAsksAgain() {
		ActivityController<SplashScreen> first = Robolectric.buildActivity(SplashScreen.class);
		launch(first).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertTrue(first.get().isFinishing());
		// Declining starts no activity at all.
		assertNull(shadowOf(first.get()).getNextStartedActivity());

		ShadowDialog.reset();
		AlertDialog again = launch(Robolectric.buildActivity(SplashScreen.class));
		assertTrue(again.isShowing());
		// A non-empty positive label shows the terms are asked in full again, not just left
		// showing.
		assertFalse(again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().isEmpty());
	}
}

/*
 * Runs in the free build against the billing helper, whose answer each test picks with
 * IabHelper.setPaid. openList opens the calls list before each test. closeList destroys it and
 * sets the helper back to unpaid, because that setting is static and would otherwise carry into
 * the next test. menu builds and prepares the options menu afresh on each call, so it reflects the
 * unlock state at that moment.
 */
package ca.evvavia.android.autocall.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import ca.evvavia.android.autocall.AutocallConstants;
import ca.evvavia.android.autocall.CallsActivity;
import ca.evvavia.android.autocall.Host;
import ca.evvavia.android.autocall.R;
import ca.evvavia.android.autocall.ScheduleCallFragment;
import ca.evvavia.android.cilibs.billing.IabHelper;

/** In the free build, going pro through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoProTest {

	private ActivityController<CallsActivity> controller;
	private CallsActivity activity;

	@Before
	public void openList() throws Exception {
		Host.install();
		controller = Robolectric.buildActivity(CallsActivity.class).setup();
		activity = controller.get();
		Host.settle();
	}

	@After
	public void closeList() {
		controller.pause().stop().destroy();
		// setPaid also clears the owned products, so no purchase carries over into another test.
		IabHelper.setPaid(false);
	}

	private Menu menu() {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Preparing after creating applies the items shown or hidden for the current unlock state;
		// no view is passed because none is shown.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private boolean unlocked() {
		// Reads false when the unlock flag was never written.
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(AutocallConstants.KEY_UNLOCK_PURCHASED, false);
	}

	private String goPro() {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.menu_go_pro));
		Host.settle();
		// The text comes from the latest dialog, so this relies on the go-pro item having shown
		// one.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void unpaidPurchaseFailsAndTheAppStaysLocked() {
		// The package name ending in .free confirms that the free build is the one under test.
		assertTrue(activity.getPackageName().endsWith(".free"));
		// An unpaid purchase answers with a failure result; startsWith allows more text after
		// purchase_failed.
		assertTrue(goPro().startsWith(activity.getString(R.string.purchase_failed)));
		assertFalse(unlocked());
		assertNotNull(menu().findItem(R.id.menu_go_pro));
	}

	@Test
	public void paidPurchaseUnlocksTheFullMenu() {
		IabHelper.setPaid(true);
		assertEquals(activity.getString(R.string.unlock_successful), goPro());
		assertTrue(unlocked());
		// Once unlocked, the go-pro item is gone while the add item stays.
		assertNull(menu().findItem(R.id.menu_go_pro));
		assertNotNull(menu().findItem(R.id.menu_add));
	}

	private AlertDialog tapMondayInTheRepeatDialog() {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.menu_add));
		Host.settle();
		ScheduleCallFragment editor = Host.editor(activity);
		editor.getView().findViewById(R.id.areaRepeat).performClick();
		Host.settle();
		AlertDialog repeat = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 1 of the repeat list is Monday, as the later "Mondays" label bears out.
		repeat.getListView().performItemClick(null, 1, 1);
		Host.settle();
		return repeat;
	}

	@Test
	public void repeatDialogLeadsToGoPro() {
		AlertDialog repeat = tapMondayInTheRepeatDialog();
		AlertDialog goPro = (AlertDialog) ShadowDialog.getLatestDialog();
		// In the free build, tapping a day closes the repeat dialog and opens a go-pro dialog in
		// its place.
		assertFalse(repeat.isShowing());
		assertTrue(((TextView) goPro.findViewById(android.R.id.message)).getText().toString()
				.contains("not available in the free version"));
		assertEquals("Maybe Later", goPro.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive button starts a purchase, which fails when unpaid, so a purchase_failed
		// dialog follows and the flag stays false.
		goPro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
				.startsWith(activity.getString(R.string.purchase_failed)));
		assertFalse(unlocked());
	}

	@Test
	public void unlockedAppLetsRepeatDaysBeChosen() {
		IabHelper.setPaid(true);
		// goPro is called here only to unlock the app; its message is not checked.
		goPro();
		AlertDialog repeat = tapMondayInTheRepeatDialog();
		assertTrue(repeat.isShowing());
		repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		ScheduleCallFragment editor = Host.editor(activity);
		// With the app unlocked the tapped day stays chosen, and confirming writes it to the
		// editor's repeat label.
		assertEquals("Mondays", ((TextView) editor.getView().findViewById(R.id.textViewRepeat)).getText().toString());
	}
}

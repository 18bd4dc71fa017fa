/*
 * Starts the calls list with two added calls beside the sample. It drives each row's switch, its
 * long-press delete and edit, and the controller directly. After each step it checks the stored
 * row and the alarms set for that call's id, so a change to one call must leave the others as they
 * were.
 */
package ca.evvavia.android.autocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** The switch and the delete of a row in the calls list, with other rows beside it. */
@RunWith(RobolectricTestRunner.class)
public class CallsFragmentTest {

	private ActivityController<CallsActivity> controller;
	private CallsActivity activity;
	private ListView list;
	/**
	 * Row ids of the two added calls. The list sorts Alice first, the sample second and Zed third,
	 * so positions 0 and 2 are theirs.
	 */
	private long alice;
	private long zed;

	@Before
	public void setUp() throws Exception {
		Host.install();
		alice = Host.addCall("Alice", 0, 0, false);
		zed = Host.addCall("Zed", 1, 0, true);
		controller = Robolectric.buildActivity(CallsActivity.class).setup();
		activity = controller.get();
		Host.settle();
		list = (ListView) activity.findViewById(android.R.id.list);
	}

	private void longPressThenChoose(int position, int menuItemId) {
		// Builds the list's child views, which getChildAt needs for the long press.
		shadowOf(list).populateItems();
		list.showContextMenuForChild(list.getChildAt(position));
		// Delivers the chosen item to the context menu as a selection would.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(menuItemId));
		Host.settle();
	}

	@Test
	public void switchEnablesAndDisablesOnlyItsRow() {
		// Zed's row is copied first so that any change made to it by Alice's switch would show.
		ContentValues zedBefore = Host.row(zed);
		((CompoundButton) list.getAdapter().getView(0, null, list).findViewById(R.id.toggleSwitch)).setChecked(true);
		Host.settle();
		assertEquals(1, (int) Host.row(alice).getAsInteger("enabled"));
		// Enabling stores a future call time, and with type 0 its alarm goes to
		// AutocallSimulateReceiver.
		assertTrue(Host.row(alice).getAsLong("call_time") > System.currentTimeMillis());
		assertEquals(Arrays.asList("AutocallSimulateReceiver"), Host.alarms(alice));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Call scheduled for "));
		assertEquals(zedBefore, Host.row(zed));

		((CompoundButton) list.getAdapter().getView(0, null, list).findViewById(R.id.toggleSwitch)).setChecked(false);
		Host.settle();
		assertEquals(0, (int) Host.row(alice).getAsInteger("enabled"));
		assertEquals(Collections.emptyList(), Host.alarms(alice));
		// Zed, type 1 and enabled, keeps its PhoneCallReceiver alarm through all of Alice's
		// changes.
		assertEquals(Arrays.asList("PhoneCallReceiver"), Host.alarms(zed));
	}

	@Test
	public void deleteRemovesOnlyThatRowAndItsAlarm() {
		longPressThenChoose(2, R.id.menu_delete);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling the confirmation leaves Zed and its alarm in place.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle();
		assertEquals(Arrays.asList("PhoneCallReceiver"), Host.alarms(zed));

		longPressThenChoose(2, R.id.menu_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertNull(Host.row(zed));
		assertEquals(Collections.emptyList(), Host.alarms(zed));
		assertEquals("Call deleted", ShadowToast.getTextOfLatestToast());
		// The list refreshes without Zed.
		assertEquals(Arrays.asList("Alice", "Sample Contact"), Host.column(list, R.id.tv_name));
	}

	@Test
	public void deleteConfirmedAfterRotationRemovesThatRow() {
		longPressThenChoose(2, R.id.menu_delete);
		// Recreates the activity while the confirmation is open. The dialog is found again by its
		// fragment tag, delete, and still removes Zed.
		activity = controller.recreate().get();
		Host.settle();
		DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertNull(Host.row(zed));
		assertEquals(Collections.emptyList(), Host.alarms(zed));
	}

	@Test
	public void controllerRetypesAndRemovesAllCallsWithTheirAlarms() {
		AutocallController calls = new AutocallController(activity);
		// Changing Zed's type to 0 moves its alarm onto the simulate receiver.
		calls.updateType(zed, 0);
		assertEquals(Arrays.asList("AutocallSimulateReceiver"), Host.alarms(zed));

		// The count is 3 because the sample call goes along with Alice and Zed.
		assertEquals(3, calls.removeAllCalls());
		assertNull(Host.row(alice));
		assertEquals(Collections.emptyList(), Host.alarms(zed));
	}

	@Test
	public void editFromTheLongPressMenuOpensThatCall() {
		longPressThenChoose(2, R.id.menu_edit);
		// The editor in the root layout is filled with Zed's name and enabled state.
		ScheduleCallFragment editor = Host.editor(activity);
		assertEquals("Zed", editor.nameTv.getText().toString());
		assertTrue(editor.isEnabled);
	}
}

/*
 * Works the call editor through the calls list activity. The add menu item or a tap on a list row
 * opens the editor, its fields are filled in directly or through its setters, and the action-bar
 * Done or Cancel button or the delete menu item ends the edit. Each test then checks the stored
 * row through Host.row, the receivers of the call's alarms through Host.alarms, and the toast or
 * fragment left on screen. setUp registers PhoneContactsProvider under ContactsContract.AUTHORITY,
 * so contact queries made during a test resolve.
 */
package ca.evvavia.android.autocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import standin.contacts.PhoneContactsProvider;

/** Adding, editing and deleting a call in the editor. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleCallFragmentTest {

	/**
	 * Set only by openList, so every helper below needs openList to have run first.
	 */
	private CallsActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.install();
		Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
	}

	private void openList() {
		// setup takes the activity through create, start, resume and visible before the list is
		// read.
		activity = Robolectric.buildActivity(CallsActivity.class).setup().get();
		Host.settle();
	}

	private ScheduleCallFragment editor() {
		return Host.editor(activity);
	}

	private void press(int buttonId) {
		// Done and Cancel are looked up in the action bar's custom view, not in the editor's own
		// layout.
		activity.getSupportActionBar().getCustomView().findViewById(buttonId).performClick();
		Host.settle();
	}

	@Test
	public void addSchedulesTheNewCall() {
		openList();
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Host.settle();
		ScheduleCallFragment editor = editor();
		editor.nameTv.setText("Bob");
		editor.numberTv.setText("555-0199");
		editor.labelSet("Gym");
		editor.callTypeSet(Arrays.asList(1));
		editor.repeatSet(Arrays.asList(2, 4));
		press(R.id.button_done);

		ContentValues bob = Host.row(editor._id);
		assertEquals("Bob", bob.getAsString("name"));
		assertEquals("555-0199", bob.getAsString("number"));
		assertEquals("Gym", bob.getAsString("label"));
		assertEquals(1, (int) bob.getAsInteger("dialog_id"));
		// days 20 is 4 + 16, bits 2 and 4 set, which matches the repeat indices 2 and 4 passed to
		// repeatSet.
		assertEquals(20, (int) bob.getAsInteger("days"));
		assertEquals(1, (int) bob.getAsInteger("enabled"));
		// Call type 1 gives a PhoneCallReceiver alarm, the same receiver that real calls use.
		assertEquals(Arrays.asList("PhoneCallReceiver"), Host.alarms(editor._id));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Call scheduled for "));
		assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void emptyNameAndNumberFallBackToTheSettings() {
		openList();
		// commit writes synchronously, so the defaults are stored before the editor opens and
		// saves with its name and number left empty.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("default_name", "Mom").putString("default_number", "555-0142").commit();
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		Host.settle();
		ScheduleCallFragment editor = editor();
		press(R.id.button_done);
		ContentValues added = Host.row(editor._id);
		assertEquals("Mom", added.getAsString("name"));
		assertEquals("555-0142", added.getAsString("number"));
	}

	@Test
	public void editChangesOnlyThatRowAndReplacesItsAlarm() {
		long alice = Host.addCall("Alice", 0, 0, true);
		long zed = Host.addCall("Zed", 0, 0, true);
		// Zed's whole row is kept, so a later equality check shows that nothing in it changed,
		// enabled flag and call time included.
		ContentValues zedBefore = Host.row(zed);
		openList();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The second argument is the adapter position and the third is the call's _id. With two
		// calls stored, Alice sits at position 0 and Zed at position 2.
		list.performItemClick(null, 0, alice);
		Host.settle();
		ScheduleCallFragment editor = editor();
		assertEquals("Alice", editor.nameTv.getText().toString());
		editor.nameTv.setText("Alicia");
		editor.callTypeSet(Arrays.asList(1));
		press(R.id.button_done);

		assertEquals("Alicia", Host.row(alice).getAsString("name"));
		assertEquals(1, (int) Host.row(alice).getAsInteger("dialog_id"));
		assertEquals(zedBefore, Host.row(zed));
		assertEquals(Arrays.asList("PhoneCallReceiver"), Host.alarms(alice));
		assertEquals(Arrays.asList("AutocallSimulateReceiver"), Host.alarms(zed));

		list = (ListView) activity.findViewById(android.R.id.list);
		list.performItemClick(null, 2, zed);
		Host.settle();
		editor().nameTv.setText("Zoe");
		// Cancel after a rename must leave Zed's row exactly as it was.
		press(R.id.button_cancel);
		assertEquals(zedBefore, Host.row(zed));
	}

	@Test
	public void deleteFromTheEditorMenuClosesTheEditor() {
		long alice = Host.addCall("Alice", 0, 0, true);
		long zed = Host.addCall("Zed", 1, 0, true);
		openList();
		((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 2, zed);
		Host.settle();
		// The options menu is built by hand on a RoboMenu because no real panel is shown; the
		// delete item is then selected as a user would select it.
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_delete));
		Host.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();

		assertNull(Host.row(zed));
		assertEquals(Collections.emptyList(), Host.alarms(zed));
		assertEquals(Arrays.asList("AutocallSimulateReceiver"), Host.alarms(alice));
		assertEquals("Call deleted", ShadowToast.getTextOfLatestToast());
		// Once the delete is done, the fragment in rootLayout is the calls list again.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rootLayout) instanceof CallsFragment);
	}
}
